/*
 * Shows one screen holding a notification-consent switch and a line naming the chat or order that
 * opened the activity. The switch mirrors the chatConsent key in the preferences file named by
 * LanleZoMessagingService.PREF, and show reads the chat and order extras on creation and on each
 * new intent.
 */
package com.lanlezo.business;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

public final class MainActivity extends Activity {
    Switch consent;
    TextView opened;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        consent = new Switch(this);
        consent.setText("Chat and order notifications");
        // The stored value is set before the listener exists, so restoring it neither rewrites the
        // preference nor asks for the permission.
        consent.setChecked(getSharedPreferences(LanleZoMessagingService.PREF, MODE_PRIVATE)
                .getBoolean("chatConsent", false));
        consent.setOnCheckedChangeListener((button, checked) -> {
            getSharedPreferences(LanleZoMessagingService.PREF, MODE_PRIVATE).edit()
                    .putBoolean("chatConsent", checked).apply();
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip
            // the request, as does a device where it is already granted.
            if (checked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(
                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
            }
        });
        opened = new TextView(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(consent);
        layout.addView(opened);
        setContentView(layout);
        show(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent in step with what is shown.
        setIntent(intent);
        show(intent);
    }

    private void show(Intent intent) {
        String chat = intent.getStringExtra("lanlezo_chat_id");
        String order = intent.getStringExtra("lanlezo_order_id");
        if (chat != null) opened.setText("Chat " + chat);
        // With both extras present, the order text overwrites the chat text.
        if (order != null) opened.setText("Order " + order);
    }
}
