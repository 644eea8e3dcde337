package gif.org.gifmaker.faceswap.Tenor;

/**
 * Same shape as Mp4, with the duration.
 */
public class Tinymp4 extends Mp4 {
}
