package gif.org.gifmaker.template.sticker;

/**
 * StickerIconEvent to flip in both directions in {@link StickerView}
 */
public class FlipBothDirectionsEvent extends AbstractFlipEvent {

    /**
     * Direction 3 is passed to AbstractFlipEvent and flips on both axes.
     */
    @Override
    protected int getFlipDirection() {
        return 3;
    }
}
