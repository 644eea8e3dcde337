/*
 * Checks that Gson maps every format key of a media object onto Medium. Seven keys in the plain
 * GIF shape and four in the mp4 shape with a duration are read in, written back and compared as
 * JSON trees, so a key that Medium lacks or spells differently would fail the comparison.
 */
package gif.org.gifmaker.faceswap.Tenor;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

public class MediumTest {
    @Test
    public void gsonFillsEveryFormatOfAMediaObject() {
        JsonObject media = new JsonObject();
        for (String format : new String[]{"nanowebm", "tinygif", "tinywebm", "webm", "gif", "mediumgif", "nanogif"}) {
            media.add(format, JsonParser.parseString("{\"url\":\"https://g/" + format + "\",\"dims\":[4,3],\"preview\":\"p\",\"size\":7}"));
        }
        for (String format : new String[]{"nanomp4", "tinymp4", "mp4", "loopedmp4"}) {
            media.add(format, JsonParser.parseString("{\"url\":\"https://g/" + format + "\",\"dims\":[4,3],\"duration\":1.5,\"preview\":\"p\",\"size\":7}"));
        }
        Medium medium = new Gson().fromJson(media, Medium.class);
        // written back, every key and value must come out as it went in
        assertEquals(media, new Gson().toJsonTree(medium));
    }
}
