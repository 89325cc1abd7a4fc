package com.torlelin.image.layoutTest;

/**
 * Error codes use for indicating errors in LayoutTest.
 */
enum LayoutErrorCode {
  /** The element is null - so we can't measure position */
  NULL_ELEMENT;
}
