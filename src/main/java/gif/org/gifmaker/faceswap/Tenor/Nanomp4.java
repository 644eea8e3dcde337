package gif.org.gifmaker.faceswap.Tenor;

/**
 * Same shape as Mp4, with the duration.
 */
public class Nanomp4 extends Mp4 {
}
