/*
 * Reports the player position at a fixed interval from a dedicated HandlerThread. restartWith and
 * stop post their changes at the front of the handler queue, so they take effect before any
 * pending tick, and the running flag is read and written only on that thread. A restart clears
 * queued callbacks, stores the interval and listener, and runs one tick at once. Each tick asks
 * PlayerManager.notifyPosition to report and then posts itself again after the interval, and
 * stopping clears the flag so the next tick ends the chain.
 */
package app.player;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

/**
 * Periodically reports the player position on its own handler thread.
 */

class PositionNotifier
{
    private static final String TAG;
    private final Handler handler;
    private final HandlerThread thread;
    private final PlayerManager manager;
    private final PlayerManager.PlayerType playerType;
    /**
     * Seconds between ticks. It is 0 until the first restart, and restartLast treats 0 as never
     * started.
     */
    private volatile int interval;
    /**
     * Starts true, but no tick runs until a restart posts one.
     */
    private boolean running = true;
    private volatile PlayerManager.PositionListener listener;
    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            if (PositionNotifier.isRunning(PositionNotifier.this))
            {
                PositionNotifier.getManager(PositionNotifier.this)
                        .notifyPosition(PositionNotifier.getPlayerType(PositionNotifier.this), PositionNotifier.getListener(PositionNotifier.this));

                // Reschedules this same runnable; an interval of 5 gives a delay of 5000 ms.
                PositionNotifier.getHandler(PositionNotifier.this).postDelayed(PositionNotifier.getTick(PositionNotifier.this), 1000L * PositionNotifier.getInterval(PositionNotifier.this));
            }
        }
    };

    PositionNotifier(PlayerManager.PlayerType playerType, String name, PlayerManager manager)
    {
        this.playerType = playerType;
        // The thread must be started before its looper can be taken for the handler.
        thread = new HandlerThread(name);
        thread.start();
        handler = new Handler(thread.getLooper());
        this.manager = manager;
    }
    static boolean isRunning(PositionNotifier notifier)
    {
        return notifier.running;
    }
    static PlayerManager.PositionListener getListener(PositionNotifier notifier)
    {
        return notifier.listener;
    }
    static Handler getHandler(PositionNotifier notifier)
    {
        return notifier.handler;
    }
    static int getInterval(PositionNotifier notifier)
    {
        return notifier.interval;
    }
    static PlayerManager getManager(PositionNotifier notifier)
    {
        return notifier.manager;
    }
    static PlayerManager.PlayerType getPlayerType(PositionNotifier notifier)
    {
        return notifier.playerType;
    }
    static Runnable getTick(PositionNotifier notifier)
    {
        return notifier.tick;
    }
    private void applyAndRun(int intervalSeconds, PlayerManager.PositionListener listener)
    {
        // Drops any pending tick, so a restart never leaves two tick chains running.
        handler.removeCallbacksAndMessages(null);

        running = true;
        interval = intervalSeconds;
        this.listener = listener;

        tick.run();
    }
    private void deactivate()
    {
        running = false;
    }
    /**
     * Reads the volatile fields on the caller's thread and does nothing when no interval or no
     * listener was ever stored.
     */
    public void restartLast()
    {
        int lastInterval = interval;
        if (lastInterval != 0)
        {
            PlayerManager.PositionListener lastListener = listener;
            if (lastListener != null)
            {
                restartWith(lastInterval, lastListener);
            }
        }
    }
    public void restartWith(int intervalSeconds, PlayerManager.PositionListener listener)
    {
        if (!handler.postAtFrontOfQueue(() -> applyAndRun(intervalSeconds, listener)))
        {
            Log.e(TAG, "restart: failed to post function");
        }
    }
    /**
     * A tick already queued still runs, sees the cleared flag and does not post again.
     */
    public void stop()
    {
        if (!handler.postAtFrontOfQueue(() -> deactivate()))
        {
            Log.e(TAG, "start: failed to start notifier");
        }
    }

    static
    {
        TAG = PositionNotifier.class.toString();
    }

}
