/*
 * Dialog built from a fixed layout; its button closes the dialog and opens the system Wi-Fi
 * settings screen.
 */
package com.syvolio.earwish.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.syvolio.earwish.R;

/**
 * Asks the user to join the device's Wi-Fi and leads to the phone's Wi-Fi settings.
 */
public class ConnectDialog extends Dialog {

    public ConnectDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_connect);
        findViewById(R.id.connect_wifi_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed first so the dialog is not left over the activity when the user comes
                // back.
                dismiss();
                getContext().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
    }
}
