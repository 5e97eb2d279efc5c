// Stand-in for the channel SDK's privacy policy popup (outside code, not here): a dialog with the
// given title, a confirm button and the deny button, telling its listener which one was pressed.
package com.moogle.gameworks_payment_java.privacy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class PrivacyPolicyPopup {
    private final Context context;
    private String title = "";
    private String denyButtonText = "Deny";
    private IPrivacyDialogEventListener listener;

    public PrivacyPolicyPopup(Context context) {
        this.context = context;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void seDenyButtonText(String text) {
        this.denyButtonText = text;
    }

    public void setEventListener(IPrivacyDialogEventListener listener) {
        this.listener = listener;
    }

    public void show() {
        show(false);
    }

    public void show(boolean onlyDetail) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setCancelable(false)
                .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConfirm();
                    }
                })
                .setNegativeButton(denyButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onDeny();
                    }
                })
                .show();
    }
}
