package com.facebook.ads.internal.w.b;

import android.os.Handler;
import android.support.annotation.VisibleForTesting;

public class e {

    private final a_2 listener;
    private final Handler handler;
    private int remaining;
    private boolean running = false;
    private boolean finishNotified;

    public e(final int seconds, final a_2 listener) {
        this(seconds, listener, new Handler());
    }

    @VisibleForTesting
    e(final int seconds, final a_2 listener, final Handler handler) {
        this.remaining = seconds;
        this.listener = listener;
        this.handler = handler;
    }

    /**
     * Starts the count down, if it is not completed nor already running, by posting a delayed Runnable
     * on the handler. It will tick every second.
     *
     * @return true if the timer was started. It might not have started if the timer was running, or
     * finished.
     */
    public boolean a() {
        if (d() && !finishNotified) {
            listener.a();
        }

        if (!d() && !c()) {
            running = true;
            listener.a(remaining);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (c()) {
                        remaining--;
                        listener.a(remaining);
                        if (remaining == 0 && !finishNotified) {
                            finishNotified = true;
                            listener.a();
                            running = false;
                        }
                        handler.postDelayed(this, 1000);
                    }
                }
            }, 1000);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stops the count down.
     *
     * @return true if the timer was stopped, false if it was not running.
     */
    public boolean b() {
        if (c()) {
            running = false;
            handler.removeCallbacksAndMessages(null);
            return true;
        } else {
            return false;
        }
    }

    public boolean c() {
        return running;
    }

    public boolean d() {
        return remaining <= 0;
    }

    public int e() {
        return remaining;
    }

    /**
     * Listener containing callbacks for count down ticks and the finished event.
     */
    public interface a_2 {

        /**
         * Called every second, passing the remaining time to finish.
         *
         * @param remaining seconds until finished
         */
        void a(int remaining);

        /**
         * Called when the count down finishes.
         */
        void a();
    }
}
