/*
 * Drives StickerView with hand-built MotionEvents and draws it into bitmaps to check its
 * behaviour. One DrawableSticker is added before the view is measured and laid out at 400 by 400.
 * The tests then check how the sticker is fitted to the view, one-finger dragging, two-finger
 * scaling and rotation, the corner icons that flip it, and hiding it. Native graphics mode lets
 * pixel() read real drawn colours.
 */
package gif.org.gifmaker.template.sticker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import gif.org.gifmaker.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerViewTest {
    private StickerView view;
    private Sticker sticker;

    @Before
    public void setUp() {
        view = new StickerView(RuntimeEnvironment.getApplication());
        sticker = new DrawableSticker(ContextCompat.getDrawable(view.getContext(), R.drawable.face2));
        // added before layout, as TemplateMaker does in onCreate
        view.addSticker(sticker);
        // The sticker is added before the view has a size, so it is placed at layout; the first
        // test expects a 200-wide sticker whose top-left corner is at (100, 100), which centres it
        // at half the view's width.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 400);
    }

    /**
     * Each x, y pair becomes one pointer with ids 0, 1 and so on. The method returns
     * dispatchTouchEvent's result, which tells whether the view took the event.
     */
    private boolean touch(int action, float... xy) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * The whole view is drawn into a new transparent bitmap on each call, so the value reflects
     * the current state and is 0 where nothing is painted.
     */
    private int pixel(int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    @Test
    public void stickerFitsTheViewAndOneFingerDragsIt() {
        assertArrayEquals(new float[]{100, 100}, new float[]{view.getStickerPoints(sticker)[0], view.getStickerPoints(sticker)[1]}, 0.01f);
        assertEquals(200, sticker.getCurrentWidth(), 0.01f);
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        // A drag by (+50, +30) moves the corner from (100, 100) to (150, 130), and the width stays
        // 200.
        touch(MotionEvent.ACTION_MOVE, 250, 230);
        touch(MotionEvent.ACTION_UP, 250, 230);
        float[] points = view.getStickerPoints(sticker);
        assertEquals(150, points[0], 0.01f);
        assertEquals(130, points[1], 0.01f);
        assertEquals(200, sticker.getCurrentWidth(), 0.01f);
        // a touch off the sticker is not taken
        assertFalse(touch(MotionEvent.ACTION_DOWN, 10, 390));
    }

    @Test
    public void twoFingersResizeAndRotate() {
        // The fingers start 100 apart on a horizontal line and move to 200 apart on a vertical
        // line through the same midpoint. That doubles the size from 200 to 400 and turns the
        // sticker by 90 degrees.
        touch(MotionEvent.ACTION_DOWN, 150, 200);
        // Shifting 1 into the pointer-index bits marks the second pointer as the one going down.
        touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 150, 200, 250, 200);
        touch(MotionEvent.ACTION_MOVE, 200, 100, 200, 300);
        assertEquals(400, sticker.getCurrentWidth(), 0.01f);
        assertEquals(400, sticker.getCurrentHeight(), 0.01f);
        assertEquals(90, sticker.getCurrentAngle(), 0.01f);
    }

    @Test
    public void flipIconsFlipTheStickerInPlace() {
        int face = pixel(200, 200);
        // top-right flips horizontally, bottom-left vertically, bottom-right both ways
        float[][] icons = {{300, 100}, {100, 300}, {300, 300}};
        // The flags are cumulative because each icon toggles its flag. The horizontal icon sets H,
        // the vertical icon then sets V, and the icon for both ways clears both again.
        boolean[][] flipped = {{true, false}, {true, true}, {false, false}};
        for (int i = 0; i < icons.length; i++) {
            // A press on an icon must be taken by the view, or the flip would not happen.
            assertTrue(touch(MotionEvent.ACTION_DOWN, icons[i]));
            touch(MotionEvent.ACTION_UP, icons[i]);
            assertEquals(flipped[i][0], sticker.isFlippedHorizontally());
            assertEquals(flipped[i][1], sticker.isFlippedVertically());
        }
        // The corner points come as x, y pairs: top-left, top-right, bottom-left, bottom-right.
        // They are unchanged, so the flips move and rotate nothing, and with both flags cleared
        // the centre pixel matches the unflipped face.
        assertArrayEquals(new float[]{100, 100, 300, 100, 100, 300, 300, 300}, view.getStickerPoints(sticker), 0.01f);
        assertEquals(0, sticker.getCurrentAngle(), 0.01f);
        assertEquals(face, pixel(200, 200));
    }

    @Test
    public void hiddenStickerIsNeitherDrawnNorTouched() {
        // The centre shows the drawable's own colour. Once the sticker is hidden, the pixel stays
        // transparent and a touch there is not taken.
        assertEquals(0xFFFFC107, pixel(200, 200));
        view.hideSticker();
        assertEquals(0, pixel(200, 200));
        assertFalse(touch(MotionEvent.ACTION_DOWN, 200, 200));
        view.showSticker();
        assertEquals(0xFFFFC107, pixel(200, 200));
        assertTrue(touch(MotionEvent.ACTION_DOWN, 200, 200));
    }
}
