/*
 * Contract for anything that accepts an image by its path string.
 */
package com.valsaro.tmojis.model;

public interface IImageView {

    void setImagePath(String path);

}
