package com.torlelin.image.layoutTest;

import java.util.Objects;

/**
 * Keys an element by its value and index, not by its id.
 */
public class ElementKey {
  public final String id;
  public final Integer index;

  ElementKey(LayoutElement layoutElement) {
    this.id = layoutElement.getValue();
    this.index = layoutElement.getIndex();
  }

  @Override
  public boolean equals(Object obj) {
    // Returns true when comparing a null id with null; a null id matches another ElementKey only
    // when that key's id is also null.
    if (id == null && obj == null) {
      return true;
    }
    if (obj instanceof ElementKey) {
      return Objects.equals(id, ((ElementKey) obj).id) && Objects.equals(index, ((ElementKey) obj).index);
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Uses only id, so keys with the same value but different indexes share a hash bucket and are
    // told apart by equals.
    return Objects.hashCode(id);
  }
}
