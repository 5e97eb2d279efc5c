package com.fenroren.tsugunai;

/**
 * Failure callback; the meaning of the three values depends on the caller.
 */
interface RejectCallback {
    void invoke(String err1, String err2, Object err3);
}
