package adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valsaro.tmojis.R;
import com.valsaro.tmojis.helpers.ImageTypes;

import java.util.List;

/**
 * The apps that receive shared images, each shown by its icon and name; each cell's tag is the
 * app's package name.
 */
public class AppIconAdapter extends RecyclerView.Adapter<AppIconAdapter.AppHolder> {

    static class AppHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;

        AppHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.app_icon);
            name = (TextView) itemView.findViewById(R.id.app_name);
        }
    }

    private final Context context;
    private final View.OnClickListener clickListener;
    private final List<ResolveInfo> apps;

    public AppIconAdapter(Context context, View.OnClickListener clickListener) {
        this.context = context;
        this.clickListener = clickListener;
        // The list is fetched only here, so apps installed or removed later appear only in a newly
        // built adapter.
        this.apps = ImageTypes.getResolveInfos(context);
    }

    @NonNull
    @Override
    public AppHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_app_icon, parent, false);
        // The listener is set once per created view, not per bind; that works because
        // onBindViewHolder resets the tag on each reuse.
        view.setOnClickListener(clickListener);
        return new AppHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AppHolder holder, int position) {
        ResolveInfo app = apps.get(position);
        PackageManager pm = context.getPackageManager();
        holder.itemView.setTag(app.activityInfo.packageName);
        holder.icon.setImageDrawable(app.loadIcon(pm));
        holder.name.setText(app.loadLabel(pm));
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }
}
