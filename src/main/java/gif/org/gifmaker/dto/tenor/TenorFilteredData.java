package gif.org.gifmaker.dto.tenor;

import lombok.Data;

/**
 * One search result as GifDialog shows it: the small GIF for the preview, the full GIF for HD.
 */
@Data
public class TenorFilteredData {
    private String shareUrl;
    /**
     * Taken from the first media entry's tinygif; the search grid loads this URL in each cell.
     */
    private String tinyGif;
    private int tinyGifWidth;
    private int tinyGifHeight;
    private int tinyGifSize;
    private String gifUrl;
    private int gifSize;
    // the full GIF's "WxH"
    private String dimensions;
    // seconds; 0 when unknown
    private double duration;
}
