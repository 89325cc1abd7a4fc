package com.torlelin.utils;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.torlelin.image.agent.InternalException;

import org.apache.log4j.Logger;

/**
 * Things you can do with entitlements
 */

public final class EntitlementsUtils {

    /**
     * Static utilities only; no instances.
     */
    private EntitlementsUtils() {
    }

    private static Logger _log = Logger.getLogger(EntitlementsUtils.class);


    private static void checkStringParams(String aParam1, String aParam2, String aParam3) {
        if ((aParam1 == null || aParam1.isEmpty()) || (aParam2 == null || aParam1.isEmpty()) || (aParam3 == null || aParam3.isEmpty())) {
            throw new InternalException(null, "Params are null or empty", InternalException.INTERNAL_ERROR);
        }
    }

    /**
     * Throws InternalException for a null object or a null or empty string.
     */
    private static void checkObjectParams(NSObject aObject1, NSObject aObject2, String aParam1, String aParam2) {
        if (aObject1 == null || aObject2 == null || (aParam1 == null || aParam1.isEmpty()) || (aParam2 == null || aParam2.isEmpty())) {
            throw new InternalException(null, "Params are null or empty", InternalException.INTERNAL_ERROR);
        }
    }


    /**
     * Return a NSObject with value of "keychain-access-groups" from the param plist -
     * either NSString or NSArray.
     *
     * @param aPlist the plist to search
     *
     * @return the value found for the key
     */
    public static NSObject getKeychainAccessGroups(NSDictionary aPlist) {
        if (aPlist == null) {
            throw new InternalException(null, "Dictionary is null", InternalException.INTERNAL_ERROR);
        }

        // Returned as found. Callers check whether it is an NSString or an NSArray.
        NSObject objects = PlistUtils.getFirstValue(aPlist, "keychain-access-groups", SearchLevel.Min);

        return objects;
    }

    /**
     * Builds the entitlements of the second plist with the keychain-access-groups of the first one merged in,
     * the team id of the first plist replaced by the bundle name.
     *
     * @param aEntitlementsBeforeXML
     * @param aEntitlementsFromFileXML
     * @param aBundleName
     *
     * @return the merged entitlements as XML
     */
    public static String fixEntitlements(String aEntitlementsBeforeXML, String aEntitlementsFromFileXML, String aBundleName) {
        _log.debug("Trying to fix entiltelments");
        checkStringParams(aEntitlementsBeforeXML, aEntitlementsFromFileXML, aBundleName);
        NSDictionary aEntitlementsBefore = PlistUtils.parsePlist(aEntitlementsBeforeXML);
        NSObject teamIdObject = aEntitlementsBefore.get("com.apple.developer.team-identifier");
        String teamId = null;
        if (teamIdObject instanceof NSString) {
            teamId = ((NSString) teamIdObject).getContent();
        }
        if (teamId == null) {
            throw new InternalException(null, "Failed to get teamId", InternalException.INTERNAL_ERROR);
        }
        NSDictionary aEntitlementsFromFile = PlistUtils.parsePlist(aEntitlementsFromFileXML);

        NSDictionary fixedPlist = mergeEntitlements(aEntitlementsBefore, aEntitlementsFromFile, teamId, aBundleName);
        return fixedPlist.toXMLPropertyList();
    }

    /**
     * Merge plists entitlements. We insist that the params are not null, if null there will be an exception
     *
     * @param aDictionaryOld - old entitlements plist
     * @param aDictionaryNew - new entitlements plist
     *
     * @return NSDictionary being the merge of old and new
     *
     * @throws InternalException if any param is null / empty
     */
    private static NSDictionary mergeEntitlements(NSDictionary aDictionaryOld, NSDictionary aDictionaryNew, String aTeamId, String aBundleName) {
        checkObjectParams(aDictionaryOld, aDictionaryNew, aTeamId, aBundleName);
        NSObject groupsOld = getKeychainAccessGroups(aDictionaryOld);
        NSObject groupsNew = getKeychainAccessGroups(aDictionaryNew);
        aDictionaryNew.put("keychain-access-groups", buildKeychainGroups(groupsOld, groupsNew, aTeamId, aBundleName));
        return aDictionaryNew;
    }

    /**
     * Builds the "keychain-access-groups" array: the old groups with the team id replaced by the
     * bundle name, followed by the new groups.
     */
    private static NSArray buildKeychainGroups(NSObject aArrayOld, NSObject aArrayNew, String aTeamId, String aBundleName) {
        checkObjectParams(aArrayOld, aArrayNew, aTeamId, aBundleName);
        NSArray arrayOut = null;
        if (aArrayNew instanceof NSArray) {
            // The new NSArray itself is reused here, not copied.
            arrayOut = (NSArray) aArrayNew;
        } else if (aArrayNew instanceof NSString) { // wrap the single new group
            arrayOut = new NSArray(1);
            arrayOut.setValue(0, aArrayNew);
        }

        if (aArrayOld instanceof NSArray) {
            arrayOut = concatArrays(replaceTeamIds((NSArray) aArrayOld, aTeamId, aBundleName), arrayOut);
        } else if (aArrayOld instanceof NSString) {// replace the team id with the bundle name
            String candidate = ((NSString) aArrayOld).getContent();
            String replaced = replaceIn(candidate, aTeamId, aBundleName);
            NSArray arrayIn = new NSArray(1);
            arrayIn.setValue(0, new NSString(replaced));
            arrayOut = concatArrays(arrayIn, arrayOut);
        }

        return arrayOut;
    }


    /**
     * Keeps the length and order of the input. Any element that is not a string throws.
     */
    private static NSArray replaceTeamIds(NSArray aArray, String aTeamId, String aBundleName) {
        int length = aArray.count();
        NSArray output = new NSArray(length);
        int count = 0;
        for (NSObject obj : aArray.getArray()) {
            if (obj instanceof NSString) {
                String candidate = ((NSString) obj).getContent();
                String replaced = replaceIn(candidate, aTeamId, aBundleName);
                output.setValue(count++, new NSString(replaced));
            } else {
                throw new InternalException(null, "Array content must be String", InternalException.INTERNAL_ERROR);
            }
        }
        return output;
    }

    /**
     * A null array throws. The result is a new array, and neither input is modified.
     */
    private static NSArray concatArrays(NSArray aArray1, NSArray aArray2) {
        if (aArray1 == null || aArray2 == null) {
            throw new InternalException(null, "Params are null or empty", InternalException.INTERNAL_ERROR);
        }
        int length = aArray1.count() + aArray2.count();
        NSArray out = new NSArray(length);
        System.arraycopy(aArray1.getArray(), 0, out.getArray(), 0, aArray1.count());
        System.arraycopy(aArray2.getArray(), 0, out.getArray(), aArray1.count(), aArray2.count());
        return out;
    }

    /**
     * replaceAll treats aPlace as a regular expression and aWith as a replacement string, so
     * characters like '.' or '$' carry their regex meaning. Every occurrence is replaced. An empty
     * candidate throws through checkStringParams.
     */
    private static String replaceIn(String aCandidate, String aPlace, String aWith) {
        checkStringParams(aCandidate, aPlace, aWith);
        String ret = aCandidate;
        if (ret.contains(aPlace)) {
            ret = ret.replaceAll(aPlace, aWith);
        }
        return ret;
    }

    /**
     * Parses the sample plist and prints its first keychain access group.
     */
    public static void main(String[] args) {
        String key = "<key>keychain-access-groups</key><array><string>TEAMID0002.*</string></array>";

        String value = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
                + "<plist version=\"1.0\">\n" + "    <dict>\n" + "        <key>keychain-access-groups</key>\n"
                + "        <array>\n" + "            <string>TEAMID0001.com.example.sample</string>\n"
                + "            <string>TEAMID0001.worklight.group</string>\n" + "        </array>\n"
                + "        <key>get-task-allow</key>\n" + "        <true/>\n" + "        <key>application-identifier</key>\n"
                + "        <string>TEAMID0001.*</string>\n" + "        <key>com.apple.developer.team-identifier</key>\n"
                + "        <string>TEAMID0001</string>\n" + "    </dict>\n" + "</plist>\n";
        NSDictionary dictionary = null;
        try {
            dictionary = (NSDictionary) PropertyListParser.parse(value.getBytes());
        } catch (Exception e) {
            System.out.println(e);
        }

        String str = ((NSString) ((NSArray) getKeychainAccessGroups(dictionary)).getArray()[0]).getContent();
        System.out.println(str);
    }
}
