/*
 * Top-level Gson target of a search reply; results keeps its null initial value when the reply has
 * no results key.
 */
package gif.org.gifmaker.faceswap.Tenor;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Data;

@Data
public class TenorResponse {
    @SerializedName("results")
    @Expose
    public List<Result> results = null;
}
