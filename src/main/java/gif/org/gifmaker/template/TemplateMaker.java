/*
 * Runs a screen that turns an animated GIF from a URL into a face template. A background task
 * loads the GIF with Glide, reaches its decoder by reflection and writes up to 200 frames as
 * bitmaps into rawDir, then a horizontal frame strip is built over the resulting dtos list. For
 * each frame the user positions a sticker, and apply converts that on-screen placement into image
 * pixels, bakes the face into the frame under appliedDir and records the placement in obj keyed by
 * frame index. saveTemplate stores obj locally and, when publishing, posts it with tenorId to the
 * template server, while a check at start shows the server's answer for tenorId. Background work
 * hands results back through runOnUiThread, and hAdapt and dtos stay null until frame splitting
 * finishes.
 */
package gif.org.gifmaker.template;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.shashank.sony.fancytoastlib.FancyToast;

import gif.org.gifmaker.R;
import gif.org.gifmaker.dialog.EasyGifLoadDialog;
import gif.org.gifmaker.exception.ProcessException;
import gif.org.gifmaker.task.GifBackgroundTask;
import gif.org.gifmaker.template.custom.GifEditorDto;
import gif.org.gifmaker.template.custom.GifTemplateRecyclerAdapter;
import gif.org.gifmaker.template.custom.Utils;
import gif.org.gifmaker.template.db.TemplateDbHandler;
import gif.org.gifmaker.template.dialog.TemplatePreview;
import gif.org.gifmaker.template.sticker.DrawableSticker;
import gif.org.gifmaker.template.sticker.Sticker;
import gif.org.gifmaker.template.sticker.StickerView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class TemplateMaker extends AppCompatActivity  {
    private TextView details,back,frame_no;
    private Button applyButton;
    private RecyclerView framesView;
    private GifTemplateRecyclerAdapter hAdapt;
    private Bitmap  noImg;
    private GifBackgroundTask mTask;
    private EasyGifLoadDialog loadDialog;
    private ImageView activeView;
    private Sticker drawableSticker;
    /**
     * workingDir holds raw (frames as extracted) and applied (frames with the face baked in);
     * onCreate creates all three if absent.
     */
    private File workingDir,appliedDir,rawDir;
    private StickerView stickerView;
    private Context context;
    /**
     * Pixel size of the last extracted frame after any downscaling; handed to the preview dialog.
     */
    private int width,height;
    private String tenorId;
    /**
     * One entry per extracted frame, holding its index as id (also the name it is written under)
     * and its delay; assigned only when splitting finishes.
     */
    List<GifEditorDto> dtos;
    /**
     * Placements keyed by frame index as a string, each a five-float array; this JSON is what gets
     * saved and uploaded.
     */
    JsonObject obj  =new JsonObject();
    TemplateDbHandler dbhandler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template_maker);
        Intent intent = getIntent();
        context=this;
        applyButton= findViewById(R.id.apply_button);
        workingDir=new File(getFilesDir(),"EasyTemplateTemp");
        if(!workingDir.exists()) workingDir.mkdirs();
        rawDir=new File(workingDir,"raw");
        if(!rawDir.exists()) rawDir.mkdirs();
        appliedDir=new File(workingDir,"applied");
        if(!appliedDir.exists()) appliedDir.mkdirs();
        String url=intent.getStringExtra("url");
        tenorId=intent.getStringExtra("tenorId");
        frame_no=findViewById(R.id.frame_no);
        activeView=findViewById(R.id.active_image);
        noImg= BitmapFactory.decodeResource(getResources(),R.drawable.noimg);
        framesView = findViewById(R.id.frames);
        // Starts loading and splitting in the background; the dialog shown below reports progress
        // and is dismissed when splitting ends or fails.
        mTask=new GifBackgroundTask(() -> process(url));
        mTask.execute();
        details=findViewById(R.id.details);
        stickerView =  findViewById(R.id.sticker_view);
        drawableSticker=new DrawableSticker(ResourcesCompat.getDrawable(getResources(), R.drawable.face2, null));
        stickerView.addSticker(drawableSticker);
        // Asks the template server about tenorId; the reply lands in the details view through
        // setStatus.
        new CheckTask().execute();
        // startLoader must run before show, because it is what creates loadDialog.
        startLoader();
        loadDialog.show();
        // dtos may not be set yet at this point; post passes the current list each time the
        // preview is shown.
        previewDialog=new TemplatePreview(this,workingDir,dtos);
        dbhandler=new TemplateDbHandler(context);
        System.out.println("ids"+Arrays.toString(dbhandler.getIds(10,0)));
    }

    /**
     * Stores tenorId, the placements JSON and the publish flag locally; publishing also uploads
     * the same JSON in the background, and the toast appears at once, before any upload finishes.
     */
    public void saveTemplate(boolean publish)
    {
       dbhandler.addTemplate(tenorId,obj.toString(),publish);
       if(publish) new UploadTask().execute();
       makeToast("Template saved and available in my templates");
    }
    /**
     * Hiding the sticker on an applied frame leaves only the baked face visible, and the label
     * flip lets the same button undo the apply.
     */
    public void manageSticker(Boolean applied)
    {
        if(applied){
            stickerView.hideSticker();
            applyButton.setText("cancel");
        }
        else{
            stickerView.showSticker();
            applyButton.setText("apply");
        }
    }

    /**
     * Builds the loading dialog; its back button cancels the extraction task and closes the
     * screen.
     */
    private void startLoader() {
        View gifload=getLayoutInflater().inflate(R.layout.easy_loadgif_dialog,null);
        loadDialog=new EasyGifLoadDialog(this,gifload);
        back=gifload.findViewById(R.id.back_button);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTask.cancel(true);
                finish();
                loadDialog.dismiss();
            }
        });
    }
    /**
     * Called from the splitting thread, so the dialog text is changed on the UI thread.
     */
    public void progress(int percent)
    {
       runOnUiThread(()->loadDialog.setMessage(""+percent+"% extracted"));
    }
    /**
     * Toggles the shown frame: if it is already applied, its placement is dropped from obj, the
     * sticker reappears and the adapter unmarks it; otherwise the sticker's placement is mapped to
     * image pixels and baked in.
     */
    public void apply(View view){
        if(hAdapt.isApplied())
        {
            obj.remove(""+hAdapt.getActiveFrame());
            manageSticker(false);
            hAdapt.remove();
            return;
        }
        // The first two values are used as the sticker's position in StickerView coordinates;
        // width and height are its current on-screen size.
        float[] values=stickerView.getStickerPoints(drawableSticker);
        float angle=drawableSticker.getCurrentAngle();
        float height=drawableSticker.getCurrentHeight();
        float width=drawableSticker.getCurrentWidth();
        int parentWidth=stickerView.getWidth();
        int parentHeight=stickerView.getHeight();
        float x=values[0];
        float y=values[1];
        // Starts as the view's size and is narrowed below to the size the image is actually drawn
        // at.
        float actualHeight=activeView.getMeasuredHeight();
        float actualWidth=activeView.getMeasuredWidth();
        float imgHeight=activeView.getDrawable().getIntrinsicHeight();
        float imgWidth=activeView.getDrawable().getIntrinsicWidth();
        // size of the image as actually displayed inside the view
        if(actualHeight/imgHeight<=actualWidth/imgWidth)
            actualWidth=imgWidth*actualHeight/imgHeight;
        else
            actualHeight=imgHeight*actualWidth/imgWidth;
        // Subtracts the centred image's margin, adds half the sticker size to move to its centre,
        // then scales to image pixels. Example: parent 1000 wide, image 500 wide drawn 1000 wide,
        // x=100, width 200 gives (100-0+100)*500/1000 = 100.
        x=((x-(parentWidth-actualWidth)/2f+width/2f))*imgWidth/actualWidth;
        // Example: parent 1000 high, image 500x250 drawn as 1000x500, y=300, height 100 gives
        // (300-250+50)*250/500 = 50.
        y=((y-(parentHeight-actualHeight)/2f+height/2f))*imgHeight/actualHeight;
        // The sticker size is scaled by the same factors, so width and height are in image pixels
        // too.
        height=height*imgHeight/actualHeight;
        width=width*imgWidth/actualWidth;
        Log.d("hello",x+";"+y+";"+height+";"+width);
        // Stored order is x, y, angle, width, height.
        float[] value={x,y,angle,width,height};
        // A face that could not be drawn leaves the frame unapplied and its placement unsaved.
        if(!drawFace(x,y,width,height,angle)) return;
        // Keyed by frame index as a string; Gson's add replaces any earlier entry under the same
        // key.
        obj.add(hAdapt.getActiveFrame()+"", new Gson().toJsonTree(value));
        // The adapter marks the frame applied and returns the position the strip should scroll to.
        int scrollpos=hAdapt.apply();
        framesView.getLayoutManager().scrollToPosition(scrollpos);
    }
    /**
     * Sends tenorId and the placements JSON as a hand-built multipart form; success, a failed
     * status or an exception each end in a toast.
     */
    class UploadTask extends AsyncTask<Void,Void,Void> {
        @Override
        protected Void doInBackground(Void... voids){
            try {
                OkHttpClient client = new OkHttpClient();
                MediaType mediaType = MediaType.parse("multipart/form-data; boundary=----WebKitFormBoundary7MA4YWxkTrZu0gW");
                // The body's boundary lines must match the boundary in the content-type header,
                // and the closing marker ends with two extra dashes.
                RequestBody body = RequestBody.create(mediaType, "------WebKitFormBoundary7MA4YWxkTrZu0gW\r\nContent-Disposition: form-data; name=\"tenorId\"\r\n\r\n"+tenorId+"\r\n------WebKitFormBoundary7MA4YWxkTrZu0gW\r\nContent-Disposition: form-data; name=\"config\"\r\n\r\n"+obj.toString()+"\r\n------WebKitFormBoundary7MA4YWxkTrZu0gW--");
                Request request = new Request.Builder()
                        .url(templatesUrl()+"/tenor/tenorUpload.php")
                        .post(body)
                        .addHeader("content-type", "multipart/form-data; boundary=----WebKitFormBoundary7MA4YWxkTrZu0gW")
                        .addHeader("cache-control", "no-cache")
                        .addHeader("postman-token", "ec352869-7391-8686-40e3-8e54227a6f94")
                        .build();

                Response response = client.newCall(request).execute();
                if (response.isSuccessful()) makeToast("Successful");
                else makeToast("failed to upload");
                response.close();
            }
            catch (Exception e){
                makeToast("failed to upload");

            }
            return null;

        }

    }

    // The template server's base address, a setting so that it can be pointed elsewhere.
    static String templatesUrl() {
        // Reads a JVM system property and falls back to the built-in address when it is unset.
        return System.getProperty("gifmaker.templates.url", "https://api.gif-templates.example");
    }

    /**
     * Opens the preview with the extracted frames and the last frame's size; before splitting ends
     * dtos is null and width and height are zero.
     */
    public void post(View view){
        previewDialog.show(dtos,width,height);
    }
    TemplatePreview previewDialog;
    /**
     * Safe to call from any thread, because the toast is posted to the UI thread.
     */
    void makeToast(String m) {
        runOnUiThread(() -> Toast.makeText(getApplicationContext(), m, Toast.LENGTH_SHORT).show());
    }

    /**
     * GETs the availability endpoint with tenorId URL-encoded; only a successful reply's body text
     * reaches setStatus.
     */
    class CheckTask extends AsyncTask<Void,Void,Void>{
        @Override
        protected Void doInBackground(Void... voids) {
            try{
                OkHttpClient client = new OkHttpClient();

                Request request = new Request.Builder()
                        .url(templatesUrl()+"/tenor/tenorIdAvailable.php?tenorId="+Uri.encode(tenorId))
                        .get()
                        .addHeader("cache-control", "no-cache")
                        .addHeader("postman-token", "331a36f3-65d4-df5d-915d-47636e8285d0")
                        .build();

                Response response = client.newCall(request).execute();
                if (response.isSuccessful()) setStatus(response.body().string());
                else makeToast("failed to check");
                response.close();
            }
            catch (Exception e){
                makeToast("failed to upload");
            }
            return null;
        }

    }
    public void back(View view) {
        finish();
    }

    /**
     * Text starting with "not" is coloured green; anything else, an empty reply included, is red.
     */
    void setStatus(String str){
        runOnUiThread(() -> {
            details.setText(str);
            if(str.startsWith("not")) details.setBackgroundColor(Color.GREEN);
            else details.setBackgroundColor(Color.RED);
        });
    }
    public void moveSticker(float x,float y,float ang)
    {

    }

    /**
     * Bakes the face into the shown frame: copies the bitmap, draws the rotated, scaled face
     * centred on (x, y), saves it under appliedDir and displays it; false when that fails.
     */
    boolean drawFace(float x,float y,float w,float h,float ang){
        try {
            Bitmap bmp = ((BitmapDrawable) activeView.getDrawable()).getBitmap();
            // A fresh ARGB_4444 bitmap of the same size receives the frame, so the face is drawn
            // onto a copy rather than the shown bitmap.
            Bitmap newbmp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_4444);
            Canvas cv = new Canvas(newbmp);
            cv.drawBitmap(bmp, new Matrix(), null);
            Bitmap face = BitmapFactory.decodeResource(context.getResources(), R.drawable.face2);
            // The (int) casts truncate, so a size under one pixel becomes zero, createScaledBitmap
            // throws, and the catch returns false.
            face=Bitmap.createScaledBitmap(face, (int)w, (int)h, false);
            Matrix matrix = new Matrix();
            matrix.reset();
            // Rotates about the face's own top-left corner, then moves that corner to (x-w/2,
            // y-h/2), which centres the unrotated face on (x, y).
            matrix.postRotate(ang);
            matrix.postTranslate(x-w/2f, y-h/2f);
            cv.drawBitmap(face,matrix,null);
            // Saved under the frame's id, which is where the strip and the preview read it.
            Utils.writeBitmap(dtos.get(hAdapt.getActiveFrame()).getId(), newbmp, appliedDir);
            activeView.setImageBitmap(newbmp);
            // The source bitmap is recycled only once the view shows the new one, so a failure
            // above leaves the frame on screen.
            bmp.recycle();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            makeToast("Error saving image",e);
            return false;
        }
    }

    /**
     * Shows str as a long toast and dismisses the loading dialog, so a failure during loading ends
     * the wait.
     */
    public void makeToast(String str, Exception e) {
        runOnUiThread(() -> {FancyToast.makeText(context, str, FancyToast.LENGTH_LONG).show();loadDialog.dismiss();});
    }


    /**
     * Runs inside mTask; an exception while starting the load is shown by toast and closes the
     * dialog.
     */
    void process(String url){
        try {
            loadGif(url,context,rawDir);
        } catch (Exception e) {
            makeToast("something ewent wrong", e);
        }
    }
    /**
     * Glide hands over the decoded GifDrawable, and its decoder then goes to splitFrames, which
     * does the decoding inside a GifBackgroundTask.
     */
    private void loadGif(String url, Context context,File file) {
        Glide.with(context)
                .asGif()
                .load(url)
                .skipMemoryCache(true)
                .into(new SimpleTarget<GifDrawable>() {
                          @Override
                          public void onResourceReady(GifDrawable resource, Transition<? super GifDrawable> transition) {
                              try {
                                  // reach the decoder held privately by Glide's frame loader
                                  Drawable.ConstantState gifState = resource.getConstantState();
                                  // Relies on the private field names frameLoader and gifDecoder;
                                  // if either is missing, getDeclaredField throws and the catch
                                  // shows an error.
                                  Field frameLoaderField = gifState.getClass().getDeclaredField("frameLoader");
                                  frameLoaderField.setAccessible(true);
                                  Object gifFrameLoader = frameLoaderField.get(gifState);
                                  Field gifDecoderField = gifFrameLoader.getClass().getDeclaredField("gifDecoder");
                                  gifDecoderField.setAccessible(true);
                                  StandardGifDecoder gifDecoder = (StandardGifDecoder) gifDecoderField.get(gifFrameLoader);
                                  splitFrames(gifDecoder,file);
                              } catch (Exception e) {
                                  makeToast("something ewent wrong",e);
                              }
                          }
                      }
                );
    }



    /**
     * Decodes up to 200 frames, writes each under its index into file and builds the matching
     * dtos, reporting progress after each frame.
     */
    void splitFrames(StandardGifDecoder decoder,File file) {
        GifBackgroundTask task = new GifBackgroundTask(() -> {
            try {
                List<GifEditorDto> gifEditorDtos=new LinkedList<>();
                // Glide has already read the first frame, so start again before it.
                decoder.resetFrameIndex();
                int frameCount = decoder.getFrameCount();
                if (frameCount == 0) {
                    throw new ProcessException("No frames to split.");
                }
                // Frames past the 200th are dropped.
                if (frameCount > 200) {
                    frameCount = 200;
                }
                for (int i = 0; i < frameCount; i++) {
                    GifEditorDto dto = new GifEditorDto();
                    // After the reset, the first advance selects frame 0, so every frame is read
                    // in order.
                    decoder.advance();
                    Bitmap bitmap = Bitmap.createBitmap(decoder.getNextFrame());
                    // Frames wider or taller than 1200 pixels go through Utils.scaleBitmap before
                    // being written.
                    if (bitmap.getWidth() > 1200 || bitmap.getHeight() > 1200) {
                        bitmap = Utils.scaleBitmap(bitmap);
                    }
                    // Overwritten on every frame, so the last frame's size is what remains.
                    width=bitmap.getWidth();
                    height=bitmap.getHeight();
                    Utils.writeBitmap(i, bitmap, file);
                    dto.setId(i);
                    // Read after getNextFrame, so this is the delay of the frame just decoded.
                    dto.setDelay(decoder.getNextDelay());
                    gifEditorDtos.add(dto);
                    // Computed before frame i is counted, so 10 frames report 0, 10, ... 90 and
                    // never 100.
                    progress(100*i/frameCount);
                }
                // dtos is set only after every frame is written, so the strip never receives a
                // partial list.
                dtos=gifEditorDtos;
                finalProcess();
                dismissDialog();
            } catch (Exception e) {
              makeToast("Something bad happened. Please try again",e);
            }
        });

        task.execute();
    }
    private void dismissDialog() {
        runOnUiThread(() -> loadDialog.dismiss());
    }

    /**
     * On the UI thread, builds the strip adapter over dtos, lays it out horizontally and refreshes
     * it from index 0.
     */
    void finalProcess(){
        runOnUiThread(() -> {
            if (dtos!= null) {
                 hAdapt= new GifTemplateRecyclerAdapter(dtos,  activeView, activeView, frame_no,dtos.size(),this,noImg);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL, false);
                framesView.setLayoutManager(linearLayoutManager);
                framesView.setAdapter(hAdapt);
                hAdapt.refresh(0);
                hAdapt.notifyDataSetChanged(); // Let the change reflect.
            } else {
               Toast.makeText(context, "Some error occured", Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * Streams f_url into workingDir/100.gif in 1 KB reads; it blocks on network I/O, and a failure
     * is logged rather than rethrown.
     */
    void download(String f_url) {
        try {
            URL url = new URL(f_url);
            URLConnection connection = url.openConnection();
            connection.connect();
            int lengthOfFile = connection.getContentLength();
            InputStream input = new BufferedInputStream(url.openStream(), 8192);
            OutputStream output = new FileOutputStream(new File(workingDir,100+".gif"));
            byte data[] = new byte[1024];
            int count=0;
            while ((count = input.read(data)) != -1) {
                Log.e("hello","downloading");
                output.write(data, 0, count);
            }
            output.flush();
            output.close();
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Error: ", e.getMessage());
        }

    }

}
