/*
 * Immutable record tying a file to a brand and a pack id; all three are fixed at construction and
 * read only through getters.
 */
package com.valsaro.tmojis.model;

import java.io.File;

public class ImageFile {

    private final String brand;
    private final File file;
    private final String packId;

    public ImageFile(final String brand, String packId, final File file) {
        this.brand = brand;
        this.file = file;
        this.packId = packId;
    }

    public String getBrand() {
        return brand;
    }

    public File getFile() {
        return file;
    }

    public String getPackId() {
        return packId;
    }
}
