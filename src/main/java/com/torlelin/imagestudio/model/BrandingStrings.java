package com.torlelin.imagestudio.model;

import com.torlelin.application.StudioConfig;

/**
 * Contact names of the product's brand: a key such as "support" gives its mail address.
 */
public class BrandingStrings {

  public static String getString(String key) {
    return key + (StudioConfig.silk ? "@partner.example" : "@product.example");
  }
}
