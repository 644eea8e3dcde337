package gif.org.gifmaker.template.sticker;

/**
 * StickerIconEvent to flip vertically in {@link StickerView}
 */
public class FlipVerticallyEvent extends AbstractFlipEvent {

    /**
     * Direction 2 is passed to AbstractFlipEvent and flips vertically.
     */
    @Override
    protected int getFlipDirection() {
        return 2;
    }
}
