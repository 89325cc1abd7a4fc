/*
 * Holds one dump property: type and value strings plus enabled and searchable flags. Instances are
 * created only through the package-private constructor, which DumpPropertyBuilder uses. Equality
 * looks at type and value only and ignores both flags.
 */
package com.torlelin.device.dump;

public class DumpProperty {

  private final String type;
  private final String value;
  private final boolean enabled;
  private final boolean searchable;

  /**
   * Property is created by the Builder.
   */
  DumpProperty(String type, String value, boolean enabled, boolean searchable) {
    this.type = type;
    this.value = value;
    this.enabled = enabled;
    this.searchable = searchable;
  }

  /**
   * The uniqueness of a dump property is at the "type" and "value" fields
   */
  public boolean equals(Object obj) {
    if (obj == null || !(obj instanceof DumpProperty)) return false;

    final DumpProperty d = (DumpProperty) obj;

    if (type == null && d.getType() != null) return false;
    if (value == null && d.getValue() != null) return false;

    // A null value matches only a null value: ("id", null) equals ("id", null) but not ("id",
    // "x").
    return value == null ? type.equals(d.getType()) && d.getValue() == null : type.equals(d.getType()) && value
        .equals(d.getValue());
  }

  public boolean isSearchable() {
    return searchable;
  }

  public String getType() {
    return type;
  }

  public String getValue() {
    return value;
  }

  /**
   * @return the enabled
   */
  public boolean isEnabled() {
    return enabled;
  }

  @Override
  public String toString() {
    // Renders as type=value, for example id=button1; a null field prints as null.
    return type + "=" + value;
  }
}
