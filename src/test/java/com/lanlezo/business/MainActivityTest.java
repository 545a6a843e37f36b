/*
 * Checks MainActivity through real entry points: the launcher intent, the consent switch and the
 * intents carried by notifications that LanleZoMessagingService posts. It reuses the service
 * test's helpers and ids. It has no @Before, so tests set consent and permission themselves where
 * needed.
 */
package com.lanlezo.business;

import static com.lanlezo.business.LanleZoMessagingServiceTest.CHAT;
import static com.lanlezo.business.LanleZoMessagingServiceTest.ORDER;
import static com.lanlezo.business.LanleZoMessagingServiceTest.opens;
import static com.lanlezo.business.LanleZoMessagingServiceTest.prefs;
import static com.lanlezo.business.LanleZoMessagingServiceTest.receive;
import static com.lanlezo.business.LanleZoMessagingServiceTest.takePosted;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Starts from the launcher intent the package manager resolves for this app, so the test goes
     * through the manifest's launcher entry. That intent carries no chat or order extras.
     */
    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    }

    @Test
    public void launcherStartsTheAppWithTheStoredConsent() {
        prefs().edit().putBoolean("chatConsent", true).commit();
        assertTrue(launch().consent.isChecked());
    }

    @Test
    public void switchingOnStoresConsentAndAsksForThePermission() {
        MainActivity activity = launch();
        // Toggling the switch runs its listener, which both stores consent and requests the
        // permission.
        activity.consent.setChecked(true);
        assertTrue(prefs().getBoolean("chatConsent", false));
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void notificationsOpenTheirChatAndOrder() {
        // Consent is given through the switch, as a user would, before granting the permission the
        // service also needs.
        launch().consent.setChecked(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        LanleZoMessagingService service = Robolectric.setupService(LanleZoMessagingService.class);
        receive(service, "Hi", "conversation_id", CHAT);
        // A fresh activity built from the chat notification's intent shows the chat through
        // onCreate.
        MainActivity chat = Robolectric.buildActivity(MainActivity.class, opens(takePosted())).setup().get();
        assertEquals("Chat " + CHAT, chat.opened.getText().toString());
        receive(service, null, "order_id", ORDER);
        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
        // The order intent reaches an already running activity, covering the onNewIntent path.
        running.newIntent(opens(takePosted()));
        assertEquals("Order " + ORDER, running.get().opened.getText().toString());
    }
}
