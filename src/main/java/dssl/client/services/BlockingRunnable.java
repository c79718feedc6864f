/*
 * Wraps a RunnableListener or a plain Runnable in a UI-thread runnable that notifies its own
 * monitor once the action returns. startOnUi runs it at once on the main thread or posts it
 * through the activity held in MainActivity.context. startOnUiAndWait posts it and blocks until
 * that notify arrives.
 */
package dssl.client.services;

import android.app.Activity;

import dssl.client.MainActivity;

/**
 * Helper for running an action on the main thread, optionally waiting until it has finished
 */
public class BlockingRunnable
{
    private RunnableListener listener = null;
    private Runnable uiRunnable = null;

    public BlockingRunnable(final RunnableListener listener)
    {
        setListener(listener);
    }

    public BlockingRunnable(final Runnable action)
    {
        setListener(new BlockingAction(action));
    }

    private void setListener(final RunnableListener listener)
    {
        this.listener = listener;

        // The wrapper is also the lock and wait target, and the notify after the listener returns
        // is what releases a caller blocked in startOnUiAndWait.
        uiRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                if(BlockingRunnable.this.listener != null)
                    BlockingRunnable.this.listener.onRunInMainThread();

                synchronized(BlockingRunnable.this.uiRunnable)
                {
                    BlockingRunnable.this.uiRunnable.notify();
                }
            }
        };
    }

    public void startOnUi()
    {
        synchronized(uiRunnable)
        {
            if(MainActivity.isMainThread())
                uiRunnable.run();
            else
                ((Activity) MainActivity.context).runOnUiThread(uiRunnable);
        }
    }

    public void startOnUiAndWait()
    {
        // Call from a background thread. The caller holds the lock from before posting until
        // wait() releases it, so the UI thread cannot notify before the caller is waiting. An
        // interrupt ends the wait silently, possibly before the action has run.
        synchronized(uiRunnable)
        {
            ((Activity)MainActivity.context).runOnUiThread(uiRunnable);
            try
            {
                uiRunnable.wait();
            }
            catch(InterruptedException ignored) {}
        }
    }

    public interface RunnableListener
    {
        void onRunInMainThread();
    }

    private class BlockingAction implements RunnableListener
    {
        private Runnable runnable;

        public BlockingAction(final Runnable action)
        {
            this.runnable = action;
        }

        @Override
        public void onRunInMainThread()
        {
            runnable.run();
        }
    }
}
