/*
 * Shows sticker files as square ImageView cells, one per path in the list the caller passes in and
 * the adapter keeps. onCreateViewHolder sizes each cell from the parent's height and the row
 * count, and attaches the caller's click and long-click listeners. onBindViewHolder sets the path
 * as the tag and picks the loader by extension. The listeners find the sticker by reading the tag
 * of the view they receive.
 */
package adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valsaro.tmojis.R;
import com.valsaro.tmojis.helpers.FileUtils;

import java.util.List;

import pl.droidsonroids.gif.AnimationDrawable;

/**
 * Sticker grid cells: each cell's tag is its sticker's path. Still images load through Universal
 * Image Loader, GIFs animate through AnimationDrawable.
 */
public class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerHolder> {

    static class StickerHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;

        StickerHolder(ImageView imageView) {
            super(imageView);
            this.imageView = imageView;
        }
    }

    private final Context context;
    private final int rows;
    private final List<String> paths;
    private final View.OnClickListener clickListener;
    private final View.OnLongClickListener longClickListener;

    public StickerAdapter(Context context, int rows, List<String> paths,
                          View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
        this.context = context;
        this.rows = rows;
        this.paths = paths;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
    }

    /**
     * Cell side: a parent height of 300 px with rows 2 gives 150 px squares; before layout the
     * parent's height is 0, so the sticker_item_size dimension is used instead.
     */
    @NonNull
    @Override
    public StickerHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // square cells filling the rows of the horizontal grid
        int size = parent.getHeight() > 0 ? parent.getHeight() / rows
                : context.getResources().getDimensionPixelSize(R.dimen.sticker_item_size);
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(clickListener);
        imageView.setOnLongClickListener(longClickListener);
        return new StickerHolder(imageView);
    }

    @Override
    public void onBindViewHolder(@NonNull StickerHolder holder, int position) {
        String path = paths.get(position);
        holder.imageView.setTag(path);
        // A recycled view may still have a pending Universal Image Loader task for its previous
        // path; cancelling it keeps that old image from landing over the new one, including over a
        // GIF drawable set below.
        ImageLoader.getInstance().cancelDisplayTask(holder.imageView);
        // The compare ignores case, so "A.GIF" animates; a name with no dot yields "" and goes to
        // the image loader.
        if (FileUtils.getFileExtension(path).equalsIgnoreCase("gif")) {
            AnimationDrawable drawable = new AnimationDrawable(path);
            holder.imageView.setImageDrawable(drawable);
            drawable.start();
        } else {
            ImageLoader.getInstance().displayImage("file://" + path, holder.imageView);
        }
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }
}
