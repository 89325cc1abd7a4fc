package com.torlelin.licenseutil;

/**
 * You can enumerate features by group. For instance: LicenseFeature.IPHONE.getCode()
 * All codes are unique, so you can use just the code if you want to.
 *
 */
public enum LicenseFeature {
  ANDROID(50L),
  IPHONE(51L),
  BLACKBERRY(52L),
  DESKTOP(53L),
  QTP_ADDON(54L),
  ASIAN(56L),
  NON_ENGLISH(57L),
  WINDOWS_PHONE(58L),
  CONNECT_TO_CLOUD(70L),
  EXECUTION_MACHINE(40L),
  DEVELOPER_MACHINE(41L),
  MANUAL_MULTIPLIER_IOS(94L),
  MANUAL_MULTIPLIER_ANDROID(95L),
  MANUAL_WINDOWS_PHONE(93L),
  MANUAL_REPORTING(92L),
  MANUAL_ANDROID(90L),
  MANUAL_IOS(91L),
  C_SHARP_ADDON(100L),
  ECLIPSE_ADDON(101L),
  EXECUTION_AGENT_ANDROID(102L),
  EXECUTION_AGENT_IOS(103L),
  
  EXECUTION_AGENT_FEATURE_ID(59L),
 
  /**
   * The language features use int literals, which widen to the long parameter.
   */
  LANG_GERMAN (201),
  LANG_FRENCH(202),
  LANG_ITALIAN(203),
  LANG_TURKISH(204),
  LANG_CHINESE_TRAD(205),
  LANG_CHINESE_SIMPL(206),
  LANG_JAPANESE(207);
  ;
  /**
   * Numeric feature id exposed through getCode. Ids are not in declaration order, so look features
   * up by code rather than by ordinal.
   */
  long code = 0;

  LicenseFeature (long featureCode) {
    code = featureCode;
  }
  
  public long getCode() {
    return code;
  }
  
  
}
