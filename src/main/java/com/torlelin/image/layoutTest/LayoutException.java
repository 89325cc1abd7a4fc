package com.torlelin.image.layoutTest;

/**
 * Carries the specific LayoutErrorCode in cause, and uses the code's name as the message.
 */
public class LayoutException extends Exception {
  private static final long serialVersionUID = 1L;

  LayoutErrorCode cause;

  /**
   * Specific exception for errors in a layout elements - for example if the element is null we can notify with NULL_ELEMENT.
   */
  public LayoutException(LayoutErrorCode e) {
    super(e.name());
    cause = e;
  }

}
