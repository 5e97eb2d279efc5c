package com.fenroren.tsugunai;

/**
 * Hands a result or a failure to the callbacks it was made with; BillingUtils keeps pending ones by
 * key.
 */
public class Promise {
    private ResolveCallback resolveCallback;
    private RejectCallback rejectCallback;

    public Promise(ResolveCallback resolve, RejectCallback reject) {
        this.resolveCallback = resolve;
        this.rejectCallback = reject;
    }

    /**
     * Nothing stops a second resolve or reject; every call reaches its callback again.
     */
    public void resolve(Object value) {
        resolveCallback.invoke(value);
    }

    public void reject(String code, String message, Object error) {
        rejectCallback.invoke(code, message, error);
    }
}
