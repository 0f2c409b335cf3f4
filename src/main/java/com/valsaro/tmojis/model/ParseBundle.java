/*
 * Pairs two lists of Parse SDK objects, one of downloads and one of packs, so they can travel
 * together; both references are final and set once.
 */
package com.valsaro.tmojis.model;

import com.parse.ParseObject;

import java.util.List;

public class ParseBundle {

    private final List<ParseObject> downloadsList;
    private final List<ParseObject> packsList;

    public ParseBundle(final List<ParseObject> downloadsList, final List<ParseObject> packsList) {
        this.downloadsList = downloadsList;
        this.packsList = packsList;
    }

    public List<ParseObject> getDownloadsList() {
        return downloadsList;
    }

    public List<ParseObject> getPacksList() {
        return packsList;
    }
}
