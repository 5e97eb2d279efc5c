/*
 * Sends params as a UTF-8 JSON POST body by overriding HttpGet's prepare hook, so the status
 * check, body reading and both callbacks stay HttpGet's.
 */
package com.fenroren.tsugunai;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * A POST of the params as a JSON body, answered as HttpGet answers.
 */
public class HttpPost extends HttpGet {
    private JSONObject params;

    public HttpPost(String url, JSONObject params, ResolveCallback resolve, RejectCallback reject) {
        super(url, resolve, reject);
        this.params = params;
    }

    /**
     * Runs in HttpGet's background task before getResponseCode; method and output flag are set
     * before getOutputStream opens the connection, and any IOException here is rejected as
     * network_error.
     */
    @Override
    protected void prepare(HttpURLConnection con) throws IOException {
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        OutputStream os = con.getOutputStream();
        os.write(params.toString().getBytes(StandardCharsets.UTF_8));
        os.close();
    }
}
