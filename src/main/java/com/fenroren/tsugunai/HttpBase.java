/*
 * Base for HTTP requests run as AsyncTask, providing a helper to read a connection's response body
 * as text and a check for whether the task is still running.
 */
package com.fenroren.tsugunai;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

public abstract class HttpBase extends AsyncTask<Void, Void, Void> {
    /**
     * readLine drops line terminators, so a body of "a\nb" comes back as "ab". The reader uses the
     * platform default charset.
     */
    protected String readStream(HttpURLConnection con) throws IOException {
        StringBuffer sb = new StringBuffer();
        InputStream is = con.getInputStream();
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);
        String str = "";
        while ((str = br.readLine()) != null) {
            sb.append(str);
        }
        br.close();
        isr.close();
        is.close();
        return sb.toString();
    }

    /**
     * RUNNING lasts from execute() until onPostExecute has finished.
     */
    public boolean isRunning() {
        return getStatus() == Status.RUNNING;
    }
}
