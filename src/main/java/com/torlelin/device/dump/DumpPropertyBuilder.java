/*
 * Builds DumpProperty instances and reuses them. build looks up the four field values in a static
 * cache keyed on type, value, enabled and searchable, and creates and stores a new property only
 * when none is found. The setters intern the type and value strings.
 */
package com.torlelin.device.dump;

import org.apache.commons.collections.map.MultiKeyMap;
import org.apache.commons.collections.map.ReferenceMap;

public class DumpPropertyBuilder {

  /**
   * A ReferenceMap built with its default constructor holds keys strongly and values softly, so
   * cached properties can be reclaimed under memory pressure.
   */
  private static final MultiKeyMap cache = MultiKeyMap.decorate(new ReferenceMap());

  private String type;
  private String value;
  private boolean enabled;
  private boolean searchable;

  /**
   * Defaults are a null type and value, with enabled and searchable both true.
   */
  public DumpPropertyBuilder() {
    this.type = null;
    this.value = null;
    this.enabled = true;
    this.searchable = true;
  }

  public DumpPropertyBuilder setType(String type) {
    if (type != null) type = type.intern();
    this.type = type;
    return this;
  }

  public DumpPropertyBuilder setValue(String value) {
    if (value != null) value = value.intern();
    this.value = value;
    return this;
  }

  public DumpPropertyBuilder setEnabled(boolean enabled) {
    this.enabled = enabled;
    return this;
  }

  public DumpPropertyBuilder setSearchable(boolean searchable) {
    this.searchable = searchable;
    return this;
  }

  public DumpProperty build() {
    DumpProperty dumpProperty = null;
    // The lookup and the put happen under one lock, so two threads building the same combination
    // get a single shared instance.
    synchronized (cache) {
      dumpProperty = (DumpProperty) cache.get(this.type, this.value, Boolean.valueOf(this.enabled), Boolean
          .valueOf(this.searchable));
      if (dumpProperty == null) {
        dumpProperty = new DumpProperty(this.type, this.value, this.enabled, this.searchable);
        cache.put(this.type, this.value, Boolean.valueOf(this.enabled), Boolean.valueOf(this.searchable),
            dumpProperty);
      }
    }
    return dumpProperty;
  }
}
