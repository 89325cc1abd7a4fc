/*
 * Rewrites a translated locator into an xpath= server locator where it can, passing the value
 * through a MutableObject that each resolver may replace. resolveLocator handles null, existing
 * XPaths, bare paths and the hint, contentDescription and error prefixes, then attributes used
 * only on web. Subclasses add their own checks through resolveIf and resolveIfMatch. Unresolved
 * locators come back unchanged.
 */
package com.torlelin.image.locator;

import com.torlelin.image.agent.LanguageProperties;
import com.torlelin.imagestudio.model.PlatformType;
import com.torlelin.imagestudio.model.XPathUtils;
import com.torlelin.utils.StringHelper;

import java.util.function.Supplier;

import org.apache.commons.lang3.mutable.MutableObject;

public class PropertyLocatorConverter implements LocatorConverter {
    
    private LanguageProperties languageProperties;

    public PropertyLocatorConverter(LanguageProperties languageProperties) {
        super();
        this.languageProperties = languageProperties;
    }

    @Override
    public String convert(String device, String locator, boolean onScreen) {
        MutableObject<String> serverLocator = translate(locator);
        
        boolean resolved = resolveLocator(device, serverLocator, onScreen);
        
        // When translation yields null, resolveLocator reports success, so null is returned.
        return resolved? serverLocator.getValue() : locator;
    }

    protected boolean resolveLocator(String device, MutableObject<String> serverLocator, boolean onScreen) {
        if ( serverLocator.getValue() == null ){
            return true;
        }
        
        if (serverLocator.getValue().startsWith("xpath=")) {
            return true;
        }
        
        // A bare path such as //button gets the xpath= prefix.
        if ( serverLocator.getValue().startsWith("/")){
            serverLocator.setValue("xpath="+serverLocator.getValue() );
            return true;
        }
        
        // The prefix runs through the first "=", so "hint=Name" gives "hint="; with no "=" the
        // prefix is empty and only the web checks remain.
        int index = serverLocator.getValue().indexOf("=") + 1;
        String prefix =  serverLocator.getValue().substring(0, index);
        if (prefix.equals("hint=") || prefix.equals("contentDescription=") || prefix.equals("error=")) {          
            return toXpathAttribute(serverLocator, prefix, null, onScreen);
        }
        return resolveWeb(device, serverLocator);
    }

    private boolean resolveWeb(String device, MutableObject<String> serverLocator) {
        // Web attributes are tried only for web devices, and always with the on-screen condition.
        if (!PlatformType.WEB.is(device)) {
            return false;
        }
        return resolveWebAttribute(device, serverLocator, "alt=") || resolveWebAttribute(device, serverLocator, "placeholder=")
                   || resolveWebAttribute(device, serverLocator, "type=") || resolveWebAttribute(device, serverLocator, "nodename=");
    }

    private boolean resolveWebAttribute(String device, MutableObject<String> serverLocator, String attrName) {
        return resolveIf(PlatformType.WEB, device, serverLocator, attrName, null, true);
    }        
       
    protected boolean resolveIf(PlatformType platform, String device, MutableObject<String> serverLocator, String matchStr, Supplier<Boolean> condition, boolean onScreen) {
        return platform.is(device) && toXpathAttribute(serverLocator, matchStr, condition, onScreen);
    }

    private boolean toXpathAttribute(MutableObject<String> locatorVal, String attrName, Supplier<Boolean> condition, boolean onScreen) {
        if (valueMatches(locatorVal, attrName)) {        
            // A null condition always applies; a false one leaves the locator untouched and
            // returns false.
            boolean isConditionMet = condition == null || condition.get();
            if (isConditionMet) {
                locatorVal.setValue("xpath=//*[@" + attrName + XPathUtils.generateConcatForXPath(locatorVal.getValue().substring(attrName.length())) + (onScreen?" and (@hidden='false' or not(@hidden)) and @onScreen='true']" : "]"));
                return true;
            }           
        }
        return false;
    }
    
    protected boolean resolveIfMatch(PlatformType platform, String device, MutableObject<String> serverLocator, String matchStr) {
        return platform.is(device) && valueMatches(serverLocator, matchStr);
    }        

    private boolean valueMatches(MutableObject<String> serverLocator, String matchStr) {
        // A null locator never matches; the match string is lowercased before
        // StringHelper.matchesAny.
        return serverLocator.getValue() != null && StringHelper.matchesAny(serverLocator.getValue(), new String[] {matchStr.toLowerCase()});
    }    

    protected MutableObject<String> translate(String locator) {
        return new MutableObject<String>(getLanguageProperties().translate(locator));
    }

    private LanguageProperties getLanguageProperties() { 
       // The field is assigned the result, so whatever defaultIfNull supplies for a null field is
       // kept for later calls.
       return languageProperties = StringHelper.defaultIfNull(languageProperties, () -> new LanguageProperties());          
    }      
}
