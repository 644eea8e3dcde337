/*
 * Groups the per-format media objects of one JSON object. Gson fills each field from its matching
 * key and leaves it null when that key is absent, so readers must null-check the format they want.
 */
package gif.org.gifmaker.faceswap.Tenor;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import lombok.Data;

@Data
public class Medium {
    @SerializedName("nanomp4")
    @Expose
    public Nanomp4 nanomp4;
    @SerializedName("nanowebm")
    @Expose
    public Nanowebm nanowebm;
    @SerializedName("tinygif")
    @Expose
    public Tinygif tinygif;
    @SerializedName("tinymp4")
    @Expose
    public Tinymp4 tinymp4;
    @SerializedName("tinywebm")
    @Expose
    public Tinywebm tinywebm;
    @SerializedName("webm")
    @Expose
    public Webm webm;
    @SerializedName("gif")
    @Expose
    public Gif gif;
    @SerializedName("mp4")
    @Expose
    public Mp4 mp4;
    @SerializedName("loopedmp4")
    @Expose
    public Loopedmp4 loopedmp4;
    @SerializedName("mediumgif")
    @Expose
    public Mediumgif mediumgif;
    @SerializedName("nanogif")
    @Expose
    public Nanogif nanogif;
}
