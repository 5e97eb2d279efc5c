/*
 * Wraps HttpGet so that only one fetch runs at a time and a failed fetch is retried after a fixed
 * delay on the main looper. fetch cancels any scheduled retry, ignores the call while a task is
 * still running, and otherwise starts a new HttpGet. Success hands the body string to OnFetch;
 * each failure schedules a single retry, which calls fetch again with the last URL, so retries
 * continue until a fetch succeeds.
 */
package com.fenroren.tsugunai;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class HttpFetchRequest {
    private HttpGet fetchTask;
    private String url;
    private String tag;
    /**
     * Given in seconds; retryFetch multiplies it by 1000 for postDelayed.
     */
    private int interval;
    private Handler fetchHandler;
    private Runnable fetchRunnable;
    private OnFetch onFetch;

    public interface OnFetch {
        void invoke(String res);
    }

    public HttpFetchRequest(String tag, int interval, OnFetch onFetch) {
        this.tag = tag;
        this.interval = interval;
        this.onFetch = onFetch;
        fetchHandler = new Handler(Looper.getMainLooper());
    }

    public void fetch(String url) {
        Log.w(tag, "[Start] fetch: " + url);

        // Stored before the running check, so even an ignored call makes later retries use the
        // newest URL.
        this.url = url;

        // キャンセル
        if(fetchRunnable != null) {
            fetchHandler.removeCallbacks(fetchRunnable);
            fetchRunnable = null;
        }

        // 実行中のリクエストがあれば何もしない
        if(fetchTask != null && fetchTask.isRunning()) {
            Log.w(tag, "[Warning] There is already a fetch task running");
            return;
        }

        // リクエスト開始
        fetchTask = new HttpGet(
                this.url,
                new ResolveCallback() {
                    @Override
                    public void invoke(Object res) {
                        Log.w(tag, "[Success] fetch()");
                        // The resolved value is cast to String, so HttpGet is expected to resolve
                        // with the body text.
                        onFetch.invoke((String)res);
                    }
                },
                new RejectCallback() {
                    @Override
                    public void invoke(String name, String message, Object cause) {
                        Log.w(tag, "[Error] fetch() : " + cause.toString());
                        retryFetch();
                    }
                }
        );
        fetchTask.execute();
    }

    private void retryFetch() {
        // If a retry is already pending, another failure does not queue a second one. fetch clears
        // the field when the retry runs, so the next failure can schedule again.
        if (fetchRunnable == null) {
            Log.w(tag, String.format("Connection Failed. Retry in %d sec", interval));
            fetchRunnable = new Runnable() {
                @Override
                public void run() {
                    fetch(url);
                }
            };
            // For example, an interval of 10 posts the retry 10000 ms later.
            fetchHandler.postDelayed(fetchRunnable, interval * 1000);
        }
        else {
            Log.w(tag, String.format("Connection Failed. Retry in progress"));
        }
    }
}
