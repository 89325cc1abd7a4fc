/*
 * Reads a boolean property from the shared AppConfiguration and returns a fixed fallback when the
 * read throws, for example before init has run.
 */
package com.torlelin.imagestudio.model;

import java.util.function.Supplier;

class BooleanPropertyLookup implements Supplier<Boolean> {
  final ProjectProperty property;
  final boolean fallbackValue;

  BooleanPropertyLookup(ProjectProperty property, boolean fallbackValue) {
    this.property = property;
    this.fallbackValue = fallbackValue;
  }

  @Override
  public Boolean get() {
    try {
      return AppConfiguration.getInstance().getBoolean(property);
    } catch (Exception e) {
      // Logs through BooleanPropertyValue's logger; the message is built only if the error level
      // is used.
      BooleanPropertyValue.log.errorLazy(() -> "An error occurred while retrieving boolean app-property '"
          + property + "'. Assuming its value=" + fallbackValue, e);
      return fallbackValue;
    }
  }
}
