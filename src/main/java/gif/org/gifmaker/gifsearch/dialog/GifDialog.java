/*
 * Shows one Tenor search result in a dialog, downloads its GIF and offers actions on the
 * downloaded file. show(data) stores the result, resets the HD switch, sizes the image frame and
 * calls downloadGif. downloadGif fetches the tiny or full GIF through Glide, copies it into a
 * fixed temp file in workingDir, and only after the copy succeeds sets gifFile and displays the
 * GIF. gifFile is the state the action buttons share: share, download, edit, loop, meme and speed
 * each refuse with a toast while it is null, while copy link needs only gifData. saveFile copies
 * the temp file into a public folder, so show must run before the HD switch is toggled, because
 * downloadGif reads gifData.
 */
package gif.org.gifmaker.gifsearch.dialog;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.shashank.sony.fancytoastlib.FancyToast;

import gif.org.gifmaker.R;
import gif.org.gifmaker.dto.tenor.TenorFilteredData;
import gif.org.gifmaker.editor.EditImageActivity;
import gif.org.gifmaker.gifsearch.GifSearch;
import gif.org.gifmaker.loop.GifLoop;
import gif.org.gifmaker.meme.MemeTemplate;
import gif.org.gifmaker.utility.PermissionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;

public class GifDialog extends Dialog {
    private ImageView gifView;
    private TextView dimension;
    private TextView size;
    private TextView duration;
    private TextView copyLink;
    private TextView share;
    private TextView download;
    private TextView edit;
    private Switch hd;
    private ImageView cancel;
    private TextView loop;
    private TextView meme;
    private TextView speed;
    private Context context;
    private TenorFilteredData gifData;
    private File workingDir;
    /**
     * The temp copy of the current download; it is null while a download is running or after the
     * copy to workingDir failed, and every action that needs a file checks it.
     */
    private File gifFile;
    /**
     * Holds the last Glide request so the next downloadGif call can clear it before starting
     * another.
     */
    private SimpleTarget<File> downloadTarget;
    /**
     * Every download overwrites this one file in workingDir, and saveFile reads from this path
     * directly rather than from gifFile.
     */
    private final String tempGifName = "100.gif";
    /**
     * Request code handed to PermissionUtil.checkNRaisePermission when saving.
     */
    private int MY_PERMISSIONS_REQUEST_STORAGE = 23;


    // 80% of the screen width and half of the screen height
    private int[] getDimension(Context context) {
        // On a 1080x1920 display this returns {864, 960}; the casts truncate fractional pixels.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int[] dim = new int[2];
        Point size = new Point();
        display.getSize(size);
        dim[0] = (int) (size.x * 0.8f);
        dim[1] = (int) ((size.y * 0.5f));
        return dim;
    }

    /**
     * Scales the GIF height to the frame width mW while keeping its aspect ratio, then caps it at
     * mH. Example: a 220x124 GIF in an 864 by 960 frame gives 124*864/220 = 486 by integer
     * division, which is under 960 and is returned. A gifW of zero throws ArithmeticException.
     */
    private int getHeight(int gifW, int gifH, int mW, int mH) {
        int mHeight = (gifH * mW) / gifW;
        if (mHeight > mH) {
            return mH;
        } else return mHeight;
    }

    /**
     * The context is used for toasts, activity starts and Glide, and saveFile casts it to
     * GifSearch, so any other context type makes saving throw ClassCastException.
     */
    public GifDialog(Context context, File workingDir) {
        super(context, R.style.EasyDialog);
        View view = getLayoutInflater().inflate(R.layout.tenor_gif_dialog, null);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER_HORIZONTAL;
        getWindow().setAttributes(params);
        setTitle(null);
        setCancelable(true);
        setContentView(view);
        this.context = context;
        this.workingDir = workingDir;
        gifView = findViewById(R.id.tenor_gif);
        dimension = findViewById(R.id.dimension);
        size = findViewById(R.id.size);
        duration = findViewById(R.id.duration);

        copyLink = findViewById(R.id.copy_link);
        copyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copying the link works without a download, because it uses only the share URL of
                // the current result.
                if (gifData == null || gifData.getShareUrl() == null) {
                    FancyToast.makeText(context, context.getResources().getString(R.string.gif_search_dialog_link_not_available), FancyToast.LENGTH_SHORT, FancyToast.DEFAULT, false).show();
                    return;
                }
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Easy Gif", gifData.getShareUrl());
                clipboard.setPrimaryClip(clip);
                FancyToast.makeText(context, context.getResources().getString(R.string.gif_search_dialog_link_copied), FancyToast.LENGTH_SHORT, FancyToast.INFO, false).show();
            }
        });
        share = findViewById(R.id.share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null gifFile here means the download has not finished or its copy failed; the
                // toast reports both cases as still downloading.
                if (gifFile == null) {
                    FancyToast.makeText(context, context.getResources().getString(R.string.gif_search_dialog_file_downloading), FancyToast.LENGTH_SHORT, FancyToast.INFO, false).show();
                    return;
                }
                shareFile(gifFile);
            }
        });

        download = findViewById(R.id.download);
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gifFile == null) {
                    FancyToast.makeText(context, context.getResources().getString(R.string.gif_search_dialog_file_downloading), FancyToast.LENGTH_SHORT, FancyToast.INFO, false).show();
                    return;
                }
                saveFile();
            }
        });

        edit = findViewById(R.id.edit);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gifFile == null) {
                    FancyToast.makeText(context, context.getResources().getString(R.string.gif_search_dialog_file_downloading), FancyToast.LENGTH_SHORT, FancyToast.INFO, false).show();
                    return;
                }
                Intent gifEditor = new Intent(context, EditImageActivity.class);
                // The path points at the shared temp file, which a later download in this dialog
                // overwrites.
                gifEditor.putExtra("gif_path", gifFile.getAbsolutePath());
                context.startActivity(gifEditor);
            }
        });

        hd = findViewById(R.id.hd);
        hd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle starts a fresh download of the other rendition, and gifFile is null
                // until it lands.
                if (isChecked) {
                    downloadGif(true);
                } else {
                    downloadGif(false);
                }
            }
        });

        cancel = findViewById(R.id.close);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        loop = findViewById(R.id.loop);
        loop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gifFile == null) {
                    FancyToast.makeText(context, context.getResources().getString(R.string.gif_search_dialog_file_downloading), FancyToast.LENGTH_SHORT, FancyToast.INFO, false).show();
                    return;
                }
                Intent gifLoop = new Intent(context, GifLoop.class);
                gifLoop.putExtra("gif_path", gifFile.getAbsolutePath());
                context.startActivity(gifLoop);
            }
        });

        meme = findViewById(R.id.meme_template);
        meme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gifFile == null) {
                    FancyToast.makeText(context, context.getResources().getString(R.string.gif_search_dialog_file_downloading), FancyToast.LENGTH_SHORT, FancyToast.INFO, false).show();
                    return;
                }
                Intent memeActivity = new Intent(context, MemeTemplate.class);
                memeActivity.putExtra("gif_path", gifFile.getAbsolutePath());
                context.startActivity(memeActivity);
            }
        });

        speed = findViewById(R.id.speed);
        speed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gifFile == null) {
                    FancyToast.makeText(context, context.getResources().getString(R.string.gif_search_dialog_file_downloading), FancyToast.LENGTH_SHORT, FancyToast.INFO, false).show();
                    return;
                }
                // Speed opens the same GifLoop screen as loop, told apart only by the "speed"
                // extra set to true.
                Intent gifLoop = new Intent(context, GifLoop.class);
                gifLoop.putExtra("gif_path", gifFile.getAbsolutePath());
                gifLoop.putExtra("speed", true);
                context.startActivity(gifLoop);
            }
        });
    }

    /**
     * The switch is reset before the dialog is shown, so every result opens in the small version.
     * gifData is replaced first, because setChecked(false) fires the listener when HD was on.
     */
    public void show(TenorFilteredData data) {
        this.gifData = data;
        hd.setChecked(false);
        super.show();
        if (gifView != null) {
            int[] dim = getDimension(context);
            // The frame is sized from the tiny rendition's dimensions even in HD, so HD content is
            // scaled into the same aspect box.
            int mHeight = getHeight(data.getTinyGifWidth(), data.getTinyGifHeight(), dim[0], dim[1]);
            gifView.setLayoutParams(new ConstraintLayout.LayoutParams(dim[0], mHeight));
            gifFile = null;
            // After the reset above this is always false, so a new result starts with the tiny
            // GIF.
            downloadGif(hd.isChecked());
        }
    }

    /**
     * Shares through a content URI from FileProvider; getUriForFile throws
     * IllegalArgumentException if the file lies outside the paths configured for that authority. A
     * file that no longer exists is ignored silently.
     */
    public void shareFile(File file) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        if (file.exists()) {
            Uri contentUri = FileProvider.getUriForFile(context, "gif.org.gifmaker.fileprovider", file);
            context.grantUriPermission("gif.org.gifmaker.fileprovider", contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The MIME type comes from the content resolver for the URI, which for a .gif file
            // from FileProvider is derived from its extension.
            shareIntent.setType(context.getContentResolver().getType(contentUri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            context.startActivity(Intent.createChooser(shareIntent, context.getResources().getString(R.string.gif_search_dialog_share_gif)));
        }
    }

    public void downloadGif(boolean HD) {
        // Cleared first so that every action button refuses while the new rendition is loading.
        gifFile = null;
        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
        circularProgressDrawable.setStrokeWidth(5f);
        circularProgressDrawable.setCenterRadius(30f);
        circularProgressDrawable.start();
        // Formats with at least one integer digit and exactly two decimals, for example 0.5
        // becomes "0.50".
        DecimalFormat df = new DecimalFormat("#0.00");
        gifView.setImageDrawable(circularProgressDrawable);
        if (HD) {
            dimension.setText(context.getResources().getString(R.string.gif_search_dialog_dims) + " : " + gifData.getDimensions());
            // Bytes are divided by 1048576, so a size of 1572864 bytes is shown as "1.50 MB".
            float gsize = (float) gifData.getGifSize() / (1024 * 1024);
            size.setText(context.getResources().getString(R.string.gif_search_dialog_size) + " : " + df.format(gsize) + " MB");
        } else {
            dimension.setText(context.getResources().getString(R.string.gif_search_dialog_dims) + " : " + gifData.getTinyGifWidth() + "x" + gifData.getTinyGifHeight());
            float gsize = (float) gifData.getTinyGifSize() / (1024 * 1024);
            size.setText(context.getResources().getString(R.string.gif_search_dialog_size) + " : " + df.format(gsize) + " MB");
        }
        // A duration of zero leaves the line blank; otherwise a value such as 2.5 is shown as
        // "2.50 s".
        duration.setText((gifData.getDuration() == 0) ? "" : context.getResources().getString(R.string.gif_search_dialog_dur) + " : " + df.format(gifData.getDuration()) + " s");
        // The earlier request is cancelled, so that its late callback can't overwrite the shared
        // temp file with the previous GIF.
        if (downloadTarget != null) Glide.with(context).clear(downloadTarget);
        // asFile makes Glide download the GIF into its cache and hand back the cached File rather
        // than a decoded image.
        downloadTarget = Glide.with(context).asFile().load((HD) ? gifData.getGifUrl() : gifData.getTinyGif()).into(new SimpleTarget<File>() {
            @Override
            public void onResourceReady(@NonNull File resource, @Nullable Transition<? super File> transition) {
                // The cached file is copied to workingDir under tempGifName, and that copy becomes
                // gifFile for the action buttons.
                gifFile = copy(resource, new File(workingDir, tempGifName));
                // When the copy fails, gifFile stays null and the spinner keeps showing; the view
                // then decodes Glide's cached file, not the copy.
                if (gifFile != null)
                    Glide.with(context)
                            .asGif()
                            .load(resource)
                            .placeholder(circularProgressDrawable)
                            .into(gifView);

            }
        });
    }

    /**
     * Streams source into destination through a 1 KiB buffer, truncating any existing destination
     * first. It returns destination on success, or shows an error toast and returns null on any
     * IOException, which downloadGif reads as a failed download. Both streams close through
     * try-with-resources, even on failure.
     */
    public File copy(File source, File destination) {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
            byte[] buf = new byte[1024]; // choose your buffer size if you need other than 1k
            int i = 0;
            // read returns -1 at end of stream, which ends the loop.
            while ((i = in.read(buf)) > 0) {
                out.write(buf, 0, i);
            }
        } catch (IOException ex) {
            FancyToast.makeText(context, context.getResources().getString(R.string.msg_somthing_wrong),
                    Toast.LENGTH_SHORT, FancyToast.ERROR, false).show();
            return null;
        }
        return destination;
    }

    /**
     * Does nothing further when the permission check returns false. On success the file lands in
     * an EasyGIF folder and one toast reports whether the copy worked.
     */
    public void saveFile() {
        if (gifFile != null) {
            if (PermissionUtil.checkNRaisePermission(((GifSearch) context), MY_PERMISSIONS_REQUEST_STORAGE)) {
                File extStore;
                // API 30 and later use the public Pictures directory; older versions use the root
                // of external storage, falling back to the data directory if that is null.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    extStore = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                else {
                    extStore = Environment.getExternalStorageDirectory();
                    if (extStore == null)
                        extStore = Environment.getDataDirectory();
                }
                File gallery = new File(extStore, "EasyGIF");
                // The result of mkdirs is not checked; a folder that cannot be created surfaces
                // later as FileNotFoundException when the output stream opens.
                if (!gallery.exists()) {
                    gallery.mkdirs();
                }
                FileChannel in = null;
                FileChannel out = null;
                boolean isSaved = false;
                // The millisecond timestamp keeps names distinct across saves, for example "easy
                // gif1000.gif" for a time of 1000 ms.
                String name = "easy gif" + System.currentTimeMillis();

                File destination = new File(gallery + "/" + name + ".gif");
                try {
                    in = new FileInputStream(workingDir.getAbsoluteFile() + "/" + tempGifName).getChannel();
                    out = new FileOutputStream(destination).getChannel();
                    in.transferTo(0, in.size(), out);
                    // Closing here and again in finally is harmless, because closing an already
                    // closed FileChannel has no effect.
                    if (in != null) in.close();
                    if (out != null) out.close();
                    // The media scanner indexes the new file so gallery apps can list it; the
                    // callback only logs the path and URI.
                    MediaScannerConnection.scanFile(context, new String[]{destination.getPath()}, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                public void onScanCompleted(String path, Uri uri) {
                                    Log.i("ExternalStorage", "Scanned " + path + ":");
                                    Log.i("ExternalStorage", "-> uri=" + uri);
                                }
                            });
                    isSaved = true;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    FancyToast.makeText(context, context.getResources().getString(R.string.msg_somthing_bad_try_again),
                            Toast.LENGTH_SHORT, FancyToast.ERROR, false).show();
                } catch (IOException e) {
                    e.printStackTrace();
                    FancyToast.makeText(context, context.getResources().getString(R.string.msg_somthing_bad_try_again),
                            Toast.LENGTH_SHORT, FancyToast.ERROR, false).show();
                } finally {
                    // A failed open or transfer leaves the channels open otherwise.
                    try {
                        if (in != null) in.close();
                        if (out != null) out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // isSaved is set only after the copy and the scan request complete without
                // exceptions.
                if (isSaved) {
                    FancyToast.makeText(context, context.getResources().getString(R.string.msg_gif_saved),
                            Toast.LENGTH_LONG, FancyToast.SUCCESS, false).show();
                } else
                    FancyToast.makeText(context, context.getResources().getString(R.string.msg_gif_error_save),
                            Toast.LENGTH_LONG, FancyToast.ERROR, false).show();
            }
        } else {
            // Reached only when gifFile is null, which the download button already screens out
            // before calling.
            FancyToast.makeText(context, context.getResources().getString(R.string.msg_gif_error_save_file_currupt),
                    Toast.LENGTH_SHORT, FancyToast.ERROR, false).show();
        }
    }
}
