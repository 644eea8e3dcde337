package gif.org.gifmaker.loop;

import android.os.Bundle;

import gif.org.gifmaker.editor.EditImageActivity;

/**
 * Shows the GIF at gif_path as the editor does; the speed extra makes it the Speed screen.
 */
public class GifLoop extends EditImageActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the speed extra the title is Loop; the parent has already loaded the GIF.
        setTitle(getIntent().getBooleanExtra("speed", false) ? "Speed" : "Loop");
    }
}
