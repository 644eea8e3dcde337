/*
 * Keeps a sticker's place, size and turn in one Matrix that StickerView edits in place, reads
 * scale and angle back from that matrix, and draws the drawable through it with any flips applied
 * about the centre.
 */
package gif.org.gifmaker.template.sticker;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A drawable placed on a StickerView by its matrix. Flips are kept apart from the matrix and only
 * mirror the drawing, so the place, size and angle read from the matrix stay as they were.
 */
public abstract class Sticker {
    /**
     * Maps the sticker's own box, 0..width by 0..height, onto the view.
     */
    private final Matrix matrix = new Matrix();
    /**
     * Scratch array that getValues fills before each read.
     */
    private final float[] values = new float[9];
    private boolean flippedHorizontally;
    private boolean flippedVertically;

    public abstract Drawable getDrawable();

    public int getWidth() {
        return getDrawable().getIntrinsicWidth();
    }

    public int getHeight() {
        return getDrawable().getIntrinsicHeight();
    }

    public Matrix getMatrix() {
        return matrix;
    }

    /**
     * In the sticker's own coordinates, before the matrix; StickerView maps touches back into this
     * box.
     */
    public RectF getBound() {
        return new RectF(0, 0, getWidth(), getHeight());
    }

    /**
     * For a uniform scale s and a turn a, MSCALE_X is s·cos a and MSKEW_Y is s·sin a, so their
     * hypot is s: scale 2 turned 90 degrees gives 0 and 2, hence 2.
     */
    private float getCurrentScale() {
        matrix.getValues(values);
        return (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]);
    }

    /**
     * Degrees, with the sign that Matrix.postRotate uses.
     */
    public float getCurrentAngle() {
        matrix.getValues(values);
        // atan2 of the same two entries gives a; with 0 and 2 that is 90 degrees.
        return (float) Math.toDegrees(Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X]));
    }

    public float getCurrentWidth() {
        return getWidth() * getCurrentScale();
    }

    public float getCurrentHeight() {
        return getHeight() * getCurrentScale();
    }

    public boolean isFlippedHorizontally() {
        return flippedHorizontally;
    }

    public boolean isFlippedVertically() {
        return flippedVertically;
    }

    public void setFlippedHorizontally(boolean flippedHorizontally) {
        this.flippedHorizontally = flippedHorizontally;
    }

    public void setFlippedVertically(boolean flippedVertically) {
        this.flippedVertically = flippedVertically;
    }

    public void draw(Canvas canvas) {
        // save and restore keep the matrix and flip out of whatever is drawn after the sticker.
        canvas.save();
        canvas.concat(matrix);
        // Scaling by -1 about the centre maps the 0..width box onto itself, so a flip keeps the
        // corners and the touch area where the matrix puts them.
        canvas.scale(flippedHorizontally ? -1 : 1, flippedVertically ? -1 : 1, getWidth() / 2f, getHeight() / 2f);
        // Bounds are set on each draw to the intrinsic size, matching getBound.
        getDrawable().setBounds(0, 0, getWidth(), getHeight());
        getDrawable().draw(canvas);
        canvas.restore();
    }
}
