package jp.co.peldarel.wwapp.view.unitcontrol;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

/**
 * Background task that sends an empty message to a Handler
 * every 500 ms until it is cancelled.
 */
public final class ProgressTicker extends AsyncTask {
    /** The Handler that receives tick messages */
    private Handler handler;

    public ProgressTicker(Handler pollingHandler) {
        this.handler = pollingHandler;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return runPolling();
    }

    private Void runPolling() {
        while (!isCancelled()) {
            try {
                // The first tick arrives about 500 ms after start, not immediately.
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                // cancel(true) interrupts the sleep and ends the loop at once.
                return null;
            }
            publishProgress(new Void[0]);
        }

        return null;
    }

    @Override
    protected final void onProgressUpdate(Object[] values) {
        // onProgressUpdate runs on the UI thread, so the handler is messaged from there. The
        // message is empty, so receivers can only react to its arrival.
        Message msg = Message.obtain();
        handler.sendMessage(msg);
    }
}
