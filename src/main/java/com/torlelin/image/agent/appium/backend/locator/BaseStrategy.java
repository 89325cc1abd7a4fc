/*
 * Shared base for all locator strategies: it holds the target AppType and exposes checks on it.
 * Its factory methods pick the platform subclass and the AppType together. The type-attribute
 * properties are static and shared by every subclass. clone defers to the abstract copy that each
 * subclass supplies.
 */
package com.torlelin.image.agent.appium.backend.locator;

import static com.torlelin.image.agent.appium.backend.locator.Factory.newProperty;

public abstract class BaseStrategy implements LocatorStrategy {

    protected static final Property xcElementTypeProp = newProperty("XCElementType");
    protected static final Property nodeNameProp = newProperty("nodeName");
    protected static final Property classNameProp = newProperty("class");

    /**
     * This default is always overwritten, because the only constructor assigns kind.
     */
    protected AppType appType = AppType.NATIVE_NON_INSTRUMENTED;

    BaseStrategy(AppType kind) {
        this.appType = kind;
    }

    /**
     * True for both native variants; WEB is the only other value.
     */
    public boolean isNative() {
        return appType == AppType.NATIVE_INSTRUMENTED || appType == AppType.NATIVE_NON_INSTRUMENTED;
    }

    public boolean isWeb() {
        return appType == AppType.WEB;
    }

    public boolean isInstrumented() {
        return appType == AppType.NATIVE_INSTRUMENTED;
    }

    public AppType getAppType() {
        return appType;
    }

    public static BaseStrategy newAndroid() {
        return new AndroidStrategy(AppType.NATIVE_NON_INSTRUMENTED);
    }

    public static BaseStrategy newAndroidInstrumented() {
        return new AndroidStrategy(AppType.NATIVE_INSTRUMENTED);
    }

    public static BaseStrategy newWeb() {
        return new WebStrategy(AppType.WEB);
    }

    /**
     * legacyIosMode decides whether iOS element types are read from class or XCElementType, and
     * whether XPath steps are rewritten.
     */
    public static BaseStrategy newIos(boolean legacyIosMode) {
        return new IosStrategy(AppType.NATIVE_NON_INSTRUMENTED, legacyIosMode);
    }

    public static BaseStrategy newIosInstrumented(boolean legacyIosMode) {
        return new IosStrategy(AppType.NATIVE_INSTRUMENTED, legacyIosMode);
    }

    public static BaseStrategy newIosWeb(boolean legacyIosMode) {
        return new IosWebStrategy(AppType.WEB, legacyIosMode);
    }

    public abstract BaseStrategy copy();

    @Override
    public Object clone() {
        return copy();
    }
}
