/*
 * Maps each relation column to its table label, with NAME shown as rule; getNames returns the
 * labels in declaration order by ordinal, and fromLabel looks a label up, returning null when none
 * matches.
 */
package com.torlelin.image.layoutTest;

public enum RelationField {
  ID("id"), NAME("rule"), ELEMENTS("elements"), RELATIONS("relations");

  private String label;

  RelationField(String label) {
    this.label = label;
  }

  static String[] getNames() {
    String[] ans = new String[values().length];

    for (RelationField x : values()) {
      ans[x.ordinal()] = x.label;
    }

    return ans;
  }

  static RelationField fromLabel(String attName) {
    for (RelationField x : values()) {
      if (x.label.equals(attName)) {
        return x;
      }
    }
    return null;
  }
}
