/*
 * Mutable pair of a sticker name and a float coefficient attached to it; both are set in the
 * constructor and can be replaced later.
 */
package com.valsaro.tmojis.model;

public class StickerWithSize {

    private String stickerName;
    private float coefficient;

    public StickerWithSize(String stickerName, float coefficient) {
        this.stickerName = stickerName;
        this.coefficient = coefficient;
    }

    public float getCoefficient() {
        return coefficient;
    }

    public String getStickerName() {
        return stickerName;
    }

    public void setCoefficient(float coefficient) {
        this.coefficient = coefficient;
    }

    public void setStickerName(String stickerName) {
        this.stickerName = stickerName;
    }
}
