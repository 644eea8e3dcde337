package gif.org.gifmaker.faceswap.Tenor;

/**
 * Same shape as Gif.
 */
public class Nanowebm extends Gif {
}
