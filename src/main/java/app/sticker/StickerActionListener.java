/*
 * Touch listener that is also told the index of a sticker action.
 */
package app.sticker;

public interface StickerActionListener extends StickerTouchListener {
    void onStickerAction(int index);
}
