package com.fenroren.tsugunai;

/**
 * Failure callback: an error code, a message and the cause, which may be null.
 */
interface RejectCallback {
    void invoke(String code, String message, Object error);
}
