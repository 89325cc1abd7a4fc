/*
 * Maps hardware identifiers such as "iPhone7,2", display labels, loose aliases and constant names
 * to one device model, each constant carrying its display label. Three static maps are filled once
 * in the static initializer, with the name map derived from the identifier map's values. find
 * consults them in a fixed order before falling back to the enum constant name and then to a
 * default. Instance predicates group models by identity or by label for display-size and tablet
 * checks.
 */
package com.torlelin.device.ios;

import java.util.HashMap;
import java.util.Map;

public enum IosDeviceModel {
    iPhone1_1("iPhone 1")
    ,iPhone1_2("iPhone 3G")
    ,iPhone2_1("iPhone 3GS")
    ,iPhone3_1("iPhone 4")
    ,iPhone3_2("iPhone 4")
    ,iPhone3_3("iPhone 4")
    ,iPhone4_1("iPhone 4S")
    ,iPhone5_1("iPhone 5")
    ,iPhone5_2("iPhone 5")
    ,iPhone5_3("iPhone 5c")
    ,iPhone5_4("iPhone 5c")
    ,iPhone6_1("iPhone 5s")
    ,iPhone6_2("iPhone 5s")
    ,iPhone7_1("iPhone 6+")
    ,iPhone7_2("iPhone 6")
    ,iPhone8_1("iPhone 6s")
    ,iPhone8_2("iPhone 6s+")
    ,iPhone8_4("iPhone SE") 
    ,iPhone9_1("iPhone 7")
    ,iPhone9_2("iPhone 7+")
    ,iPhone9_3("iPhone 7")
    ,iPhone9_4("iPhone 7+")
    ,iPod1_1("iPod 1")
    ,iPod2_1("iPod 2")
    ,iPod3_1("iPod 3")
    ,iPod4_1("iPod 4")
    ,iPod5_1("iPod 5")
    ,iPod7_1("iPod 6")
    ,iPad1_1("iPad")
    ,iPad2_1("iPad 2")
    ,iPad2_2("iPad 2")
    ,iPad2_3("iPad 2")
    ,iPad2_4("iPad 2")
    ,iPad2_5("iPad Mini")
    ,iPad2_6("iPad Mini")
    ,iPad2_7("iPad Mini")
    ,iPad3_1("iPad 3")
    ,iPad3_2("iPad 3")
    ,iPad3_3("iPad 3")
    ,iPad3_4("iPad 4")
    ,iPad3_5("iPad 4")
    ,iPad3_6("iPad 4")
    ,iPad4_1("iPad Air")
    ,iPad4_2("iPad Air")
    ,iPad4_3("iPad Air")
    ,iPad4_4("iPad mini 2")
    ,iPad4_5("iPad mini 2")
    ,iPad4_6("iPad mini 2")
    ,iPad4_7("iPad mini 3")
    ,iPad4_8("iPad mini 3")
    ,iPad4_9("iPad mini 3")
    ,iPad5_1("iPad mini 4")
    ,iPad5_2("iPad mini 4")
    ,iPad5_3("iPad Air 2")
    ,iPad5_4("iPad Air 2")
    ,iPad6_7("iPad Pro")
    ,iPad6_8("iPad Pro")
    ,iPad6_3("iPad Pro (9.7-inch)")
    ,iPad6_4("iPad Pro (9.7-inch)")
    ,iPad6_11("iPad (5th generation)") 
    ,iPad6_12("iPad (5th generation)") 
    ;

    /**
     * Display text returned by toString; several constants share one label, so it does not
     * identify a model uniquely.
     */
    private final String label;
    /**
     * Keyed by the comma form of the hardware identifier; each constant is entered once below.
     */
    private static Map<String, IosDeviceModel> identifierMap = new HashMap<>();
    /**
     * Label to model, filled from identifierMap at the end of the static block.
     */
    private static Map<String, IosDeviceModel> nameMap = new HashMap<>();
    private static Map<String, IosDeviceModel> aliasMap = new HashMap<>();

    static {
        // Informal names, consulted only after the identifier and label lookups miss, so an alias
        // equal to some label, such as "iPad", "iPad Mini" or "iPad 3", resolves through nameMap
        // instead.
        aliasMap.put("iPhone/iPod (3/4/5/6)", iPhone5_1);
        aliasMap.put("iphone", iPhone5_1);

        aliasMap.put("iPad", iPad4_1);
        aliasMap.put("iPad2", iPad2_1);
        aliasMap.put("iPad 3", iPad3_1);
        aliasMap.put("iPad3", iPad3_1);
        aliasMap.put("iPad (3/4/Air)", iPad3_1);
        
        aliasMap.put("iPad Mini", iPad2_5);
        aliasMap.put("iPadMini", iPad2_5);
        
        aliasMap.put("iPhone/iPod (3/4/5)", iPhone5_1);		
    	aliasMap.put("iPad (3/4/Air)", iPad3_1);
        

        identifierMap.put("iPhone1,1", iPhone1_1);
        identifierMap.put("iPhone1,2", iPhone1_2);
        identifierMap.put("iPhone2,1", iPhone2_1);
        identifierMap.put("iPhone3,1", iPhone3_1);
        identifierMap.put("iPhone3,2", iPhone3_2);
        identifierMap.put("iPhone3,3", iPhone3_3);
        identifierMap.put("iPhone4,1", iPhone4_1);
        identifierMap.put("iPhone5,1", iPhone5_1);
        identifierMap.put("iPhone5,2", iPhone5_2);
        identifierMap.put("iPhone5,3", iPhone5_3);
        identifierMap.put("iPhone5,4", iPhone5_4);
        identifierMap.put("iPhone6,1", iPhone6_1);
        identifierMap.put("iPhone6,2", iPhone6_2);
        identifierMap.put("iPhone7,1", iPhone7_1);
        identifierMap.put("iPhone7,2", iPhone7_2);
        identifierMap.put("iPhone8,1", iPhone8_1);
        identifierMap.put("iPhone8,2", iPhone8_2);
        identifierMap.put("iPhone8,4", iPhone8_4);
        identifierMap.put("iPhone9,1", iPhone9_1);
        identifierMap.put("iPhone9,2", iPhone9_2);
        identifierMap.put("iPhone9,3", iPhone9_3);
        identifierMap.put("iPhone9,4", iPhone9_4);
        identifierMap.put("iPod1,1", iPod1_1);
        identifierMap.put("iPod2,1", iPod2_1);
        identifierMap.put("iPod3,1", iPod3_1);
        identifierMap.put("iPod4,1", iPod4_1);
        identifierMap.put("iPod5,1", iPod5_1);
        identifierMap.put("iPod7,1", iPod7_1);
        identifierMap.put("iPad1,1", iPad1_1);
        identifierMap.put("iPad2,1", iPad2_1);
        identifierMap.put("iPad2,2", iPad2_2);
        identifierMap.put("iPad2,3", iPad2_3);
        identifierMap.put("iPad2,4", iPad2_4);
        identifierMap.put("iPad2,5", iPad2_5);
        identifierMap.put("iPad2,6", iPad2_6);
        identifierMap.put("iPad2,7", iPad2_7);
        identifierMap.put("iPad3,1", iPad3_1);
        identifierMap.put("iPad3,2", iPad3_2);
        identifierMap.put("iPad3,3", iPad3_3);
        identifierMap.put("iPad3,4", iPad3_4);
        identifierMap.put("iPad3,5", iPad3_5);
        identifierMap.put("iPad3,6", iPad3_6);
        identifierMap.put("iPad4,1", iPad4_1);
        identifierMap.put("iPad4,2", iPad4_2);
        identifierMap.put("iPad4,3", iPad4_3);
        identifierMap.put("iPad4,4", iPad4_4);
        identifierMap.put("iPad4,5", iPad4_5);
        identifierMap.put("iPad4,6", iPad4_6);
        identifierMap.put("iPad4,7", iPad4_7);
        identifierMap.put("iPad4,8", iPad4_8);
        identifierMap.put("iPad4,9", iPad4_9);
        identifierMap.put("iPad5,1", iPad5_1);
        identifierMap.put("iPad5,2", iPad5_2);
        identifierMap.put("iPad5,3", iPad5_3);
        identifierMap.put("iPad5,4", iPad5_4);
        identifierMap.put("iPad6,7", iPad6_7);
        identifierMap.put("iPad6,8", iPad6_8);
        identifierMap.put("iPad6,3", iPad6_3);
        identifierMap.put("iPad6,4", iPad6_4);
        identifierMap.put("iPad6,11", iPad6_11);
        identifierMap.put("iPad6,12", iPad6_12);
        
        // Labels repeat, e.g. "iPhone 4" for three constants, so each later put overwrites the
        // earlier one and the survivor depends on HashMap iteration order, not declaration order.
        for (IosDeviceModel model : identifierMap.values()) {
            nameMap.put(model.label, model);
        }
    }

    IosDeviceModel(String label) {
        this.label = label;
    }

    /**
     * Returns the display label through the overridden toString rather than the enum name, e.g.
     * iPhone7_2 gives "iPhone 6".
     */
    public static String labelOf(IosDeviceModel avdModel) {
        return avdModel.toString();
    }

    /**
     * Case-sensitive lookup in order: identifier, label, alias, then constant name via valueOf.
     * For example, "iPad4,4" hits the identifier map, "iPhone 5c" the label map, "iphone" the
     * alias map and "iPad6_3" valueOf. Null input returns null; any other miss returns iPad2_7, so
     * non-null input never yields null.
     */
    public static IosDeviceModel find(String model) {
        if (model == null) { // NOSONAR NOPMD
            return null;
        }
        IosDeviceModel result = identifierMap.get(model);
        if (result == null) { // NOSONAR NOPMD
            result = nameMap.get(model);
        }
        if (result == null) { // NOSONAR NOPMD
            result = aliasMap.get(model);
        }
        if (result == null) { // NOSONAR NOPMD
            try {
                // valueOf throws for an unknown name; the catch turns that into a miss so the
                // default below applies.
                result = valueOf(model);
            } catch (IllegalArgumentException e) {
                // not a constant name
            }
        }
        if (result == null) { // NOSONAR NOPMD
            result = iPad2_7; // default to iPad Mini 
        }
        return result;
    }

    @Override
    public String toString() {
        return label;
    }

    /**
     * Covers the iPhone7,1, iPhone7,2, iPhone8,1 and iPhone8,2 identifiers but not iPhone8,4.
     */
    private boolean isIPhone6Family() {
        return this == iPhone7_1 || this == iPhone7_2 || this == iPhone8_1 || this == iPhone8_2;
    }

    private boolean isIPhone7Family() {
        return this == iPhone9_1 || this == iPhone9_2 || this == iPhone9_3 || this == iPhone9_4;
    }
    
    /**
     * True for iPad6,7 and iPad6,8, the four iPhone6-family models and all four iPhone 7
     * identifiers; iPad6,3, iPad6,4 and iPhone8,4 return false.
     */
    public boolean isLargeDisplay() {
        return isIPadPro() || isIPhone6Family() || isIPhone7Family();
    }

    /**
     * A subset of isIPhone6Family covering only iPhone8,1 and iPhone8,2.
     */
    public boolean isIPhone6sFamily() {
        return this == iPhone8_1 || this == iPhone8_2;
    }

    private boolean isIPadPro() {
        return this == iPad6_7 || this == iPad6_8;
    }
    
    public boolean isIPad() {
        // Decided by label rather than identity, ignoring case, so every constant labelled "iPad…"
        // matches, including the Mini, Air and Pro models, while iPod labels do not.
        return label != null && label.toLowerCase().startsWith("ipad");
    }

}
