/*
 * Hands Lazy a BooleanPropertyLookup built from the property and its fallback value.
 */
package com.torlelin.imagestudio.model;

import com.torlelin.logging.LambdaLogger;
import com.torlelin.utils.Lazy;

public class BooleanPropertyValue extends Lazy<Boolean> {

  /**
   * Package-visible so that BooleanPropertyLookup can log through it.
   */
  static LambdaLogger log = LambdaLogger.getLogger(BooleanPropertyValue.class);

  public BooleanPropertyValue(ProjectProperty property, boolean fallbackValue) {
    super(new BooleanPropertyLookup(property, fallbackValue));
  }
}
