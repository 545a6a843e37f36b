package com.lanlezo.business;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.regex.Pattern;

public final class LanleZoMessagingService extends FirebaseMessagingService {
    static final String PREF = "lanlezo-native";
    static final String TOKEN_KEY = "fcmToken";
    static final String ACTION_TOKEN = "com.lanlezo.business.FCM_TOKEN_UPDATED";
    private static final String CHANNEL = "lanlezo_messages";
    private static final String ORDER_CHANNEL = "lanlezo_orders";
    /**
     * Case-insensitive 8-4-4-4-12 hex form with a version digit of 1 to 8 and a variant digit of
     * 8, 9, a or b. Because the id is later put into a URI path, only strings of this form get
     * through.
     */
    private static final Pattern UUID = Pattern.compile("(?i)^[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$");
    @Override
    public void onNewToken(String token) {
        // Without consent the token is dropped rather than queued, so it is never stored and no
        // broadcast is sent.
        if (token == null || token.isEmpty()) return;
        if (!getSharedPreferences(PREF, MODE_PRIVATE).getBoolean("chatConsent", false)) return;
        getSharedPreferences(PREF, MODE_PRIVATE).edit().putString(TOKEN_KEY, token).apply();
        // The intent carries no token, so a receiver has to read TOKEN_KEY from PREF, which the
        // apply() on the line above has already updated in memory.
        sendBroadcast(new Intent(ACTION_TOKEN).setPackage(getPackageName()));
    }
    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (!getSharedPreferences(PREF, MODE_PRIVATE).getBoolean("chatConsent", false)) return;
        String orderId = message.getData().get("order_id");
        // The order check runs first, so a payload with both ids yields only an order
        // notification, or nothing if the order id is malformed.
        if (orderId != null) {
            if (UUID.matcher(orderId).matches()) postOrderNotification(orderId);
            return;
        }
        String id = message.getData().get("conversation_id");
        if (id == null || !UUID.matcher(id).matches()) return;
        // From API 33 on, posting without the runtime permission is skipped silently, so the
        // message is lost with no retry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        // A channel is created only if missing, so later edits to its name or importance here
        // leave an existing channel unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL, "JAW.Ali messages", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("New private chat messages");
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            manager.createNotificationChannel(channel);
        }
        Intent open = new Intent(this, MainActivity.class)
                .setAction("com.lanlezo.business.OPEN_CHAT")
                .setData(Uri.parse("lanlezo://chat/" + id))
                .putExtra("lanlezo_chat_id", id)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The mask clears the sign bit to give a non-negative code; a hash of -1 becomes
        // 2147483647. A hash of Integer.MIN_VALUE masks to 0, which is replaced by 1.
        int requestCode = id.hashCode() & Integer.MAX_VALUE;
        if (requestCode == 0) requestCode = 1;
        PendingIntent content = PendingIntent.getActivity(this, requestCode, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        String body = message.getNotification() == null
                ? null : message.getNotification().getBody();
        // The body comes from the notification part of the message; the data payload is not read
        // for it.
        if (body == null || body.trim().isEmpty()) body = "You have a new message";
        // A 200-character body keeps its first 177 characters plus "...", so the text is at most
        // 180 characters long.
        if (body.length() > 180) body = body.substring(0, 177) + "...";
        // Generic lock-screen version, so the message text is shown only where private content is
        // allowed.
        Notification publicNotification = new Notification.Builder(this)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("JAW.Ali")
                .setContentText("You have a new message")
                .setVisibility(Notification.VISIBILITY_PUBLIC).build();
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("JAW.Ali")
                .setContentText(body)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(publicNotification)
                .setAutoCancel(true)
                .setContentIntent(content);
        // Reusing requestCode as the notification id replaces any earlier chat notification for
        // the same conversation.
        manager.notify(requestCode, builder.build());
    }

    /**
     * Same steps as the chat path, but with a fixed text and its own channel.
     */
    private void postOrderNotification(String orderId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(ORDER_CHANNEL) == null) {
            NotificationChannel channel = new NotificationChannel(
                    ORDER_CHANNEL, "JAW.Ali orders", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("New marketplace orders for your shop");
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            manager.createNotificationChannel(channel);
        }
        Intent open = new Intent(this, MainActivity.class)
                .setAction("com.lanlezo.business.OPEN_ORDER")
                .setData(Uri.parse("lanlezo://order/" + orderId))
                .putExtra("lanlezo_order_id", orderId)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The "order-" prefix keeps this code different from a chat code for the same UUID string,
        // so an order and a chat never replace each other's notification or PendingIntent.
        int requestCode = ("order-" + orderId).hashCode() & Integer.MAX_VALUE;
        if (requestCode == 0) requestCode = 1;
        PendingIntent content = PendingIntent.getActivity(this, requestCode, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification publicNotification = new Notification.Builder(this)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("JAW.Ali")
                .setContentText("New shop order")
                .setVisibility(Notification.VISIBILITY_PUBLIC).build();
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, ORDER_CHANNEL)
                : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("New order")
                .setContentText("A buyer placed an order. Tap to review it.")
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(publicNotification)
                .setAutoCancel(true)
                .setContentIntent(content);
        manager.notify(requestCode, builder.build());
    }
}
