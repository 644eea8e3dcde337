/*
 * Sticker backed by one fixed Drawable; its size, drawing and placement all come from Sticker's
 * code working on that Drawable.
 */
package gif.org.gifmaker.template.sticker;

import android.graphics.drawable.Drawable;

public class DrawableSticker extends Sticker {
    private final Drawable drawable;

    public DrawableSticker(Drawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public Drawable getDrawable() {
        return drawable;
    }
}
