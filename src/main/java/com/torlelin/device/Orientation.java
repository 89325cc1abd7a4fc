/*
 * Three orientations, each with a lowercase name and an uppercase braced key. equals(String)
 * compares the name ignoring case, and matchesKeyName upper-cases the input before an exact match
 * with the key. Note that equals(String) is an overload, not an override of Object.equals.
 */
package com.torlelin.device;

public enum Orientation {

    PORTRAIT("{PORTRAIT}", "portrait"), LANDSCAPE("{LANDSCAPE}", "landscape"), AUTO_ROTATE("{AUTO_ROTATE}", "auto_rotate");

    public boolean equals(String other) {
        return other == null ? false : other.equalsIgnoreCase(name);
    }

    public boolean matchesKeyName(String other) {
        return other == null ? false : other.toUpperCase().equals(keyName);
    }

    /**
     * Matches either the plain name or the braced key name.
     */
    public boolean matches(String other) {
        return equals(other) || matchesKeyName(other);
    }

    private Orientation(String keyName, String name) {
        this.name = name;
        this.keyName = keyName;
    }

    final private String name;
    final private String keyName;

    public final String getName() {
        return name;
    }

    public final String getKeyName() {
        return keyName;
    }

    /**
     * Accepts only plain names, so "{PORTRAIT}", null or any unknown text all give AUTO_ROTATE.
     */
    public static Orientation fromString(String name) {
        if (PORTRAIT.equals(name)){
            return PORTRAIT;
        } else if (LANDSCAPE.equals(name)){
            return LANDSCAPE;
        } else {
            return AUTO_ROTATE;
        }
    }
}
