package gif.org.gifmaker.meme;

import gif.org.gifmaker.editor.EditImageActivity;

/**
 * Shows the GIF at gif_path as the editor does.
 */
public class MemeTemplate extends EditImageActivity {
}
