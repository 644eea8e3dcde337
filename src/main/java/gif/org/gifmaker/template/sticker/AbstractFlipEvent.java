package gif.org.gifmaker.template.sticker;

import android.view.MotionEvent;

/**
 * Flips the current sticker when its icon is released: 1 horizontally, 2 vertically, 3 both.
 */
public abstract class AbstractFlipEvent implements StickerIconEvent {

    @Override
    public void onActionDown(StickerView stickerView, MotionEvent event) {
    }

    @Override
    public void onActionMove(StickerView stickerView, MotionEvent event) {
    }

    /**
     * Flips when the finger lifts, wherever it lifts; press and move do nothing.
     */
    @Override
    public void onActionUp(StickerView stickerView, MotionEvent event) {
        stickerView.flipCurrentSticker(getFlipDirection());
    }

    /**
     * flipCurrentSticker reads the value as bits: bit 1 horizontal, bit 2 vertical, so 3 flips
     * both.
     */
    protected abstract int getFlipDirection();
}
