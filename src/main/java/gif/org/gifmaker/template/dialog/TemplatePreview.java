/*
 * Shows a dialog that cannot be cancelled and plays an animated preview of the given edit list
 * over a working directory, with save and cancel buttons. show sizes the preview view to the
 * screen and starts its animation. Save stops the animation, asks the hosting TemplateMaker to
 * save the template and closes the dialog. Cancel closes the dialog and stops the animation.
 */
package gif.org.gifmaker.template.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import gif.org.gifmaker.R;
import gif.org.gifmaker.template.TemplateMaker;
import gif.org.gifmaker.template.custom.GifEditorDto;
import gif.org.gifmaker.template.custom.TemplatePreviewView;

import java.io.File;
import java.util.List;

public class TemplatePreview extends Dialog {
    TemplatePreviewView gifView;
    TextView save, cancel;
    private final String tempGifName = "300.gif";
    private Context context;
    private File workingDir;
    private List<GifEditorDto> dtos;
    private int MY_PERMISSIONS_REQUEST_STORAGE = 23;

    public TemplatePreview(Context context, File workingDir, List<GifEditorDto> dtos) {
        super(context, R.style.EasyDialog);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.template_preview, null);
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.gravity = Gravity.CENTER_HORIZONTAL;
        this.getWindow().setAttributes(params);
        this.setTitle(null);
        this.setCancelable(false);
        this.setContentView(view);
        this.context = context;
        this.workingDir = workingDir;
        this.dtos = dtos;
        gifView = findViewById(R.id.gif_view);
        gifView.setDir(workingDir);
        gifView.setDtos(dtos);
        save = findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveFile();
            }
        });
        cancel = findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                gifView.stopAnimation();
            }
        });
    }

    /**
     * Gives the preview box limits of 80% of the screen width and 50% of its height. A 1080 by
     * 1920 screen gives 864 by 960.
     */
    private int[] getDimension(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int[] dimensions = new int[2];
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        int screenHeight = size.y;
        dimensions[0] = (int) (screenWidth * 0.8f);
        dimensions[1] = (int) (screenHeight * .5f);
        return dimensions;
    }

    /**
     * Scales the frame height fh to the box width dw while keeping the frame's aspect ratio, and
     * caps it at dh. With fw 400, fh 300 and dw 864, this gives 648, which is under a cap of 960.
     * fw must not be zero, because it is the divisor in integer division.
     */
    private int getHeight(int fw, int fh, int dw, int dh) {
        int h = (fh * dw) / fw;
        if (h > dh) {
            return dh;
        } else {
            return h;
        }

    }

    public void show(List<GifEditorDto> dtos, int fw, int fh) {
        // The dialog is shown first. Only then does the view get the new list and its size, and
        // after that the animation starts.
        super.show();
        gifView.setDtos(dtos);
        int[] dimensions = getDimension(context);
        gifView.setLayoutParams(new ConstraintLayout.LayoutParams(dimensions[0], getHeight(fw, fh,
                dimensions[0], dimensions[1])));
        gifView.startAnimation();
    }

    public void saveFile() {
        // The animation is stopped before saving. The dialog's context must be a TemplateMaker, or
        // the cast that follows throws.
        gifView.stopAnimation();
        ((TemplateMaker) context).saveTemplate(false);
        this.dismiss();
    }
}
