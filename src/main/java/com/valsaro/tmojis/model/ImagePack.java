/*
 * Mutable bean for a group of images: a list of image paths, a preview path, a selected-state
 * preview path and a grouping id. Every field can be replaced after construction, and the list is
 * stored as the given reference, so changes the caller makes to it show through here.
 */
package com.valsaro.tmojis.model;

import java.util.List;

public class ImagePack {

    private List<String> imageFilePaths;
    private String previewImagePath;
    private String selectedPreviewImagePath;
    private String groupingID;

    public ImagePack(List<String> imageFilePaths) {
        this.imageFilePaths = imageFilePaths;
    }

    /**
     * Leaves every field null until the setters are called.
     */
    public ImagePack() {
    }

    public String getGroupingID() {
        return groupingID;
    }

    public List<String> getImageFilePaths() {
        return imageFilePaths;
    }

    public String getPreviewImagePath() {
        return previewImagePath;
    }

    public String getSelectedPreviewImagePath() {
        return selectedPreviewImagePath;
    }

    public void setGroupingID(String groupingID) {
        this.groupingID = groupingID;
    }

    public void setImageFilePaths(List<String> imageFilePaths) {
        this.imageFilePaths = imageFilePaths;
    }

    public void setPreviewImagePath(String previewImagePath) {
        this.previewImagePath = previewImagePath;
    }

    public void setSelectedPreviewImagePath(String selectedPreviewImagePath) {
        this.selectedPreviewImagePath = selectedPreviewImagePath;
    }
}
