/*
 * Searches the GIF service for a term on a background task, turns each result into a
 * TenorFilteredData and shows the results as a grid of small animated previews. A single GifDialog
 * is built once with a working folder and is shown again for each tapped cell, with that cell's
 * adapter item. A failed search leaves the grid as it was and shows an error toast.
 */
package gif.org.gifmaker.gifsearch;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.shashank.sony.fancytoastlib.FancyToast;

import gif.org.gifmaker.R;
import gif.org.gifmaker.dto.tenor.TenorFilteredData;
import gif.org.gifmaker.faceswap.Tenor.Medium;
import gif.org.gifmaker.faceswap.Tenor.Result;
import gif.org.gifmaker.faceswap.Tenor.TenorResponse;
import gif.org.gifmaker.gifsearch.dialog.GifDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Launcher: searches the GIF service for a term and opens GifDialog on a tapped result.
 */
public class GifSearch extends AppCompatActivity {
    /**
     * Holds the cells' data; SearchTask replaces its whole content after each successful search,
     * and the click listener hands its items to the dialog.
     */
    private ArrayAdapter<TenorFilteredData> results;
    private GifDialog gifDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gif_search);
        // The dialog's working folder is in app-private storage; mkdirs does nothing when the
        // folder already exists, and its result is not checked.
        File workingDir = new File(getFilesDir(), "EasyGifTemp");
        workingDir.mkdirs();
        // Created once and reused: each tap calls show on this same dialog with the new item.
        gifDialog = new GifDialog(this, workingDir);
        results = new ArrayAdapter<TenorFilteredData>(this, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Cells are plain ImageViews; a recycled convertView is reused as is and only gets
                // a new GIF load.
                ImageView view = (convertView == null) ? new ImageView(getContext()) : (ImageView) convertView;
                // a reused cell keeps the grid's own LayoutParams, which tell the grid to attach it to the window
                if (convertView == null) view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
                Glide.with(getContext()).asGif().load(getItem(position).getTinyGif()).into(view);
                return view;
            }
        };
        GridView grid = findViewById(R.id.results);
        grid.setAdapter(results);
        // The dialog gets the very object the adapter holds, so later changes to that item are
        // seen by the dialog.
        grid.setOnItemClickListener((parent, view, position, id) -> gifDialog.show(results.getItem(position)));
        EditText term = findViewById(R.id.search_term);
        term.setOnEditorActionListener((v, actionId, event) -> {
            // Every editor action starts a fresh SearchTask with the current text, because
            // actionId is not checked; returning true consumes the action.
            new SearchTask().execute(v.getText().toString());
            return true;
        });
    }

    /**
     * Flattens one result into what the grid and dialog use, taking only the first media entry.
     * Dims are read as [width, height], so a full GIF with dims [240, 180] gets the dimensions
     * "240x180". Duration is copied only when an mp4 entry and its duration are both present;
     * otherwise the default 0 stays.
     */
    static TenorFilteredData filter(Result result) {
        Medium medium = result.getMedia().get(0);
        TenorFilteredData data = new TenorFilteredData();
        data.setShareUrl(result.getItemurl());
        data.setTinyGif(medium.getTinygif().getUrl());
        data.setTinyGifWidth(medium.getTinygif().getDims().get(0));
        data.setTinyGifHeight(medium.getTinygif().getDims().get(1));
        data.setTinyGifSize(medium.getTinygif().getSize());
        data.setGifUrl(medium.getGif().getUrl());
        data.setGifSize(medium.getGif().getSize());
        data.setDimensions(medium.getGif().getDims().get(0) + "x" + medium.getGif().getDims().get(1));
        if (medium.getMp4() != null && medium.getMp4().getDuration() != null)
            data.setDuration(medium.getMp4().getDuration());
        return data;
    }

    /**
     * The service's base address is read on each search so that it can be pointed elsewhere.
     */
    class SearchTask extends AsyncTask<String, Void, List<TenorFilteredData>> {
        @Override
        protected List<TenorFilteredData> doInBackground(String... terms) {
            // Read on the worker thread at the start of every search; the default address is used
            // only when the property is unset.
            String base = System.getProperty("gifmaker.tenor.url", "https://api.tenor.com/v1");
            // Uri.encode percent-encodes the term, so "funny cat" is sent as funny%20cat; the
            // service is asked for at most 20 results.
            Request request = new Request.Builder().url(base + "/search?q=" + Uri.encode(terms[0]) + "&limit=20").get().build();
            // try-with-resources closes the response, and with it the body, on every path,
            // including a parse failure.
            try (Response response = new OkHttpClient().newCall(request).execute()) {
                TenorResponse tenor = new Gson().fromJson(response.body().string(), TenorResponse.class);
                List<TenorFilteredData> found = new ArrayList<>();
                // A reply without a results key leaves getResults null, so this loop throws and
                // the catch below reports it like a network failure.
                for (Result result : tenor.getResults()) found.add(filter(result));
                return found;
            } catch (Exception e) {
                // Failure is signalled by null rather than an empty list, so an empty result set
                // still clears the grid while an error leaves it untouched.
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<TenorFilteredData> found) {
            if (found == null) {
                FancyToast.makeText(GifSearch.this, getString(R.string.msg_somthing_wrong), FancyToast.LENGTH_SHORT, FancyToast.ERROR, false).show();
                return;
            }
            // clear and addAll each notify the grid, as ArrayAdapter's notifyOnChange is on by
            // default; old results go even when found is empty.
            results.clear();
            results.addAll(found);
        }
    }
}
