/*
 * Pairs an image with the save or delete action to perform on it; both fields are public and
 * mutable.
 */
package com.torlelin.imagestudio.model;

import com.torlelin.image.ComplexObject;

class ImageActionRequest {
    public ComplexObject image;
    public SaveDeleteAction action;

    public ImageActionRequest(ComplexObject image, SaveDeleteAction action) {
        this.image = image;
        this.action = action;
    }
}
