/*
 * Lists four bundled font faces, each tied to a file name; getAssetPath prefixes it with the fonts
 * folder and the platform separator to form an assets path.
 */
package com.valsaro.tmojis.model;

import java.io.File;

public enum Font {

    TeleGroteskBold("telegrotesknextbold.ttf"),
    TeleGroteskRegular("telegrotesknextregular.ttf"),
    TeleGroteskMedium("telegrotesknextmedium.ttf"),
    TeleGroteskThin("telegrotesknextthin.ttf");

    private static final String sFontsFolder = "fonts";

    private final String mAssetPath;

    Font(final String assetPath) {
        mAssetPath = assetPath;
    }

    public String getAssetPath() {
        return sFontsFolder + File.separator + mAssetPath;
    }
}
