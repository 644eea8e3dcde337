/*
 * Static helpers for the template workspace: frames are stored as PNG-encoded bitmaps in files
 * named <number>.easy inside a working directory, with temp.easy for a scratch image and
 * history.easy or <frameNo>.easy for text. The bitmap writers create the directory and a .nomedia
 * marker so the Android media scanner skips it, and every writer wraps IO failures in
 * ProcessException, while getHistory and the plain bitmap readers return null instead. The other
 * helpers scale bitmaps to a 1200 pixel long side, stamp a text watermark, or render a string into
 * a bitmap.
 */
package gif.org.gifmaker.template.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import gif.org.gifmaker.exception.ProcessException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Utility class for Easy Gif
 *
 */
public class Utils {
    /**
     * Overwrites <num>.easy with PNG data; PNG is lossless, so the quality value of 100 has no
     * effect.
     */
    public static void writeBitmap(int num, Bitmap bitmap, File workingDir) throws ProcessException {
        File nomedia = new File(workingDir, ".nomedia");
        if (!workingDir.exists()) {
            workingDir.mkdirs();
        }
        File outFile = new File(workingDir + "/" + num + ".easy");
        try {
            // createNewFile leaves an existing .nomedia in place.
            nomedia.createNewFile();
            FileOutputStream out = new FileOutputStream(outFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (FileNotFoundException e) {
            throw new ProcessException("Problem accessing file.");
        } catch (IOException e) {
            throw new ProcessException("Problem accessing file.");
        }
    }

    /**
     * Writes to temp.easy every time, so each call replaces the previous scratch image.
     */
    public static void writeTempBitmap(Bitmap bitmap, File workingDir) throws ProcessException {
        File nomedia = new File(workingDir, ".nomedia");
        if (!workingDir.exists()) {
            workingDir.mkdirs();
        }
        File outFile = new File(workingDir + "/temp.easy");
        try {
            nomedia.createNewFile();
            FileOutputStream out = new FileOutputStream(outFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (FileNotFoundException e) {
            throw new ProcessException("Problem accessing file.");
        } catch (IOException e) {
            throw new ProcessException("Problem accessing file.");
        }
    }

    public static Bitmap getTempBitmap(File workingDir) {
        File outFile = new File(workingDir + "/temp.easy");
        BitmapFactory.Options options = new BitmapFactory.Options();
        return BitmapFactory.decodeFile(outFile.getAbsolutePath(), options);
    }

    /**
     * Returns null when the file is missing or can't be decoded.
     */
    public static Bitmap getBitmap(int id, File workingDir) {
        File outFile = new File(workingDir + "/" + id + ".easy");
        BitmapFactory.Options options = new BitmapFactory.Options();
        return BitmapFactory.decodeFile(outFile.getAbsolutePath(), options);
    }

    public static Bitmap getBitmap(int id, File workingDir, boolean watermark) {

        File outFile = new File(workingDir + "/" + id + ".easy");
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap orig = BitmapFactory.decodeFile(outFile.getAbsolutePath(), options);
        // Copies the image into a new ARGB_4444 bitmap and recycles the decoded one, so only the
        // returned bitmap may be used.
        if (watermark) {
            int w = orig.getWidth();
            int h = orig.getHeight();

            Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(orig, new Matrix(), null);
            orig.recycle();
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(12);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            // Text starts 120 px left of the right edge with its baseline 5 px above the bottom,
            // at Paint's default text size.
            canvas.drawText("made with Easy GIF", w - 120, h - 5, paint);

            return result;
        } else
            return orig;
    }

    /**
     * Replaces any previous history.easy with the whole string.
     */
    public static void saveHistory(String hist, File workingDir) throws ProcessException {
        File histFile = new File(workingDir + "/history.easy");
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(histFile))) {
            bw.write(hist);
        } catch (FileNotFoundException e) {
            throw new ProcessException("Problem accessing file.");
        } catch (IOException e) {
            throw new ProcessException("Problem accessing file.");
        }
    }

    /**
     * Writes to <frameNo>.easy, which follows the same naming as the frame bitmaps written into a
     * directory.
     */
    public static void saveHistory(String hist, File workingDir, String frameNo) throws ProcessException {
        File histFile = new File(workingDir + "/" + frameNo + ".easy");
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(histFile))) {
            bw.write(hist);
        } catch (FileNotFoundException e) {
            throw new ProcessException("Problem accessing file.");
        } catch (IOException e) {
            throw new ProcessException("Problem accessing file.");
        }
    }

    public static String getHistory(File workingDir) {
        StringBuilder text = new StringBuilder();
        File histFile = new File(workingDir + "/history.easy");
        try (BufferedReader br = new BufferedReader(new FileReader(histFile))) {
            String line;
            // readLine strips line breaks and none are added back, so multi-line text comes back
            // joined into one line.
            while ((line = br.readLine()) != null) {
                text.append(line);
            }
        } catch (IOException e) {
            // A missing file also ends up here, because FileNotFoundException is an IOException.
            return null;
        }
        return text.toString();
    }

    public static String getHistory(File workingDir, String frameNo) {
        StringBuilder text = new StringBuilder();
        File outFile = new File(workingDir + "/" + frameNo + ".easy");
        try (BufferedReader br = new BufferedReader(new FileReader(outFile))) {
            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
            }
        } catch (IOException e) {
            return null;
        }
        return text.toString();
    }

    /**
     * Input 2400x1800 gives j = 2.0 and an output of 1200x900; smaller images are enlarged too, so
     * 600x300 gives j = 0.5 and 1200x600, and a square becomes 1200x1200.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap) {

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int max = 1200;
        double j;
        if (width > height) {
            j = (double) width / max;

            height = (int) (height / j);
            width = max;
        } else if (height > width) {
            j = (double) height / max;
            width = (int) (width / j);
            height = max;
        } else {
            width = max;
            height = max;
        }

        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static Bitmap textAsBitmap(String text, float textSize, int textColor) {
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.LEFT);
        float baseline = -paint.ascent(); // ascent() is negative
        int width = (int) (paint.measureText(text) + 0.5f); // round
        // Height covers ascent plus descent, and drawing at the baseline puts the top of the
        // ascent at y = 0.
        int height = (int) (baseline + paint.descent() + 0.5f);
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawText(text, 0, baseline, paint);
        return image;
    }

    public static void showLoadingDialog(Context context, String msg) {

    }
}
