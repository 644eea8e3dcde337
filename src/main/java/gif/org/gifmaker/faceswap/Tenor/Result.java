/*
 * Gson target for one search result: its id, its share page address and its media entries, of
 * which GifSearch reads only the first.
 */
package gif.org.gifmaker.faceswap.Tenor;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Data;

@Data
public class Result {
    @SerializedName("id")
    @Expose
    public String id;
    @SerializedName("itemurl")
    @Expose
    public String itemurl;
    @SerializedName("media")
    @Expose
    public List<Medium> media = null;
}
