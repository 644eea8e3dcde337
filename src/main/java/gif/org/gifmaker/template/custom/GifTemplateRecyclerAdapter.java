/*
 * Drives the horizontal strip of frame thumbnails in the template editor and keeps a large
 * preview, an "n/total" counter and the hosting TemplateMaker in step with a single active frame.
 * Each GifEditorDto in the shared list names a file that getBitmap reads from a raw or an applied
 * subfolder. Clicking a thumbnail, nextFrame and removeFrame move activeFrame, redraw mainView and
 * call manageSticker on the context, which must therefore be a TemplateMaker. Thumbnails are
 * rebound through notifyItemChanged so the highlight follows activeFrame.
 */
package gif.org.gifmaker.template.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.shashank.sony.fancytoastlib.FancyToast;

import gif.org.gifmaker.R;
import gif.org.gifmaker.template.TemplateMaker;

import java.io.File;
import java.util.List;

public class GifTemplateRecyclerAdapter extends RecyclerView.Adapter<GifTemplateRecyclerAdapter.MyViewHolder> {
    public ImageView mainView;
    private TextView frameNo;
    private int activeFrame = 0;
    private int frames;
    private Bitmap noImg;
    /**
     * Longest thumbnail side in pixels; onBindViewHolder scales the other side to keep the aspect
     * ratio.
     */
    final int maxSize = 100;
    Context context;
    /**
     * Scratch values overwritten on each bind; they only carry the size computed for the thumbnail
     * being bound.
     */
    int outWidth;
    int outHeight;
    public ImageView transView;

    /**
     * The caller's list is used directly: removeFrame deletes from it and apply or remove set
     * flags on its elements, so the caller sees those changes.
     */
    private List<GifEditorDto> horizontalList;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public TextView txtView;
        public ImageView applied;

        public MyViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.gif_ed_rec);
            txtView = view.findViewById(R.id.rec_frame_no);
            applied = view.findViewById(R.id.applied);
        }

        /**
         * The 1px padding lets the white item background show as a border around the active
         * thumbnail.
         */
        public void setActive(Boolean active) {
            if (active) {
                imageView.setPadding(1, 1, 1, 1);
                itemView.setBackgroundColor(Color.WHITE);
            } else {
                imageView.setPadding(0, 0, 0, 0);
                itemView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }


    public GifTemplateRecyclerAdapter(List<GifEditorDto> horizontalList, ImageView mainView, ImageView transView, TextView frameNo, int frames, Context context, Bitmap noImg) {
        this.horizontalList = horizontalList;
        this.mainView = mainView;
        this.frameNo = frameNo;
        this.frames = frames;
        this.noImg = noImg;
        this.transView = transView;
        this.context = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.gif_template_recycler, parent, false);

        return new MyViewHolder(itemView);

    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // Reads the frame from disk on every bind, using the applied file when flagged.
        Bitmap bitmap = Bitmap.createBitmap(getBitmap(horizontalList.get(position).getId(), horizontalList.get(position).isApplied()));
        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // A 400x200 frame gives 100x50; a 300x300 frame takes the else branch and gives
            // 100x100.
            if (width > height) {
                outWidth = maxSize;
                outHeight = height * maxSize / width;
            } else {
                outHeight = maxSize;
                outWidth = width * maxSize / height;
            }
            holder.imageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, outWidth, outHeight, true));
            holder.txtView.setText("" + (position + 1));
            if (position == activeFrame) holder.setActive(true);
            else holder.setActive(false);
            if (horizontalList.get(position).isApplied()) holder.applied.setVisibility(View.VISIBLE);
            else holder.applied.setVisibility(View.GONE);
            // position is fixed at bind time; removeFrame calls notifyDataSetChanged so rebinding
            // installs listeners with the new positions.
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mainView.setImageBitmap(getBitmap(horizontalList.get(position).getId(), horizontalList.get(position).isApplied()));
                    ((TemplateMaker) context).manageSticker(horizontalList.get(position).isApplied());
                    frameNo.setText((position + 1) + "/" + horizontalList.size());
                    // Notifying the old index before reassigning clears its highlight; the second
                    // call paints the new one.
                    notifyItemChanged(activeFrame);
                    activeFrame = position;
                    notifyItemChanged(activeFrame);

                }
            });

        }
    }

    public int getActiveFrame(){
        return activeFrame;
    }

    /**
     * Marks the active frame applied, then moves on; the second notify targets the new activeFrame
     * that nextFrame sets.
     */
    public int apply(){
        horizontalList.get(activeFrame).setApplied(true);
        notifyItemChanged(activeFrame);
        nextFrame(activeFrame);
        notifyItemChanged(activeFrame);
        // On the last frame nextFrame does not move, so the same index comes back and a success
        // toast is shown.
        return activeFrame;
    }

    /**
     * Unmarks the active frame and shows its raw image; activeFrame stays put and manageSticker is
     * not called here.
     */
    public int remove(){
        horizontalList.get(activeFrame).setApplied(false);
        mainView.setImageBitmap(getBitmap(horizontalList.get(activeFrame).getId(), false));
        notifyItemChanged(activeFrame);
        return activeFrame;
    }

    public Boolean isApplied(){
        return horizontalList.get(activeFrame).isApplied();
    }

    @Override
    public int getItemCount() {
        return horizontalList.size();
    }

    /**
     * Redisplays frame pos in mainView and tells the host whether it is applied, without touching
     * activeFrame, the counter or the thumbnails.
     */
    public void refresh(int pos){
        mainView.setImageBitmap(getBitmap(horizontalList.get(pos).getId(), horizontalList.get(pos).isApplied()));
        ((TemplateMaker)context).manageSticker(horizontalList.get(pos).isApplied());
    }

    /**
     * Advances only while pos + 1 is in range, and makes pos + 1 the active frame.
     */
    public void nextFrame(int pos){
        if (pos + 1 < horizontalList.size()) {
            mainView.setImageBitmap(getBitmap(horizontalList.get(pos + 1).getId(), horizontalList.get(pos + 1).isApplied()));
            ((TemplateMaker)context).manageSticker(horizontalList.get(pos + 1).isApplied());
            frameNo.setText((pos + 2) + "/" + horizontalList.size());
            activeFrame = pos + 1;
        }
        else
        {
            FancyToast.makeText(context,"Done applying please post",Toast.LENGTH_SHORT,FancyToast.SUCCESS,false).show();
        }
    }

    /**
     * Passing count - 2 makes nextFrame activate index count - 1; with 5 frames the counter reads
     * 5/5.
     */
    public void goToLast(){
            nextFrame(getItemCount() - 2);


    }

    /**
     * Refuses to delete when only one frame remains. The shown frame becomes the active one.
     */
    public String removeFrame(int pos) {
        String toDisplay = "";
        if (horizontalList.size() >= 2) {
            horizontalList.remove(pos);
            notifyDataSetChanged();
            // With 3 frames and pos 2, two remain, so index 1 becomes active and the counter reads
            // 2/2; with pos 0, index 0 stays active and reads 1/2.
            if (horizontalList.size() >= (pos + 1)) {
                activeFrame = pos;
                frameNo.setText((pos + 1) + "/" + getItemCount());

            } else {
                activeFrame = getItemCount() - 1;
                frameNo.setText(getItemCount() + "/" + getItemCount());

            }
            refresh(activeFrame);

            toDisplay = "Deleted frame " + (pos + 1);
        } else {
            toDisplay = "Cannot delete frame";

        }
        return toDisplay;

    }

    /**
     * Reads <id>.easy from EasyTemplateTemp/applied or EasyTemplateTemp/raw under the app's files
     * dir; when decoding yields null it returns a fresh copy of noImg, so callers get a bitmap
     * even for a missing or unreadable file.
     */
    public Bitmap getBitmap(int id,boolean applied){
        File parent=new File(context.getFilesDir(),"EasyTemplateTemp");
        File rawDir = new File(parent, "raw");
        File appliedDir = new File(parent, "applied");
        File outFile;
        if(applied){
            outFile=new File(appliedDir+"/"+id+".easy");
        }
        else{
            outFile=new File(rawDir+"/"+id+".easy");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bmp = BitmapFactory.decodeFile(outFile.getAbsolutePath(), options);
        if(bmp==null) return Bitmap.createBitmap(noImg);
        return bmp;
    }

}
