/*
 * Guava predicate that accepts an app package when its bundle identifier occurs in the bundleIds
 * string; matches only delegates to apply.
 */
package com.torlelin.device;

import com.torlelin.imagestudio.app.AppPackage;
import com.google.common.base.Predicate;

class BundleIdentifierPredicate implements Predicate<AppPackage> {
    final BaseIosDevice device;
    final String bundleIds;

    BundleIdentifierPredicate(BaseIosDevice device, String bundleIds) {
        this.device = device;
        this.bundleIds = bundleIds;
    }

    @Override
    public boolean apply(AppPackage input) {
        // A substring test on one string, so identifier a.b matches bundleIds a.b.c; a null
        // bundleIds accepts nothing.
        return (bundleIds != null) && (bundleIds.contains(input.getBundleIdentifier()));
    }

    public boolean matches(AppPackage appPackage) {
        return apply(appPackage);
    }
}
