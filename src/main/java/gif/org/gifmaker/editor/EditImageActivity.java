package gif.org.gifmaker.editor;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.io.File;

/**
 * Opens the GIF at the gif_path extra; GifDialog hands its downloaded copy here.
 */
public class EditImageActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A bare ImageView is the whole content, so tests read it as the content view's first
        // child.
        ImageView gifView = new ImageView(this);
        setContentView(gifView);
        // gif_path is required: without it getStringExtra gives null and new File(null) throws
        // NullPointerException.
        Glide.with(this).asGif().load(new File(getIntent().getStringExtra("gif_path"))).into(gifView);
    }
}
