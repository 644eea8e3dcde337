/*
 * Keeps one sticker and its three flip icons drawn above the child views, and turns touches into
 * changes of the sticker's matrix. ACTION_DOWN picks the gesture: a touch on a corner icon goes to
 * that icon's event, a touch inside the sticker starts a drag, and any other touch is refused. A
 * second finger during a drag switches to scaling and turning about the fingers' starting
 * midpoint. Each move rebuilds the matrix from a snapshot taken when the gesture began.
 */
package gif.org.gifmaker.template.sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import gif.org.gifmaker.R;

/**
 * Holds one sticker over its child views: one finger drags it, two fingers resize and rotate it,
 * and the icons on its corners hand their touches to their StickerIconEvent.
 */
public class StickerView extends FrameLayout {
    /**
     * NONE means no gesture; DRAG is one finger moving the sticker; ZOOM_ROTATE is reached only
     * from DRAG when a second finger lands; ICON means the gesture began on a corner icon.
     */
    private static final int NONE = 0, DRAG = 1, ZOOM_ROTATE = 2, ICON = 3;
    // indexed by the corner in getStickerPoints: 1 top-right, 2 bottom-left, 3 bottom-right
    private final Drawable[] icons = new Drawable[4];
    /**
     * Index 0, the top-left corner, stays empty; the draw and hit loops start at 1.
     */
    private final StickerIconEvent[] iconEvents = new StickerIconEvent[4];
    /**
     * The sticker's matrix when the current drag or pinch began; each move starts over from it and
     * applies the whole change since then, not a step.
     */
    private final Matrix downMatrix = new Matrix();
    private Sticker sticker;
    /**
     * When false the sticker is neither drawn nor touchable, but it keeps its matrix and flips.
     */
    private boolean showing = true;
    private int mode = NONE;
    private StickerIconEvent currentIcon;
    /**
     * downX and downY are the first finger's start; oldDistance and oldRotation are the two
     * fingers' gap and angle when the pinch began; midX and midY are their midpoint then, the
     * pivot for the whole pinch.
     */
    private float downX, downY, oldDistance, oldRotation, midX, midY;

    public StickerView(Context context) {
        this(context, null);
    }

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addIcon(1, R.drawable.flip_horizontal, new FlipHorizontallyEvent());
        addIcon(2, R.drawable.flip_vertical, new FlipVerticallyEvent());
        addIcon(3, R.drawable.flip_both, new FlipBothDirectionsEvent());
    }

    private void addIcon(int corner, int drawable, StickerIconEvent event) {
        icons[corner] = ContextCompat.getDrawable(getContext(), drawable);
        iconEvents[corner] = event;
    }

    /**
     * Replaces any earlier sticker. Before the first layout getWidth is 0, so placing waits for
     * onSizeChanged.
     */
    public void addSticker(Sticker sticker) {
        this.sticker = sticker;
        if (getWidth() > 0) place();
        invalidate();
    }

    /**
     * Centres the sticker at half the view's shorter side; before layout this waits for the size.
     */
    private void place() {
        Matrix matrix = sticker.getMatrix();
        // Example: a 1080x1920 view and a 200x100 sticker give 540 / 200 = 2.7, so the sticker
        // shows at 540x270 and is moved to (270, 825) to centre it.
        float scale = Math.min(getWidth(), getHeight()) / 2f / Math.max(sticker.getWidth(), sticker.getHeight());
        // setScale resets the whole matrix, so any earlier move, turn or size of this sticker is
        // dropped.
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - sticker.getWidth() * scale) / 2f, (getHeight() - sticker.getHeight() * scale) / 2f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // An oldw of 0 marks the first layout; later size changes keep the user's placement.
        if (sticker != null && oldw == 0) place();
    }

    public void hideSticker() {
        showing = false;
        invalidate();
    }

    public void showSticker() {
        showing = true;
        invalidate();
    }

    /**
     * The corners on the view: top-left, top-right, bottom-left, bottom-right, x then y.
     */
    public float[] getStickerPoints(Sticker sticker) {
        // Corner i lands at indexes 2i and 2i+1, which the icon loops in dispatchDraw and findIcon
        // rely on.
        float[] points = {0, 0, sticker.getWidth(), 0, 0, sticker.getHeight(), sticker.getWidth(), sticker.getHeight()};
        sticker.getMatrix().mapPoints(points);
        return points;
    }

    /**
     * Each set bit toggles, so flipping the same way twice restores the sticker.
     */
    public void flipCurrentSticker(int direction) {
        if (sticker == null) return;
        if ((direction & 1) != 0) sticker.setFlippedHorizontally(!sticker.isFlippedHorizontally());
        if ((direction & 2) != 0) sticker.setFlippedVertically(!sticker.isFlippedVertically());
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (sticker == null || !showing) return;
        sticker.draw(canvas);
        float[] points = getStickerPoints(sticker);
        for (int i = 1; i < icons.length; i++) {
            // Each icon is drawn as a square twice this wide, centred on its corner; its intrinsic
            // height is not used. A 48-wide icon on a corner at (300, 400) gets bounds 276..324 by
            // 376..424.
            int r = icons[i].getIntrinsicWidth() / 2;
            int x = (int) points[2 * i];
            int y = (int) points[2 * i + 1];
            icons[i].setBounds(x - r, y - r, x + r, y + r);
            icons[i].draw(canvas);
        }
    }

    private StickerIconEvent findIcon(float x, float y) {
        float[] points = getStickerPoints(sticker);
        for (int i = 1; i < icons.length; i++) {
            // A touch counts when it lies within half the icon's width of the corner; where the
            // circles overlap on a small sticker, the lowest corner index wins.
            if (Math.hypot(x - points[2 * i], y - points[2 * i + 1]) <= icons[i].getIntrinsicWidth() / 2f) {
                return iconEvents[i];
            }
        }
        return null;
    }

    private boolean isOnSticker(float x, float y) {
        Matrix inverse = new Matrix();
        // Mapping the touch back through the inverse tests it against the turned sticker itself,
        // not against its screen-aligned bounding box.
        sticker.getMatrix().invert(inverse);
        float[] point = {x, y};
        inverse.mapPoints(point);
        return sticker.getBound().contains(point[0], point[1]);
    }

    private static float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
    }

    private static float rotation(MotionEvent event) {
        // Angle of the line from pointer 0 to pointer 1; with y growing downward, positive is
        // clockwise, the way postRotate turns. Fingers at (0,0) and (100,0) give 0; moving the
        // second to (0,100) gives 90.
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the touch reach the views below.
        if (sticker == null || !showing) return false;
        Matrix matrix = sticker.getMatrix();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Icons are checked before the sticker body, so a touch on a corner never starts a
                // drag.
                currentIcon = findIcon(event.getX(), event.getY());
                if (currentIcon != null) {
                    mode = ICON;
                    currentIcon.onActionDown(this, event);
                } else if (isOnSticker(event.getX(), event.getY())) {
                    mode = DRAG;
                    downX = event.getX();
                    downY = event.getY();
                    downMatrix.set(matrix);
                } else {
                    // When ACTION_DOWN is not taken, the view gets no further events of that
                    // gesture.
                    return false;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only a second finger joining a drag starts the pinch; a third finger, or one
                // added during an icon touch, changes nothing.
                if (mode == DRAG && event.getPointerCount() == 2) {
                    mode = ZOOM_ROTATE;
                    oldDistance = distance(event);
                    oldRotation = rotation(event);
                    midX = (event.getX(0) + event.getX(1)) / 2f;
                    midY = (event.getY(0) + event.getY(1)) / 2f;
                    // Snapshot again, so the pinch starts from where the drag left the sticker.
                    downMatrix.set(matrix);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    matrix.set(downMatrix);
                    // Total offset since the finger went down: going from (100, 100) to (130, 90)
                    // moves the snapshot by (30, -10).
                    matrix.postTranslate(event.getX() - downX, event.getY() - downY);
                } else if (mode == ZOOM_ROTATE) {
                    // Ratio to the starting gap: fingers 200 apart spreading to 300 give 1.5.
                    float scale = distance(event) / oldDistance;
                    matrix.set(downMatrix);
                    matrix.postScale(scale, scale, midX, midY);
                    // The turn is added after the scale, both about the starting midpoint, so that
                    // point stays put on screen.
                    matrix.postRotate(rotation(event) - oldRotation, midX, midY);
                } else if (mode == ICON) {
                    currentIcon.onActionMove(this, event);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Icon actions fire on release, not on the touch.
                if (mode == ICON) currentIcon.onActionUp(this, event);
                mode = NONE;
                break;
            default:
                // a lifted second finger or a cancel ends the gesture
                mode = NONE;
        }
        invalidate();
        // Once ACTION_DOWN is taken, every later event is claimed; in NONE, a finger left down
        // after the other lifts does nothing until a new touch.
        return true;
    }
}
