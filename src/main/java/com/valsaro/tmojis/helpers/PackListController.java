/*
 * Fills the packs_layout row of the keyboard view with one TextView tab per pack, labelled with
 * its grouping ID, and tracks the selected index. refresh() rebuilds every tab and then calls the
 * ready listener. A tap recolours all tabs and passes the tapped index to the selection listener.
 * Indexes are positions in the list last given to refresh, so listeners must map them back through
 * that same list. Listeners set after refresh or a tap miss those earlier events.
 */
package com.valsaro.tmojis.helpers;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.valsaro.tmojis.R;
import com.valsaro.tmojis.core.managers.ImagePacksManager;
import com.valsaro.tmojis.model.ImagePack;

import java.util.List;

/**
 * The row of pack tabs inside the keyboard view: one tab a pack, the selected one highlighted.
 */
public class PackListController {

    public interface OnPackSelectedListener {
        void onPackSelected(int index);
    }

    public interface OnPacksReadyListener {
        void onPacksReady();
    }

    private final Context context;
    private final LinearLayout row;
    /**
     * Starts from the constructor value and is never clamped; if it is past the last pack, no tab
     * is highlighted.
     */
    private int selectedIndex;
    private OnPackSelectedListener packSelectedListener;
    private OnPacksReadyListener packsReadyListener;

    public PackListController(Context context, View keyboardView, int selectedIndex) {
        this.context = context;
        this.row = (LinearLayout) keyboardView.findViewById(R.id.packs_layout);
        this.selectedIndex = selectedIndex;
    }

    public void setOnPackSelectedListener(OnPackSelectedListener listener) {
        this.packSelectedListener = listener;
    }

    public void setOnPacksReadyListener(OnPacksReadyListener listener) {
        this.packsReadyListener = listener;
    }

    /**
     * Rebuilds the tabs from the given packs, or from the manager's when none are given, and
     * reports that they are ready.
     */
    public void refresh(List<ImagePack> packs, ImagePacksManager packsManager) {
        // Only null falls back to the manager; an empty list given here builds an empty row.
        List<ImagePack> list = packs != null ? packs : packsManager.getPacks();
        // Old tabs are removed first, so repeated refreshes do not stack duplicate tabs.
        row.removeAllViews();
        for (int i = 0; i < list.size(); i++) {
            row.addView(createTab(list.get(i), i));
        }
        if (packsReadyListener != null) {
            packsReadyListener.onPacksReady();
        }
    }

    private View createTab(ImagePack pack, final int index) {
        TextView tab = new TextView(context);
        tab.setText(pack.getGroupingID());
        tab.setGravity(Gravity.CENTER);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.pack_tab_padding);
        tab.setPadding(padding, 0, padding, 0);
        tab.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The highlight follows selectedIndex at build time; refresh keeps the index, so the same
        // position stays highlighted even if the pack list changed.
        tab.setBackgroundColor(tabColor(index == selectedIndex));
        // Text colour is the same for every tab; only the background marks the selection.
        tab.setTextColor(ContextCompat.getColor(context, R.color.background));
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // index is fixed per tab when it is built, so each tab reports its own position.
                select(index);
            }
        });
        return tab;
    }

    private int tabColor(boolean selected) {
        return ContextCompat.getColor(context, selected ? R.color.tab_selected : R.color.primary);
    }

    private void select(int index) {
        selectedIndex = index;
        // Recolours by child position, which equals the pack index because refresh adds tabs in
        // list order and nothing else goes into the row.
        for (int i = 0; i < row.getChildCount(); i++) {
            row.getChildAt(i).setBackgroundColor(tabColor(i == index));
        }
        if (packSelectedListener != null) {
            packSelectedListener.onPackSelected(index);
        }
    }
}
