package gif.org.gifmaker.stubs;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import gif.org.gifmaker.R;
import gif.org.gifmaker.gifsearch.GifSearch;
import gif.org.gifmaker.template.TemplateMaker;

/**
 * The app's starts, run in Robolectric against the stand-ins as the README says: each leaves
 * target/start/NAME.txt and NAME.png to look at. Not a test; surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Searches -Dterm, opens the first result and captures the dialog.
     */
    @Test
    public void gifSearch() throws Exception {
        TenorServer tenor = new TenorServer(0, new File("stubs/gifs"));
        System.setProperty("gifmaker.tenor.url", tenor.url());
        GifSearch activity = Robolectric.buildActivity(GifSearch.class).setup().get();
        EditText term = activity.findViewById(R.id.search_term);
        term.setText(System.getProperty("term", "cat"));
        term.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        GridView grid = activity.findViewById(R.id.results);
        Host.idleUntil(() -> grid.getCount() > 0);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        ImageView gif = ShadowDialog.getLatestDialog().findViewById(R.id.tenor_gif);
        Host.idleUntil(() -> gif.getDrawable() instanceof com.bumptech.glide.load.resource.gif.GifDrawable);
        Host.capture(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "gif-search");
        tenor.stop();
    }

    /**
     * Opens the template maker on the stand-in's GIF named -Dgif with -DtenorId.
     */
    @Test
    public void templateMaker() throws Exception {
        TenorServer tenor = new TenorServer(0, new File("stubs/gifs"));
        TemplateServer templates = new TemplateServer(0);
        System.setProperty("gifmaker.templates.url", templates.url());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TemplateMaker.class)
                .putExtra("url", tenor.url() + "/gifs/full/" + System.getProperty("gif", "funny-cat") + ".gif")
                .putExtra("tenorId", System.getProperty("tenorId", "funny-cat"));
        TemplateMaker activity = Robolectric.buildActivity(TemplateMaker.class, intent).setup().get();
        RecyclerView frames = activity.findViewById(R.id.frames);
        TextView details = activity.findViewById(R.id.details);
        Host.idleUntil(() -> frames.getAdapter() != null && details.getText().length() > 0);
        Host.capture(activity.getWindow().getDecorView(), "template-maker");
        tenor.stop();
        templates.stop();
    }
}
