/*
 * Repeats a callback on the main looper. start posts a tick after one interval, and each tick
 * calls back and then reposts itself while running is true. stop clears the flag and removes any
 * pending tick.
 */
package cn.galvilio.icdevicemanager.common;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls back on the main looper every interval from start() until stop().
 */
public class ICTimer {

    public interface ICTimerCallBack {
        void onCallBack();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long interval;
    private final ICTimerCallBack callBack;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            callBack.onCallBack();
            // Checked again after the callback, because the callback may have called stop itself;
            // without this check the tick would be reposted anyway.
            if (running) {
                handler.postDelayed(this, interval);
            }
        }
    };

    private ICTimer(long interval, ICTimerCallBack callBack) {
        this.interval = interval;
        this.callBack = callBack;
    }

    public static ICTimer create(long interval, ICTimerCallBack callBack) {
        return new ICTimer(interval, callBack);
    }

    public void start() {
        running = true;
        handler.postDelayed(tick, interval);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
