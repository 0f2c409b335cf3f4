/*
 * Immutable pair of URIs for one photo, a thumbnail and the full-size image; note the constructor
 * takes the thumbnail first.
 */
package com.valsaro.tmojis.model;

import android.net.Uri;

public class PhotoItem {

    private final Uri thumbnailUri;
    private final Uri fullImageUri;

    public PhotoItem(final Uri thumbnailUri, final Uri fullImageUri) {
        this.fullImageUri = fullImageUri;
        this.thumbnailUri = thumbnailUri;
    }

    public Uri getFullImageUri() {
        return fullImageUri;
    }

    public Uri getThumbnailUri() {
        return thumbnailUri;
    }
}
