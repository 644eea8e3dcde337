package gif.org.gifmaker.task;

import android.os.AsyncTask;

/**
 * Runs one piece of GIF work off the main thread; cancel(true) interrupts it.
 */
public class GifBackgroundTask extends AsyncTask<Void, Void, Void> {
    private final Runnable work;

    public GifBackgroundTask(Runnable work) {
        this.work = work;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // cancel(true) stops the work only if the Runnable checks for interruption or blocks
        // interruptibly.
        work.run();
        return null;
    }
}
