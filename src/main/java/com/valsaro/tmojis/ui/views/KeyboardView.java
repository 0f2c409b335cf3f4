/*
 * Sliding sticker picker panel whose horizontal grid first shows the favorites and then shows the
 * images of whichever pack is chosen. Image packs are loaded by ImagePacksManager, and its
 * callback stores the list and builds a PackListController that drives which adapter the grid
 * gets. Tapping an image reports its path through KeyboardCallback and hides the panel. A long
 * press removes a favorite, and the back key or a touch on the panel itself also hides it. show()
 * and showAnimated() reload the packs, refresh the selector, notify the callback and slide the
 * panel in.
 */
package com.valsaro.tmojis.ui.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;

import com.valsaro.tmojis.R;
import com.valsaro.tmojis.core.managers.FavoriteImageManager;
import com.valsaro.tmojis.core.managers.ImagePacksManager;
import com.valsaro.tmojis.helpers.PackListController;
import com.valsaro.tmojis.main.service.views.KeyboardLayout;
import com.valsaro.tmojis.model.ImagePack;
import com.valsaro.tmojis.ui.widgets.EmptyRecyclerView;

import java.util.List;

import adapters.StickerAdapter;

public class KeyboardView extends KeyboardLayout {
    /**
     * Assigned in every constructor before initKeyboard(), which depends on it.
     */
    private final EmptyRecyclerView recyclerView;
    private KeyboardCallback callback;
    private PackListController packSelector;
    private ImagePacksManager packsManager;
    private FavoriteImageManager favorites;
    /**
     * Null until the first onPacksLoaded, then replaced on each load.
     */
    private List<ImagePack> packs;
    private StickerAdapter adapter;
    /**
     * Row count of the horizontal grid, also passed to each StickerAdapter: 1 in landscape, 3 in
     * portrait.
     */
    private int columns;
    /**
     * Shared by every adapter built here; each item view's tag is read as the image path.
     */
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;

    /**
     * onShown fires before the slide-in starts, onHidden after the slide-out ends, and
     * onStickerSelected fires before hiding.
     */
    public interface KeyboardCallback {
        void onShown();
        void onHidden();
        void onStickerSelected(String path);
    }

    public KeyboardView(Context context) {
        super(context);
        View.inflate(getContext(), R.layout.view_keyboard, this);
        recyclerView = (EmptyRecyclerView) findViewById(R.id.images_recycler_view);
        View emptyView = findViewById(R.id.empty_view);
        // Starts with three rows; initKeyboard() then replaces this manager with one sized for the
        // current orientation.
        final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3, GridLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setEmptyView(emptyView);
        recyclerView.setHasFixedSize(true);
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is cast to String, so a tag of any other type throws ClassCastException.
                String imagePath = (String)v.getTag();
                if(getKeyboardCallback() != null) {
                    getKeyboardCallback().onStickerSelected(imagePath);
                }
                // Hides whether or not a callback is registered.
                hide();
            }
        };
        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String path = (String)v.getTag();
                // Only removes a favorite; for other images nothing changes, but the long press is
                // still consumed, so no click follows it.
                if(favorites.isFavorite(path)) {
                    favorites.removeFavorite(path);
                    // Refreshes the selector so the favorites view reflects the removal.
                    packSelector.refresh(packs, packsManager);
                    Toast.makeText(getContext(), getContext().getString(R.string.sticker_removed), Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        };

        initKeyboard();
    }

    /**
     * Same setup as the single-argument constructor; this is the form layout inflation from XML
     * calls.
     */
    public KeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(getContext(), R.layout.view_keyboard, this);
        recyclerView = (EmptyRecyclerView) findViewById(R.id.images_recycler_view);
        View emptyView = findViewById(R.id.empty_view);
        final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3, GridLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setEmptyView(emptyView);
        recyclerView.setHasFixedSize(true);
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String imagePath = (String)v.getTag();
                if(getKeyboardCallback() != null) {
                    getKeyboardCallback().onStickerSelected(imagePath);
                }
                hide();
            }
        };
        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String path = (String)v.getTag();
                if(favorites.isFavorite(path)) {
                    favorites.removeFavorite(path);
                    packSelector.refresh(packs, packsManager);
                    Toast.makeText(getContext(), getContext().getString(R.string.sticker_removed), Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        };

        initKeyboard();
    }

    /**
     * Same setup as the other constructors, used when a default style attribute is given.
     */
    public KeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View.inflate(getContext(), R.layout.view_keyboard, this);
        recyclerView = (EmptyRecyclerView) findViewById(R.id.images_recycler_view);
        View emptyView = findViewById(R.id.empty_view);
        final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3, GridLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setEmptyView(emptyView);
        recyclerView.setHasFixedSize(true);

        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String imagePath = (String)v.getTag();
                if(getKeyboardCallback() != null) {
                    getKeyboardCallback().onStickerSelected(imagePath);
                }
                hide();
            }
        };
        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String path = (String)v.getTag();
                if(favorites.isFavorite(path)) {
                    favorites.removeFavorite(path);
                    packSelector.refresh(packs, packsManager);
                    Toast.makeText(getContext(), getContext().getString(R.string.sticker_removed), Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        };

        initKeyboard();

    }

    public KeyboardCallback getKeyboardCallback() {
        return callback;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(this.recyclerView != null) {
            // Rebuilds the grid with the row count for the new orientation, then refreshes the
            // selector with the current packs.
            columns = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? 1 : 3;
            GridLayoutManager layoutManager = new GridLayoutManager(getContext(), columns, GridLayoutManager.HORIZONTAL, false);
            recyclerView.setLayoutManager(layoutManager);
            packSelector.refresh(packs, packsManager);
        }
    }

    /**
     * Shared by all constructors: wires back and touch dismissal, the grid, and pack loading, which
     * sets packSelector before any constructor returns.
     */
    private void initKeyboard() {

        // Created first, since the click listeners and onPacksReady read it.
        favorites = new FavoriteImageManager(getContext());

        // Only the down event of the back key is consumed while visible; the matching up event and
        // all other keys pass on.
        setOnDispatchedKeyEventListener(new OnDispatchedKeyEventListener() {
            @Override
            public boolean onDispatchedKeyEvent(KeyEvent event) {
                boolean result = false;
                if(getVisibility() == View.VISIBLE) {
                    if(event.getAction() == KeyEvent.ACTION_DOWN) {
                        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                            hide();
                            result = true;
                        }
                    }
                }
                return result;
            }
        });
        // A touch down that reaches this view's own listener while it is visible hides the panel
        // and is consumed.
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;
                if(getVisibility() == View.VISIBLE) {
                    if(event.getAction() == MotionEvent.ACTION_DOWN) {
                        result = true;
                        hide();
                    }
                }
                return result;
            }
        });

        // rows of the horizontal grid: one in landscape, three in portrait
        columns = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 1 : 3;
        // Replaces the three-row manager set in the constructor.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), columns, GridLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        packsManager = new ImagePacksManager(getContext());
        // The listener is registered before load(), so a load that finishes straight away is still
        // caught.
        packsManager.setPacksListener(new ImagePacksManager.PacksListener() {
            @Override
            public void onPacksLoaded() {
                // Every completed load builds a new PackListController and drops the old one.
                packs = packsManager.getPacks();
                initPackSelector();
            }
        });
        packsManager.load();
    }

    /**
     * Builds a fresh controller each call: a chosen pack gets a new adapter over its file paths,
     * and the ready signal shows the favorites.
     */
    public void initPackSelector() {
        packSelector = new PackListController(getContext(),
                this,
                -1);
        packSelector.setOnPackSelectedListener(new PackListController.OnPackSelectedListener() {
            @Override
            public void onPackSelected(int index) {
                // The index goes into the current packs list; an index out of range makes List.get
                // throw.
                ImagePack pack = packs.get(index);
                if(pack != null) {
                    // A new adapter is built each time so it uses the current columns value.
                    StickerAdapter adapter = new StickerAdapter(getContext(),
                            columns,
                            pack.getImageFilePaths(),
                            clickListener,
                            longClickListener);
                    recyclerView.setAdapter(adapter);
                }
            }
        });
        packSelector.setOnPacksReadyListener(new PackListController.OnPacksReadyListener() {
            @Override
            public void onPacksReady() {
                // Favorites are read at this moment, so later changes appear only after the next
                // ready signal.
                adapter = new StickerAdapter(getContext(), columns, favorites.getFavorites(), clickListener, longClickListener);
                recyclerView.setAdapter(adapter);
            }
        });
    }

    /**
     * Slides the panel from y = 0 down by the grid's height over 250 ms, always starting from 0
     * whatever y currently is. The panel stays visible and touchable until the animation ends, and
     * only then becomes GONE and notifies onHidden.
     */
    public void hide() {
        ObjectAnimator o = ObjectAnimator.ofFloat(this, "y", 0,
                recyclerView.getHeight());

        o.setDuration(250);
        o.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setVisibility(GONE);
                if(getKeyboardCallback() != null) {
                    getKeyboardCallback().onHidden();
                }
            }
        });
        o.start();
    }

    /**
     * Needs packSelector, which exists only after a pack load has completed. The refresh gets
     * whatever packs holds at that point, and the panel then slides up from the grid's height to
     * 0.
     */
    public void show() {
        packsManager.load();
        setVisibility(VISIBLE);
        packSelector.refresh(packs, packsManager);
        if(getKeyboardCallback() != null) {
            getKeyboardCallback().onShown();
        }

        ObjectAnimator o = ObjectAnimator.ofFloat(this, "y", recyclerView.getHeight(), 0);
        o.setDuration(250);
        o.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });
        o.start();
    }

    /**
     * Same steps and animation as show(), plus a focus request.
     */
    public void showAnimated(boolean animate) {
        packsManager.load();
        setVisibility(VISIBLE);
        // In an activity key events follow the focus, so back reaches the keyboard only with it.
        requestFocus();
        packSelector.refresh(packs, packsManager);
        if(getKeyboardCallback() != null) {
            getKeyboardCallback().onShown();
        }

        ObjectAnimator o = ObjectAnimator.ofFloat(this, "y", recyclerView.getHeight(), 0);
        o.setDuration(250);
        o.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });
        o.start();
    }

    /**
     * Null is allowed; every caller of the callback checks for null first.
     */
    public void setKeyboardCallback(KeyboardCallback callback) {
        this.callback = callback;
    }
}
