package com.torlelin.image.layoutTest;

/**
 * A check on the regions of the elements of a layout relation. evaluate gives true when every element
 * holds the relation with the one before it, or the layout error's name when an element was not found.
 */
enum RelationType {
  /** same left edge */
  LEFT_ALIGNED,
  /** same right edge */
  RIGHT_ALIGNED,
  /** same top edge */
  TOP_ALIGNED,
  /** same bottom edge */
  BOTTOM_ALIGNED,
  /**
   * same width
   */
  SAME_WIDTH,
  /**
   * same height
   */
  SAME_HEIGHT,
  /** each element lies right of the one before it */
  LEFT_TO_RIGHT,
  /** each element lies below the one before it */
  TOP_TO_BOTTOM;

  /**
   * Returns Object because the result is either a Boolean or the layout error's message. Fewer
   * than two elements give TRUE, and the check stops at the first pair that fails.
   */
  Object evaluate(LayoutElement[] elements) {
    try {
      for (int i = 1; i < elements.length; i++) {
        if (!holds(elements[i - 1], elements[i])) {
          return Boolean.FALSE;
        }
      }
      return Boolean.TRUE;
    } catch (LayoutException e) {
      return e.getMessage();
    }
  }

  private boolean holds(LayoutElement a, LayoutElement b) throws LayoutException {
    switch (this) {
    case LEFT_ALIGNED:
      return a.getLeftEdge() == b.getLeftEdge();
    case RIGHT_ALIGNED:
      return a.getRightEdge() == b.getRightEdge();
    case TOP_ALIGNED:
      return a.getTopEdge() == b.getTopEdge();
    case BOTTOM_ALIGNED:
      return a.getBottomEdge() == b.getBottomEdge();
    case SAME_WIDTH:
      return a.getWidth() == b.getWidth();
    case SAME_HEIGHT:
      return a.getHeight() == b.getHeight();
    case LEFT_TO_RIGHT:
      // Touching edges count as holding: a right edge of 100 and a left edge of 100 pass.
      return a.getRightEdge() <= b.getLeftEdge();
    // Covers TOP_TO_BOTTOM. Any constant added without its own case would also land here.
    default:
      return a.getBottomEdge() <= b.getTopEdge();
    }
  }
}
