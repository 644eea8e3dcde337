package gif.org.gifmaker.template.sticker;

/**
 * StickerIconEvent to flip horizontally in {@link StickerView}
 */
public class FlipHorizontallyEvent extends AbstractFlipEvent {

    /**
     * Direction 1 is passed to AbstractFlipEvent and flips horizontally.
     */
    @Override
    protected int getFlipDirection() {
        return 1;
    }
}
