/*
 * Gson fills these public fields from a JSON object's url, dims, preview and size keys.
 */
package gif.org.gifmaker.faceswap.Tenor;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Data;

@Data
public class Mediumgif {
    @SerializedName("url")
    @Expose
    public String url;
    @SerializedName("dims")
    @Expose
    public List<Integer> dims = null;
    @SerializedName("preview")
    @Expose
    public String preview;
    /**
     * Integer rather than int, so an absent size key reads as null.
     */
    @SerializedName("size")
    @Expose
    public Integer size;
}
