// Stand-in for the channel SDK's privacy dialog listener (outside code, not here).
package com.moogle.gameworks_payment_java.privacy;

public interface IPrivacyDialogEventListener {
    void onDeny();
    void onConfirm();
}
