package com.facebook.ads.internal.w.b;

import android.os.Handler;
import android.support.annotation.VisibleForTesting;

public class e {

    private final a_2 b;
    private final Handler a;
    private int c;
    private boolean d = false;
    private boolean e_3;

    public e(final int seconds, final a_2 listener) {
        this(seconds, listener, new Handler());
    }

    @VisibleForTesting
    e(final int seconds, final a_2 listener, final Handler handler) {
        this.c = seconds;
        this.b = listener;
        this.a = handler;
    }

    /**
     * Starts the count down, if it is not completed nor already running, by posting a delayed Runnable
     * on the handler. It will tick every second.
     *
     * @return true if the timer was started. It might not have started if the timer was running, or
     * finished.
     */
    public boolean a() {
        if (d() && !e_3) {
            b.a();
        }

        if (!d() && !c()) {
            d = true;
            b.a(c);
            a.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (c()) {
                        c--;
                        b.a(c);
                        if (c == 0 && !e_3) {
                            e_3 = true;
                            b.a();
                            d = false;
                        }
                        a.postDelayed(this, 1000);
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
            d = false;
            a.removeCallbacksAndMessages(null);
            return true;
        } else {
            return false;
        }
    }

    public boolean c() {
        return d;
    }

    public boolean d() {
        return c <= 0;
    }

    public int e() {
        return c;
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
