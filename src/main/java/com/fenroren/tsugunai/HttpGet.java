package com.fenroren.tsugunai;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A GET run as the AsyncTask. Both callbacks run on the task's own thread: resolve gets the body,
 * reject a failed connection or a status outside 2xx, with the IOException as its cause.
 */
public class HttpGet extends HttpBase {
    private String url;
    private ResolveCallback resolve;
    private RejectCallback reject;

    public HttpGet(String url, ResolveCallback resolve, RejectCallback reject) {
        this.url = url;
        this.resolve = resolve;
        this.reject = reject;
    }

    /**
     * Sets the request up before its response is read; a GET needs nothing more.
     */
    protected void prepare(HttpURLConnection con) throws IOException {
    }

    @Override
    protected Void doInBackground(Void... params) {
        String body;
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            // prepare runs before getResponseCode, which sends the request, so a subclass can
            // still set the method and write a body here.
            prepare(con);
            int status = con.getResponseCode();
            // Any status outside 200 to 299 becomes an IOException, so it goes through the same
            // reject path as a failed connection, and the body is read only on success.
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP status " + status + " from " + url);
            }
            body = readStream(con);
        } catch (IOException e) {
            reject.invoke("network_error", e.toString(), e);
            return null;
        }
        // resolve is called outside the try, so an IOException-free exception thrown by it never
        // turns into a reject.
        resolve.invoke(body);
        return null;
    }
}
