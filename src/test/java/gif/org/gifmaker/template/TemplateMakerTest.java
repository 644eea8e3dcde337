/*
 * Drives TemplateMaker under Robolectric on the full funny-cat GIF from a local TenorServer, with
 * a local TemplateServer to publish to. Opening splits the GIF into three frames kept under
 * EasyTemplateTemp. The tests then step through the frames, apply and cancel the face sticker,
 * preview the template and save it to TemplateDbHandler, publish it, remove frames, and check that
 * TemplatePreviewView plays on one thread after a restart. Frames are told apart by the colour of
 * their centre pixel, at 120,90.
 */
package gif.org.gifmaker.template;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import gif.org.gifmaker.R;
import gif.org.gifmaker.stubs.Host;
import gif.org.gifmaker.stubs.TemplateServer;
import gif.org.gifmaker.stubs.TenorServer;
import gif.org.gifmaker.template.custom.GifTemplateRecyclerAdapter;
import gif.org.gifmaker.template.custom.TemplatePreviewView;
import gif.org.gifmaker.template.db.TemplateDbHandler;
import gif.org.gifmaker.template.sticker.Sticker;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TemplateMakerTest {
    // the frames of stubs/gifs/full/funny-cat.gif
    private static final int[] FRAMES = {Color.RED, Color.GREEN, Color.BLUE};
    private TenorServer tenor;
    private TemplateServer templates;
    private TemplateMaker activity;
    private GifTemplateRecyclerAdapter adapter;
    private File workingDir;

    @Before
    public void setUp() throws Exception {
        tenor = new TenorServer(0, new File("stubs/gifs"));
        templates = new TemplateServer(0);
        // Set before the activity is built, so it talks to this test's template server.
        System.setProperty("gifmaker.templates.url", templates.url());
        activity = open();
        adapter = (GifTemplateRecyclerAdapter) ((RecyclerView) activity.findViewById(R.id.frames)).getAdapter();
        // TemplateMaker keeps raw frames under raw/ and faced frames under applied/ here, each
        // file named by frame id plus .easy.
        workingDir = new File(activity.getFilesDir(), "EasyTemplateTemp");
    }

    @After
    public void tearDown() {
        Glide.tearDown();
        tenor.stop();
        templates.stop();
    }

    private TemplateMaker open() {
        // The intent carries the GIF's address on the TenorServer and the id the template is saved
        // and published under.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TemplateMaker.class)
                .putExtra("url", tenor.url() + "/gifs/full/funny-cat.gif")
                .putExtra("tenorId", "funny-cat");
        TemplateMaker maker = Robolectric.buildActivity(TemplateMaker.class, intent).setup().get();
        RecyclerView frames = maker.findViewById(R.id.frames);
        TextView details = maker.findViewById(R.id.details);
        // Opening counts as done once the frame adapter exists, details has text and all three
        // thumbnails are laid out.
        Host.idleUntil(() -> frames.getAdapter() != null && details.getText().length() > 0 && frames.getChildCount() == 3);
        return maker;
    }

    private int shown(int x, int y) {
        ImageView image = activity.findViewById(R.id.active_image);
        // Reads one pixel of the large image; 120,90 is the centre of a 240x180 frame.
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(x, y);
    }

    private String frameNo() {
        return ((TextView) activity.findViewById(R.id.frame_no)).getText().toString();
    }

    private void tap(int frame) {
        RecyclerView frames = activity.findViewById(R.id.frames);
        // Clicks the gif_ed_rec view inside the thumbnail held at that adapter position.
        frames.findViewHolderForAdapterPosition(frame).itemView.findViewById(R.id.gif_ed_rec).performClick();
    }

    @Test
    public void openingSplitsTheGifIntoItsFramesInOrder() {
        for (int i = 0; i < FRAMES.length; i++) {
            // Raw frames are decodable image files named 0.easy, 1.easy and 2.easy in the GIF's
            // order, each at the GIF's 240 pixel width.
            Bitmap raw = BitmapFactory.decodeFile(new File(workingDir, "raw/" + i + ".easy").getPath());
            assertEquals(240, raw.getWidth());
            assertEquals(FRAMES[i], raw.getPixel(120, 90));
        }
        assertEquals(3, adapter.getItemCount());
        assertEquals(Color.RED, shown(120, 90));
        TextView details = activity.findViewById(R.id.details);
        // Before publishing, details reads not available on green; after publishing it reads
        // available on red, as the publish test checks.
        assertEquals("not available", details.getText().toString());
        assertEquals(Color.GREEN, ((ColorDrawable) details.getBackground()).getColor());
    }

    @Test
    public void aTapOnAThumbnailShowsThatFrame() {
        tap(1);
        assertEquals("2/3", frameNo());
        assertEquals(Color.GREEN, shown(120, 90));
        assertEquals(1, adapter.getActiveFrame());
    }

    @Test
    public void applyBakesTheFaceAndMovesOnAndApplyAgainCancels() {
        // Applying bakes the sticker into frame 0, records where it sits and moves on to the next
        // frame.
        activity.apply(null);
        Bitmap applied = BitmapFactory.decodeFile(new File(workingDir, "applied/0.easy").getPath());
        // the sticker starts centred, so the face covers the frame's centre
        assertEquals(0xFFFFC107, applied.getPixel(120, 90));
        // Away from the sticker, at 2,2, the frame's own red is left.
        assertEquals(Color.RED, applied.getPixel(2, 2));
        // Frame 0's placement is stored under its id as a JSON array; its first two values are the
        // sticker's centre in frame pixels, within one pixel of 120,90.
        JsonArray placement = activity.obj.getAsJsonArray("0");
        assertEquals(120, placement.get(0).getAsFloat(), 1);
        assertEquals(90, placement.get(1).getAsFloat(), 1);
        // The third value stays near 0 for a sticker that has not been touched.
        assertEquals(0, placement.get(2).getAsFloat(), 0.01);
        assertEquals("2/3", frameNo());
        assertEquals(Color.GREEN, shown(120, 90));

        tap(0);
        // Back on an applied frame the button offers cancel; applying again removes that frame's
        // placement and shows its raw red again.
        assertEquals("cancel", ((Button) activity.findViewById(R.id.apply_button)).getText().toString());
        activity.apply(null);
        assertFalse(activity.obj.has("0"));
        assertEquals("apply", ((Button) activity.findViewById(R.id.apply_button)).getText().toString());
        assertEquals(Color.RED, shown(120, 90));
    }

    @Test
    public void aFaceTooSmallToDrawLeavesTheFrameAsItWas() throws Exception {
        // drawableSticker is private, so reflection is used to reach it and shrink its matrix.
        Field sticker = TemplateMaker.class.getDeclaredField("drawableSticker");
        sticker.setAccessible(true);
        // pinched so small that its size in the frame's pixels is under one
        ((Sticker) sticker.get(activity)).getMatrix().postScale(0.001f, 0.001f);
        activity.apply(null);
        // Nothing is recorded, the frame stays active and unapplied, and the raw red still shows.
        assertFalse(activity.obj.has("0"));
        assertEquals(0, adapter.getActiveFrame());
        assertFalse(adapter.isApplied());
        assertEquals(Color.RED, shown(120, 90));
    }

    @Test
    public void postPreviewsTheFramesAndSaveStoresTheTemplate() {
        activity.apply(null);
        // post opens a preview dialog whose TemplatePreviewView is already animating; save closes
        // it and stores the id together with obj's JSON.
        activity.post(null);
        Dialog preview = ShadowDialog.getLatestDialog();
        assertTrue(preview.isShowing());
        TemplatePreviewView gifView = preview.findViewById(R.id.gif_view);
        assertTrue(gifView.isAnimating());
        Host.idleUntil(() -> gifView.getDrawable() != null);
        preview.findViewById(R.id.save).performClick();
        assertFalse(preview.isShowing());
        TemplateDbHandler db = new TemplateDbHandler(activity);
        assertArrayEquals(new String[]{"funny-cat"}, db.getIds(10, 0));
        assertEquals(activity.obj.toString(), db.getConfig("funny-cat"));
    }

    @Test
    public void publishUploadsTheTemplateAndTheIdReadsAsTaken() {
        activity.apply(null);
        // Passing true publishes to the template server, whose templates map is keyed by id.
        activity.saveTemplate(true);
        Host.idleUntil(() -> templates.templates.containsKey("funny-cat"));
        assertEquals(activity.obj.toString(), templates.templates.get("funny-cat"));
        // Reopening asks again about the id, now on a server that holds it.
        activity = open();
        TextView details = activity.findViewById(R.id.details);
        assertEquals("available", details.getText().toString());
        assertEquals(Color.RED, ((ColorDrawable) details.getBackground()).getColor());
    }

    @Test
    public void goToLastMakesTheLastFrameActive() {
        adapter.goToLast();
        assertEquals(2, adapter.getActiveFrame());
        assertEquals("3/3", frameNo());
        assertEquals(Color.BLUE, shown(120, 90));
    }

    @Test
    public void removeFrameShowsTheFrameThatTakesItsPlace() {
        // Removal messages count frames from 1; removing frame 0 brings up green, the old second
        // frame, and leaves two frames.
        assertEquals("Deleted frame 1", adapter.removeFrame(0));
        assertEquals(Color.GREEN, shown(120, 90));
        assertEquals("1/2", frameNo());
        adapter.goToLast();
        // Removing the last of two frames leaves index 0 active, still green.
        adapter.removeFrame(1);
        assertEquals(0, adapter.getActiveFrame());
        assertEquals(Color.GREEN, shown(120, 90));
        // the shown frame is the GIF's frame 1, and its face is saved under that id
        activity.apply(null);
        assertTrue(new File(workingDir, "applied/1.easy").exists());
        // The one frame left cannot be removed.
        assertEquals("Cannot delete frame", adapter.removeFrame(0));
    }

    @Test
    public void previewGotoFrameShowsTheFrameAskedFor() {
        // A stand-alone preview given the working folder and the activity's frame list.
        TemplatePreviewView view = new TemplatePreviewView(activity);
        view.setDir(workingDir);
        view.setDtos(activity.dtos);
        // gotoFrame(2) loads the third frame, the blue one.
        view.gotoFrame(2);
        Host.idleUntil(() -> view.getDrawable() != null);
        assertEquals(Color.BLUE, ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(120, 90));
    }

    @Test
    public void previewStoppedAndStartedAgainPlaysOnOneThread() throws Exception {
        TemplatePreviewView view = new TemplatePreviewView(activity);
        view.setDir(workingDir);
        view.setDtos(activity.dtos);
        CountDownLatch loading = new CountDownLatch(1);
        AtomicBoolean restarted = new AtomicBoolean();
        Set<Thread> players = ConcurrentHashMap.newKeySet();
        // The callback runs on the playing thread, so Thread.currentThread names the player.
        view.setOnFrameAvailable(frame -> {
            // Lets the test stop the preview while the first thread is inside a frame.
            loading.countDown();
            // holds the first thread in its frame until the preview has been started again
            while (!restarted.get()) Thread.onSpinWait();
            players.add(Thread.currentThread());
            return frame;
        });
        view.startAnimation();
        loading.await();
        // Stop, then start again, while that thread is still held inside its callback.
        view.stopAnimation();
        view.startAnimation();
        // The first thread is released only after the restart.
        restarted.set(true);
        Thread.sleep(500);
        // Threads seen during the overlap are dropped; only threads still playing in the next 500
        // ms count.
        players.clear();
        Thread.sleep(500);
        view.stopAnimation();
        // Exactly one thread played during that window.
        assertEquals(1, players.size());
    }
}
