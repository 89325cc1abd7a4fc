package com.torlelin.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.torlelin.image.agent.InternalException;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class EntitlementsUtilsTest {
	/**
	 * Wraps the given dict entries into a complete plist document.
	 */
	private static String plist(String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>" + body + "</dict></plist>";
	}

	@Test
	void oldGroupsGetTheBundleNameAndComeFirst() {
		// TEAM1, the old team identifier, is the prefix that gets replaced by the bundle name.
		String before = plist("<key>keychain-access-groups</key><array><string>TEAM1.com.example.app</string></array>"
				+ "<key>com.apple.developer.team-identifier</key><string>TEAM1</string>");
		String fromFile = plist("<key>keychain-access-groups</key><string>TEAM2.*</string>");
		NSDictionary fixed = PlistUtils.parsePlist(EntitlementsUtils.fixEntitlements(before, fromFile, "bundle"));
		NSObject[] groups = ((NSArray) fixed.objectForKey("keychain-access-groups")).getArray();
		// The rewritten old groups come first, then the new file's group. The new file's single
		// string becomes one array entry.
		assertArrayEquals(new String[] { "bundle.com.example.app", "TEAM2.*" },
				Arrays.stream(groups).map(NSObject::toJavaObject).toArray());
	}

	@Test
	void entitlementsWithoutTeamIdAreRefused() {
		String before = plist("<key>keychain-access-groups</key><string>TEAM1.*</string>");
		// Without a team-identifier key it fails, even when the old and new entitlements are
		// identical.
		assertThrows(InternalException.class, () -> EntitlementsUtils.fixEntitlements(before, before, "bundle"));
	}
}
