package gif.org.gifmaker.faceswap.Tenor;

/**
 * Same shape as Gif.
 */
public class Webm extends Gif {
}
