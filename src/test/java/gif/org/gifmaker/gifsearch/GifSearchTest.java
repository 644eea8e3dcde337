/*
 * Drives GifSearch under Robolectric against a local TenorServer that serves the files in
 * stubs/gifs, reached through the gifmaker.tenor.url property. Each test searches, taps a result
 * and checks what GifDialog then shows and does: its texts, the file it writes to
 * EasyGifTemp/100.gif in the app's files folder, and the intents, clipboard, toasts and saved
 * files its buttons produce. The last two tests check that switching results, and a download that
 * arrives late, do not leave the working file holding the wrong GIF.
 */
package gif.org.gifmaker.gifsearch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import com.bumptech.glide.load.resource.gif.GifDrawable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import gif.org.gifmaker.R;
import gif.org.gifmaker.dto.tenor.TenorFilteredData;
import gif.org.gifmaker.editor.EditImageActivity;
import gif.org.gifmaker.gifsearch.dialog.GifDialog;
import gif.org.gifmaker.loop.GifLoop;
import gif.org.gifmaker.meme.MemeTemplate;
import gif.org.gifmaker.stubs.Host;
import gif.org.gifmaker.stubs.TenorServer;

@RunWith(RobolectricTestRunner.class)
public class GifSearchTest {
    private TenorServer tenor;
    private GifSearch activity;
    private GridView grid;
    private Dialog dialog;

    @Before
    public void setUp() throws Exception {
        tenor = new TenorServer(0, new File("stubs/gifs"));
        // Set before any search, since SearchTask reads the property each time it runs; doing it
        // in setUp points every test at its own fresh server.
        System.setProperty("gifmaker.tenor.url", tenor.url());
        activity = Robolectric.buildActivity(GifSearch.class).setup().get();
        grid = activity.findViewById(R.id.results);
    }

    @After
    public void tearDown() {
        // Glide is torn down so that no load or cache carries over into the next test.
        Glide.tearDown();
        tenor.stop();
    }

    private void search(String term) {
        EditText field = activity.findViewById(R.id.search_term);
        field.setText(term);
        // Fires the editor action as the keyboard's search key would; GifSearch's listener starts
        // the search on it.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Returns once SearchTask's results have reached the adapter.
        Host.idleUntil(() -> grid.getCount() > 0);
    }

    // taps a result and waits for its GIF to be downloaded and shown
    private void open(int position) {
        // performItemClick needs a child view, so a cell is built straight from the adapter, with
        // no view to recycle.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        // The click listener shows the activity's one GifDialog, so it is the latest dialog
        // Robolectric has seen.
        dialog = ShadowDialog.getLatestDialog();
        waitForGif();
    }

    private void waitForGif() {
        ImageView gif = dialog.findViewById(R.id.tenor_gif);
        // A GifDrawable in the dialog's image means Glide has decoded the downloaded file.
        Host.idleUntil(() -> gif.getDrawable() instanceof GifDrawable);
    }

    private String text(int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private byte[] working() throws Exception {
        // GifDialog writes the current download here; comparing these bytes with a file under
        // stubs/gifs tells which GIF was fetched last.
        return Files.readAllBytes(new File(activity.getFilesDir(), "EasyGifTemp/100.gif").toPath());
    }

    private static byte[] stub(String path) throws Exception {
        return Files.readAllBytes(new File("stubs/gifs/" + path).toPath());
    }

    @Test
    public void searchListsMatchesAndATapPreviewsTheSmallGif() throws Exception {
        search("cat");
        // On this server, "cat" matches exactly one result.
        assertEquals(1, grid.getCount());
        Host.idleUntil(() -> grid.getChildCount() == 1 && ((ImageView) grid.getChildAt(0)).getDrawable() instanceof GifDrawable);
        open(0);
        assertTrue(dialog.isShowing());
        // The preview shows the small GIF's dims, 120x90, rather than the full GIF's 240x180 that
        // the HD test expects.
        assertEquals("Dimensions : 120x90", text(R.id.dimension));
        assertEquals("Size : 0.00 MB", text(R.id.size));
        assertEquals("Duration : 0.30 s", text(R.id.duration));
        // After a tap, and before any HD request, the working file holds the small GIF.
        assertArrayEquals(stub("tiny/funny-cat.gif"), working());
    }

    @Test
    public void hdDownloadsTheFullGif() throws Exception {
        search("cat");
        open(0);
        // HD replaces both the shown GIF and the working file with the full GIF.
        dialog.findViewById(R.id.hd).performClick();
        waitForGif();
        assertEquals("Dimensions : 240x180", text(R.id.dimension));
        assertArrayEquals(stub("full/funny-cat.gif"), working());
    }

    @Test
    public void copyLinkPutsTheShareLinkOnTheClipboard() {
        search("cat");
        open(0);
        dialog.findViewById(R.id.copy_link).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied link is the result's itemurl, which this server builds from its own address.
        assertEquals(tenor.url() + "/view/funny-cat", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // This adapter item is the very object the dialog was shown with, so clearing its link
        // changes what the next copy sees.
        TenorFilteredData noLink = (TenorFilteredData) grid.getAdapter().getItem(0);
        noLink.setShareUrl(null);
        dialog.findViewById(R.id.copy_link).performClick();
        assertEquals("No link for this GIF", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheGifThroughTheFileProvider() throws Exception {
        search("cat");
        open(0);
        dialog.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share button starts a chooser that wraps an ACTION_SEND of the GIF.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/gif", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content Uri of the app's FileProvider, not a file path; reading it back
        // must give the working file's bytes.
        assertEquals("gif.org.gifmaker.fileprovider", uri.getAuthority());
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(working(), in.readAllBytes());
        }
    }

    @Test
    public void downloadSavesIntoPicturesEasyGif() throws Exception {
        search("cat");
        open(0);
        dialog.findViewById(R.id.download).performClick();
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "EasyGIF").listFiles();
        // Exactly one file lands in Pictures/EasyGIF, and it holds the working file's bytes.
        assertEquals(1, saved.length);
        assertArrayEquals(working(), Files.readAllBytes(saved[0].toPath()));
        assertEquals("GIF saved to Pictures/EasyGIF", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editLoopSpeedAndMemeOpenTheGif() throws Exception {
        search("cat");
        open(0);
        // The three arrays line up by index: the button, the screen it starts and the title that
        // screen must show.
        int[] buttons = {R.id.edit, R.id.loop, R.id.speed, R.id.meme_template};
        Class<?>[] screens = {EditImageActivity.class, GifLoop.class, GifLoop.class, MemeTemplate.class};
        String[] titles = {"Easy GIF", "Loop", "Speed", "Easy GIF"};
        for (int i = 0; i < buttons.length; i++) {
            dialog.findViewById(buttons[i]).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            assertEquals(new File(activity.getFilesDir(), "EasyGifTemp/100.gif").getAbsolutePath(), started.getStringExtra("gif_path"));
            // Only the Speed button sets speed to true, which is what makes GifLoop title itself
            // Speed rather than Loop.
            assertEquals(buttons[i] == R.id.speed, started.getBooleanExtra("speed", false));
            // Each screen is built from the intent it was started with, so it reads the same
            // extras.
            Activity screen = Robolectric.buildActivity((Class<? extends Activity>) screens[i], started).setup().get();
            // EditImageActivity sets a bare ImageView as its content view, so that view is the
            // content frame's first child.
            ImageView shown = (ImageView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
            Host.idleUntil(() -> shown.getDrawable() instanceof GifDrawable);
            assertEquals(titles[i], screen.getTitle().toString());
        }
    }

    @Test
    public void closeDismissesTheDialog() {
        search("cat");
        open(0);
        dialog.findViewById(R.id.close).performClick();
        assertFalse(dialog.isShowing());
    }

    /**
     * Counts reads of the small GIF address, so a test can tell whether the dialog reached for
     * this item's preview again.
     */
    static class Counted extends TenorFilteredData {
        int downloads;

        @Override
        public String getTinyGif() {
            downloads++;
            return super.getTinyGif();
        }
    }

    @Test
    public void anotherResultAfterHdDoesNotDownloadThePreviousOne() throws Exception {
        search("a");
        // A Gson round trip copies result 0, the cat, into a Counted with the same fields; it is
        // not in the adapter, so grid cells never add to its count.
        Counted cat = new Gson().fromJson(new Gson().toJson(grid.getAdapter().getItem(0)), Counted.class);
        // Opening result 1 only yields the dialog, which is then shown with the counted cat
        // instead.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        dialog = ShadowDialog.getLatestDialog();
        ((GifDialog) dialog).show(cat);
        waitForGif();
        dialog.findViewById(R.id.hd).performClick();
        waitForGif();
        // Reads made up to and including the HD download are the baseline.
        int downloads = cat.downloads;
        open(1);
        // Showing the dog must not read the cat's preview address again, and the dog's own small
        // GIF must end up both on screen and on disk.
        assertEquals(downloads, cat.downloads);
        assertEquals("Dimensions : 100x100", text(R.id.dimension));
        assertArrayEquals(stub("tiny/happy-dog.gif"), working());
    }

    @Test
    public void aLateDownloadDoesNotOverwriteTheNewerOne() throws Exception {
        search("a");
        open(1);
        // Holds back the slow server's reply until the newer download is done.
        CountDownLatch release = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each request to this server waits on the latch, then sends the small cat GIF.
        slow.createContext("/", exchange -> {
            try {
                release.await();
                byte[] gif = stub("tiny/funny-cat.gif");
                exchange.sendResponseHeaders(200, gif.length);
                exchange.getResponseBody().write(gif);
            } catch (Exception e) {
                // The handler may only throw IOException, so an interrupted wait or a failed read
                // of the file is wrapped.
                throw new IOException(e);
            }
            exchange.close();
        });
        slow.start();
        // An item with only a preview address and its dims; every other field keeps its default.
        TenorFilteredData late = new TenorFilteredData();
        late.setTinyGif("http://127.0.0.1:" + slow.getAddress().getPort() + "/late.gif");
        late.setTinyGifWidth(120);
        late.setTinyGifHeight(90);
        ((GifDialog) dialog).show(late);
        // The dog is opened while the late download is still held back, so the dog's download
        // finishes first.
        open(1);
        release.countDown();
        // Keeps the main loop running for about two seconds, so that any handling of the late
        // reply gets to run before the check.
        long end = System.currentTimeMillis() + 2000;
        Host.idleUntil(() -> System.currentTimeMillis() > end);
        slow.stop(0);
        // The working file must still hold the dog's small GIF.
        assertArrayEquals(stub("tiny/happy-dog.gif"), working());
    }
}
