/*
 * Callbacks that a sticker icon receives for the down, move and up stages of a touch on a
 * StickerView.
 */
package gif.org.gifmaker.template.sticker;

import android.view.MotionEvent;

public interface StickerIconEvent {
    void onActionDown(StickerView stickerView, MotionEvent event);

    void onActionMove(StickerView stickerView, MotionEvent event);

    void onActionUp(StickerView stickerView, MotionEvent event);
}
