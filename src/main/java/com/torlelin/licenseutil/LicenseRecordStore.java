package com.torlelin.licenseutil;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Public keys of licences recorded while the program runs, accepted besides the built-in keys.
 * Kept in memory only, so no file or setting can add a key.
 */
public class LicenseRecordStore {
  private static final LicenseRecordStore instance = new LicenseRecordStore();
  /**
   * Keeps insertion order; a key recorded twice is stored once.
   */
  private final Set<String> keys = new LinkedHashSet<>();

  public static LicenseRecordStore getInstance() {
    return instance;
  }

  /**
   * Records the given keys (none when null) and returns every key recorded so far.
   */
  public synchronized Set<String> saveLicenses(Collection<String> newKeys) {
    if (newKeys != null) {
      keys.addAll(newKeys);
    }
    // Returns a copy, so callers can iterate outside the lock and cannot change the store.
    return new LinkedHashSet<>(keys);
  }
}
