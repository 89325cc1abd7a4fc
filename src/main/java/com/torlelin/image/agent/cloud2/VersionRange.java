/*
 * Inclusive range of major.minor versions, where a null maximum means no upper bound; versions are
 * compared as numbers, not strings.
 */
package com.torlelin.image.agent.cloud2;

class VersionRange {

    private String minVersion;
    private String maxVersion;

    public VersionRange(String min) {
        this(min, null);
    }

    public VersionRange(String min, String max) {
        this.minVersion = min;
        this.maxVersion = max;
    }

    public String getMinVersion() {
        return minVersion;
    }

    public int getMinNumber() {
        return toNumber(minVersion);
    }

    public String getMaxVersion() {
        return maxVersion;
    }

    public int getMaxNumber() {
        return toNumber(maxVersion);
    }

    public boolean isCompatibleWith(String cloudVersion) {
        int cloudNumber = toNumber(cloudVersion);
        if (getMaxVersion() == null) {
            return cloudNumber >= getMinNumber();
        }
        return cloudNumber >= getMinNumber() && cloudNumber <= getMaxNumber();
    }

    /**
     * Computes major * 100 + minor, so 7.10 gives 710 and 3.4 gives 304. Anything unparsable logs
     * a warning and gives -1, which fails any lower bound of 0 or above.
     */
    private int toNumber(String version) {
        try {
            String[] v = version.split("\\.");
            String major = v[0].trim();
            String minor = v[1].trim();
            int mjInt = Integer.parseInt(major);
            int mnInt = Integer.parseInt(minor);
            return mjInt * 100 + mnInt;
        } catch (Exception e) {
            VersionCompatibility.log.warn("Cannot convert version to number: " + version, e);
            return -1;
        }
    }
}
