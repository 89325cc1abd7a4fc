/*
 * Lists the relative request paths for querying an iOS app's information: the whole appinfo, or
 * one bundle key through the key query parameter. getPath returns the path for a constant.
 */
package com.torlelin.device;

public enum IosAppInfoEndpoint {

    APP_INFO("appinfo"),// appinfo
    BUNDLE_IDENTIFIER("appinfo?key=CFBundleIdentifier"),// appinfo?key=CFBundleIdentifier
    BUNDLE_DYSPLAY_NAME("appinfo?key=CFBundleDisplayName"),// appinfo?key=CFBundleDisplayName
    BUNDLE_VERSION("appinfo?key=CFBundleVersion"),// appinfo?key=CFBundleVersion
    BUNDLE_VERSION_STR("appinfo?key=CFBundleShortVersionString"),// appinfo?key=CFBundleShortVersionString
    BUNDLE_NAME("appinfo?key=CFBundleName"),// appinfo?key=CFBundleName
    BUNDLE_SIGNATURE("appinfo?key=CFBundleSignature"),// appinfo?key=CFBundleSignature
    BUNDLE_LOCALS("appinfo?key=CFBundleLocalizations"),// appinfo?key=CFBundleLocalizations
    URL_SCHEMES("appinfo?key=CFBundleURLTypes"),// appinfo?key=CFBundleURLTypes
    ;

    /**
     * Fixed per constant; BUNDLE_VERSION yields appinfo?key=CFBundleVersion.
     */
    private String param;

    private IosAppInfoEndpoint(String param) {
        this.param = param;
    }

    public String getPath() {
        return param;
    }

}
