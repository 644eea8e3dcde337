package gif.org.gifmaker.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import gif.org.gifmaker.R;

/**
 * Blocks the screen while a GIF loads; only its back button closes it.
 */
public class EasyGifLoadDialog extends Dialog {
    private TextView message;

    /**
     * The view must hold a TextView with id load_message, or setMessage has no field to write to.
     */
    public EasyGifLoadDialog(Context context, View view) {
        super(context, R.style.EasyDialog);
        setCancelable(false);
        setContentView(view);
        // Looked up once here, so later messages reuse this TextView instead of searching the view
        // again.
        message = view.findViewById(R.id.load_message);
    }

    public void setMessage(String text) {
        message.setText(text);
    }
}
