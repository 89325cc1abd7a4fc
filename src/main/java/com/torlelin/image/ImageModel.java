package com.torlelin.image;

/**
 * A model of image elements; projects (ImageProject) are image models.
 */
public interface ImageModel {
}
