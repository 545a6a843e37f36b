/*
 * Drives LanleZoMessagingService under Robolectric with hand-built pushes and checks what it
 * stores, broadcasts and posts. Each test starts with chat consent stored and POST_NOTIFICATIONS
 * granted. receive turns key/value pairs into a RemoteMessage, and takePosted pulls the single
 * posted notification and clears the manager, so one test can send several pushes and inspect each
 * in turn. The static helpers and id constants are also used by MainActivityTest.
 */
package com.lanlezo.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public final class LanleZoMessagingServiceTest {
    /**
     * Well-formed UUID strings used as the valid chat and order ids; the rejected ids below are
     * built by altering these.
     */
    static final String CHAT = "123e4567-e89b-42d3-a456-426614174000";
    static final String ORDER = "9b2f7c1e-3d4a-4b5c-8d6e-0f1a2b3c4d5e";
    private final Application app = RuntimeEnvironment.getApplication();
    private final LanleZoMessagingService service = Robolectric.setupService(LanleZoMessagingService.class);

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(LanleZoMessagingService.PREF, 0);
    }

    @Before
    public void consentAndPermission() {
        // commit writes synchronously, so the stored consent is already in place when the test
        // body runs.
        prefs().edit().putBoolean("chatConsent", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** A push as Firebase delivers it. */
    static void receive(LanleZoMessagingService service, String body, String... data) {
        Bundle bundle = new Bundle();
        // data must hold alternating keys and values; an odd count throws on data[i + 1].
        for (int i = 0; i < data.length; i += 2) bundle.putString(data[i], data[i + 1]);
        if (body != null) {
            // These keys give the bundle a notification payload that RemoteMessage exposes as the
            // body, as the Firebase SDK reads them; a null body sends a data-only push.
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.body", body);
        }
        service.onMessageReceived(new RemoteMessage(bundle));
    }

    static Notification takePosted() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // More than one posted notification fails the test, so each push is expected to post at
        // most one.
        assertTrue(shadowOf(manager).size() <= 1);
        Notification notification = shadowOf(manager).size() == 0 ? null : shadowOf(manager).getAllNotifications().get(0);
        // Cancelling empties the manager so the next takePosted sees only the following push.
        manager.cancelAll();
        return notification;
    }

    static Intent opens(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void newTokenIsStoredAndAnnouncedToTheApp() {
        service.onNewToken("token-1");
        assertEquals("token-1", prefs().getString(LanleZoMessagingService.TOKEN_KEY, null));
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(LanleZoMessagingService.ACTION_TOKEN, sent.getAction());
        assertEquals(app.getPackageName(), sent.getPackage());
    }

    @Test
    public void emptyTokenOrNoConsentKeepsAndSendsNothing() {
        service.onNewToken("");
        prefs().edit().putBoolean("chatConsent", false).commit();
        service.onNewToken("token-1");
        // Neither the empty token nor the token sent without consent may be stored or broadcast.
        assertNull(prefs().getString(LanleZoMessagingService.TOKEN_KEY, null));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void chatMessagePostsPrivateNotificationThatOpensTheChat() {
        receive(service, "Hello", "conversation_id", CHAT);
        Notification notification = takePosted();
        assertEquals("lanlezo_messages", notification.getChannelId());
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Notification.VISIBILITY_PRIVATE, notification.visibility);
        assertNotNull(notification.publicVersion);
        Intent open = opens(notification);
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("com.lanlezo.business.OPEN_CHAT", open.getAction());
        assertEquals("lanlezo://chat/" + CHAT, open.getDataString());
        assertEquals(CHAT, open.getStringExtra("lanlezo_chat_id"));
    }

    @Test
    public void longBodyIsCutAndBlankBodyGetsTheDefault() {
        receive(service, "x".repeat(200), "conversation_id", CHAT);
        // A 200-character body becomes 177 characters plus three dots, 180 in all.
        assertEquals("x".repeat(177) + "...", takePosted().extras.getString(Notification.EXTRA_TEXT));
        receive(service, " ", "conversation_id", CHAT);
        // A body of only spaces counts as blank.
        assertEquals("You have a new message", takePosted().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void badIdNoPermissionOrNoConsentPostsNothing() {
        // This id differs from CHAT in one character and the next one prefixes a path segment;
        // both must be rejected.
        receive(service, "Hi", "conversation_id", "123e4567-e89b-02d3-a456-426614174000");
        receive(service, "Hi", "conversation_id", "../" + CHAT);
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        receive(service, "Hi", "conversation_id", CHAT);
        // With the permission denied, neither a chat nor an order push may post; consent is then
        // withdrawn with the permission back.
        receive(service, null, "order_id", ORDER);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        prefs().edit().putBoolean("chatConsent", false).commit();
        receive(service, "Hi", "conversation_id", CHAT);
        // takePosted also asserts at most one notification, so null here shows that none of the
        // five pushes posted.
        assertNull(takePosted());
    }

    @Test
    public void orderPostsItsOwnNotificationAndWinsOverAChat() {
        // With both ids present, the order notification is posted instead of the chat one.
        receive(service, null, "order_id", ORDER, "conversation_id", CHAT);
        Notification notification = takePosted();
        assertEquals("lanlezo_orders", notification.getChannelId());
        assertEquals("A buyer placed an order. Tap to review it.", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("com.lanlezo.business.OPEN_ORDER", opens(notification).getAction());
        assertEquals(ORDER, opens(notification).getStringExtra("lanlezo_order_id"));
        // An invalid order id blocks the push even though the chat id is valid, so the service
        // does not fall back to the chat.
        receive(service, "Hi", "order_id", "not-a-uuid", "conversation_id", CHAT);
        assertNull(takePosted());
    }
}
