/*
 * Plays a template as an animation inside an image view by loading each frame's bitmap from disk
 * on a background thread and posting it to the main thread for display. The frame list comes from
 * setDtos and the raw and applied folders from setDir, and both must be set before playback; each
 * GifEditorDto picks its folder and its delay. startAnimation loops over the frames, gotoFrame
 * renders one frame while idle, and stopAnimation or clear end the loop. The volatile flags
 * together with the animationThread reference decide which thread may keep running, and
 * frameCallback can replace each bitmap before it is shown.
 */
package gif.org.gifmaker.template.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.File;
import java.util.List;

public class TemplatePreviewView extends AppCompatImageView implements Runnable {
    public interface OnFrameAvailable {
        Bitmap onFrameAvailable(Bitmap bitmap);
    }

    public interface OnAnimationStop {
        void onAnimationStop();
    }

    public interface OnAnimationStart {
        void onAnimationStart();
    }

    private static final String TAG = "GifDecoderView";
    /**
     * Bound to the main looper so setImageBitmap and the cleanup run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private List<GifEditorDto> dtos;
    // Read by the playback thread and set from the UI thread.
    private volatile boolean animating;
    private volatile boolean renderFrame;
    private volatile Thread animationThread;
    private int width;
    private int height;
    private OnFrameAvailable frameCallback = null;
    /**
     * When above zero, this replaces each frame's own delay as the sleep between frames.
     */
    private long framesDisplayDuration = -1;
    private OnAnimationStop animationStopCallback = null;
    private OnAnimationStart animationStartCallback = null;
    /**
     * Set by clear so that the ending playback thread also posts cleanupRunnable.
     */
    private boolean shouldClear;
    private int currentFrame = 0;
    /**
     * Written on the playback thread and read by updateResults on the main thread.
     */
    private Bitmap tmpBitmap;
    private File workingDir;
    private File rawDir;
    private File appliedDir;

    public TemplatePreviewView(final Context context) {
        super(context);
    }

    public TemplatePreviewView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDtos(List<GifEditorDto> dtos) {
        this.dtos = dtos;
    }

    /**
     * Creates the raw and applied subfolders if they are missing; getNextFrame reads from them.
     */
    public void setDir(File dir) {
        this.workingDir = dir;
        rawDir = new File(workingDir, "raw");
        if (!rawDir.exists())
            rawDir.mkdirs();
        appliedDir = new File(workingDir, "applied");
        if (!appliedDir.exists())
            appliedDir.mkdirs();
    }

    public long getFramesDisplayDuration() {
        return framesDisplayDuration;
    }

    public void setFramesDisplayDuration(long framesDisplayDuration) {
        this.framesDisplayDuration = framesDisplayDuration;
    }

    public void startAnimation() {
        // With no frames there is nothing to play, so animating stays false.
        if (dtos == null || dtos.size() == 0) return;
        animating = true;
        startAnimationThread();
    }

    public void reset() {
        currentFrame = 0;
    }

    public boolean isAnimating() {
        return animating;
    }

    public void stopAnimation() {
        animating = false;
        // The interrupt wakes a thread sleeping between frames, and clearing the field lets
        // startAnimationThread start a new thread at once.
        if (animationThread != null) {
            animationThread.interrupt();
            animationThread = null;
        }
    }

    /**
     * Shows the frame asked for: run() advances before it loads, so it starts one frame before.
     * When the view is not animating only that single frame is rendered.
     */
    public void gotoFrame(int frame) {
        if (currentFrame != frame) {
            if (currentFrame == frame) {
                return;
            }
            // For frame 0 this stores -1, which advance() turns back into 0.
            currentFrame = frame - 1;
            if (!animating) {
                renderFrame = true;
                startAnimationThread();
            }
        }
    }

    public void resetAnimation() {
        gotoFrame(0);
    }

    /**
     * cleanupRunnable is posted behind any queued frame update, so tmpBitmap is dropped on the
     * main thread after that update runs.
     */
    public void clear() {
        animating = false;
        renderFrame = false;
        shouldClear = true;
        stopAnimation();
        handler.post(cleanupRunnable);
    }

    private boolean canStart() {
        // At most one playback thread runs at a time: a new one starts only once the field has
        // been cleared.
        return (animating || renderFrame) && dtos != null && animationThread == null;
    }

    public int getGifWidth() {
        return width;
    }

    public int getFrameCount() {
        return dtos.size();
    }

    public int getGifHeight() {
        return height;
    }

    /**
     * Wraps past the last frame, so with 3 frames index 2 becomes 0; it returns true in every
     * case, leaving the flags to end the loop.
     */
    public boolean advance() {
        currentFrame++;
        currentFrame = currentFrame % dtos.size();
        return true;
    }

    public int getNextDelay() {
        // This is the delay of the frame just loaded, because advance ran before it.
        return dtos.get(currentFrame % dtos.size()).getDelay();
    }

    /**
     * Returns null when the file can't be decoded or the lookup throws; updateResults then skips
     * the frame.
     */
    public Bitmap getNextFrame() {
        try {
            if (dtos.get(currentFrame).isApplied()) {
                return Utils.getBitmap(dtos.get(currentFrame).getId(), appliedDir);
            } else {
                return Utils.getBitmap(dtos.get(currentFrame).getId(), rawDir);
            }
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void run() {
        if (dtos == null || dtos.size() == 0) {
            return;
        }

        if (animationStartCallback != null)
            animationStartCallback.onAnimationStart();

        // Advances before loading, so the first frame shown is frame 1, not frame 0, unless
        // currentFrame starts at size - 1.
        // A thread that was stopped and replaced by a newer one leaves the playing to it.
        while ((animating || renderFrame) && animationThread == Thread.currentThread()) {
            boolean advance = advance();
            long delay = 0;
            try {
                long start = System.nanoTime();
                tmpBitmap = getNextFrame();
                if (frameCallback != null)
                    tmpBitmap = frameCallback.onFrameAvailable(tmpBitmap);
                // Load time in milliseconds, subtracted from the frame delay below so that slow
                // loads don't stretch playback.
                delay = (System.nanoTime() - start) / 1000000;
                handler.post(updateResults);
            } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException ex) {
                Log.w(TAG, ex);
            }
            // A single-frame request is finished after one pass; without animating, the check
            // below ends the loop.
            renderFrame = false;
            if (!animating || !advance) {
                animating = false;
                break;
            }
            try {
                // With a 100 ms delay and 30 ms spent loading, delta is 70 and the thread sleeps
                // 70 ms, or framesDisplayDuration if that is set; a load over 100 ms skips the
                // sleep.
                int delta = (int) (getNextDelay() - delay);
                if (delta > 0) {
                    Thread.sleep((framesDisplayDuration > 0) ? framesDisplayDuration : delta);
                }
            } catch (InterruptedException e) {
            }
            // An interrupt from stopAnimation ends the sleep early, and this check then leaves the
            // loop.
            if (!animating) {
                break;
            }
        }

        if (shouldClear) {
            handler.post(cleanupRunnable);
        }

        // The field is cleared only if no newer thread has replaced it, so a newer thread keeps
        // its place and canStart stays accurate.
        if (animationThread == Thread.currentThread()) animationThread = null;

        if (animationStopCallback != null)
            animationStopCallback.onAnimationStop();
    }

    public OnFrameAvailable getOnFrameAvailable() {
        return frameCallback;
    }

    public void setOnFrameAvailable(OnFrameAvailable frameProcessor) {
        this.frameCallback = frameProcessor;
    }

    public OnAnimationStop getOnAnimationStop() {
        return animationStopCallback;
    }

    public void setOnAnimationStop(OnAnimationStop callback) {
        this.animationStopCallback = callback;
    }

    public void setOnAnimationStart(OnAnimationStart callback) {
        this.animationStartCallback = callback;
    }

    private void startAnimationThread() {
        if (canStart()) {
            animationThread = new Thread(this);
            animationThread.start();
        }
    }

    private final Runnable updateResults = new Runnable() {
        @Override
        public void run() {
            // Runs on the main thread; a hidden view stops playback instead of showing the frame.
            if (tmpBitmap != null && !tmpBitmap.isRecycled()) {
                if (TemplatePreviewView.this.getVisibility() == VISIBLE) {
                    TemplatePreviewView.this.setImageBitmap(tmpBitmap);
                } else {
                    stopAnimation();
                }
            }
        }
    };

    private final Runnable cleanupRunnable = new Runnable() {
        @Override
        public void run() {
            tmpBitmap = null;
            animationThread = null;
            shouldClear = false;
        }
    };

}
