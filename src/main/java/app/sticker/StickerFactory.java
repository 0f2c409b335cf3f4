/*
 * Builds sticker elements from image files on disk. Each file is decoded to a bitmap scaled as if
 * stored at baseline density and shown at xhdpi, then wrapped in a Sticker inside a PhotoSticker.
 */
package app.sticker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.valsaro.tmojis.helpers.LogHelper;
import com.valsaro.tmojis.ui.photosorter.PhotoElement;
import com.valsaro.tmojis.ui.photosorter.PhotoSticker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class StickerFactory {

	public static Drawable loadDrawable(final String assetFile) {
        FileInputStream in = null;
		try {
            in = new FileInputStream(new File(assetFile));
        } catch (FileNotFoundException e) {
            // On a missing file the stream stays null, is still handed to the decoder, and closing
            // is skipped.
            LogHelper.logException(StickerFactory.class, "createDrawable", e);
        }
        // Decode at xhdpi density regardless of the device density
        TypedValue tv = new TypedValue();
		tv.density = TypedValue.DENSITY_DEFAULT;
		final BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inScaled = true;
		// With source density 160 and both target and screen density 320, the decoder scales by
		// two, so a 100 by 100 pixel file yields a 200 by 200 bitmap.
		opt.inTargetDensity = DisplayMetrics.DENSITY_XHIGH;
		opt.inScreenDensity = DisplayMetrics.DENSITY_XHIGH;
        // Drawable.createFromResourceStream would reset inScreenDensity to 160 (no Resources given),
        // equal to the source density, and so skip the scaling; decoding here keeps it.
        Bitmap bitmap = BitmapFactory.decodeResourceStream(null, tv, in, null, opt);
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                LogHelper.logException(StickerFactory.class, "createDrawable", e);
            }
        }
        // A failed decode gives a null drawable, which createSticker still wraps.
        return bitmap == null ? null : new BitmapDrawable(null, bitmap);
	}

    public static PhotoElement createSticker(final String assetFile) {
        Drawable drawable = loadDrawable(assetFile);
        return new PhotoSticker(new Sticker(drawable));
    }
}
