/*
 * Checks Utils under Robolectric with native graphics, so bitmaps hold real pixels that getPixel
 * can read back. One test writes and reads numbered frames and a single temp frame in a directory,
 * one expects an unusable directory to give a ProcessException, one saves and reloads plain and
 * keyed history strings, and one checks scaling so the longer side is 1200, plus text rendering.
 */
package gif.org.gifmaker.template.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import gif.org.gifmaker.exception.ProcessException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilsTest {
    /**
     * JUnit gives each test a fresh empty folder and deletes it afterwards, so files from one test
     * never reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every pixel of the result has the same colour, so any coordinate can be checked, for example
     * (29, 19), the last pixel of a 30 by 20 frame.
     */
    private static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void framesAndTheTempFrameRoundTripHiddenFromTheGallery() throws Exception {
        // The raw directory does not exist yet, so the .nomedia check also shows that writeBitmap
        // creates the directory and puts the marker in it.
        File dir = new File(folder.getRoot(), "raw");
        Utils.writeBitmap(4, solid(30, 20, Color.BLUE), dir);
        assertTrue(new File(dir, ".nomedia").exists());
        assertEquals(Color.BLUE, Utils.getBitmap(4, dir).getPixel(29, 19));
        // Frame 5 was never written, so the read returns null rather than throwing.
        assertNull(Utils.getBitmap(5, dir));
        Utils.writeTempBitmap(solid(30, 20, Color.GREEN), dir);
        assertEquals(Color.GREEN, Utils.getTempBitmap(dir).getPixel(0, 0));
        // The overload with true is only checked to keep the frame's width and its blue corner.
        Bitmap marked = Utils.getBitmap(4, dir, true);
        assertEquals(30, marked.getWidth());
        assertEquals(Color.BLUE, marked.getPixel(0, 0));
    }

    @Test
    public void aFrameThatCannotBeWrittenThrowsProcessException() throws Exception {
        // This creates a regular file, so writing a frame beneath it must fail and surface as a
        // ProcessException with this exact message.
        File notADir = folder.newFile("frames");
        try {
            Utils.writeBitmap(0, solid(2, 2, Color.RED), notADir);
            fail();
        } catch (ProcessException e) {
            assertEquals("Problem accessing file.", e.getMessage());
        }
    }

    @Test
    public void historyIsOverwrittenAndMissingHistoryIsNull() throws Exception {
        File dir = folder.getRoot();
        assertNull(Utils.getHistory(dir));
        Utils.saveHistory("first", dir);
        // The second save replaces the first, and the newline is gone on reading, so "a\nb" comes
        // back as "ab".
        Utils.saveHistory("a\nb", dir);
        assertEquals("ab", Utils.getHistory(dir));
        // The extra key keeps a separate history, and key "8" was never saved, so it gives null.
        Utils.saveHistory("frame", dir, "7");
        assertEquals("frame", Utils.getHistory(dir, "7"));
        assertNull(Utils.getHistory(dir, "8"));
    }

    @Test
    public void scalingFitsTheLongerSideTo1200() {
        // The longer side is scaled to 1200. For example, 2400 by 1800 has factor 0.5 and becomes
        // 1200 by 900, and 600 by 1000 has factor 1.2 and becomes 720 by 1200, so small images are
        // enlarged too.
        Bitmap wide = Utils.scaleBitmap(solid(2400, 1800, Color.RED));
        assertEquals(1200, wide.getWidth());
        assertEquals(900, wide.getHeight());
        Bitmap tall = Utils.scaleBitmap(solid(600, 1000, Color.RED));
        assertEquals(720, tall.getWidth());
        assertEquals(1200, tall.getHeight());
        assertEquals(1200, Utils.scaleBitmap(solid(1300, 1300, Color.RED)).getHeight());
        Bitmap text = Utils.textAsBitmap("Easy", 20, Color.WHITE);
        assertTrue(text.getWidth() > 0 && text.getHeight() > 0);
    }
}
