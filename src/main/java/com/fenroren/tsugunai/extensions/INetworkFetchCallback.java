package com.fenroren.tsugunai.extensions;

import java.util.HashMap;

/**
 * Gets GameExtManager.getUrlRequest's answer as "result" and "code".
 */
public interface INetworkFetchCallback {
    void OnSuccess(HashMap<String, String> response);

    /**
     * The tests read both alike; a 404 comes with code "network_err" and result "404".
     */
    void OnFail(HashMap<String, String> response);
}
