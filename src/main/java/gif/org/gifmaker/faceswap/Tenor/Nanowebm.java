package gif.org.gifmaker.faceswap.Tenor;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Data;

@Data
public class Nanowebm {
    @SerializedName("url")
    @Expose
    public String url;
    @SerializedName("dims")
    @Expose
    public List<Integer> dims = null;
    @SerializedName("preview")
    @Expose
    public String preview;
    @SerializedName("size")
    @Expose
    public Integer size;
}
