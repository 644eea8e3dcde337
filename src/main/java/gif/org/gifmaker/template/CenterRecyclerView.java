/*
 * A RecyclerView subclass that, as shown, only passes its context to the base class.
 */
package gif.org.gifmaker.template;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

public class CenterRecyclerView extends RecyclerView{

    public CenterRecyclerView(Context context) {
        super(context);
    }
}
