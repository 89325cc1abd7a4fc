package com.torlelin.device.block;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

/** Blocked apps: the first rule whose text matches the current activity, by its match type. */
class BlockInstractionsTest {

	/**
	 * Every rule gets the same action, so only which rule is returned is checked.
	 */
	private static ActivityBlock rule(String text, String type) {
		ActivityBlock b = new ActivityBlock();
		b.setActivityText(text);
		b.setMatchType(type);
		b.setAction(ActivityBlock.HOME_ACTION);
		return b;
	}

	@Test
	void firstMatchingRuleWins() {
		ActivityBlock exact = rule("com.shop/.Pay", "EXACT");
		ActivityBlock partial = rule("settings", ActivityBlock.PARTIAL_TYPE);
		ActivityBlock regex = rule("^com\\.game\\.", ActivityBlock.REGEX_TYPE);
		BlockInstractions block = new BlockInstractions();
		// Rules are tried in array order, and the first match wins.
		block.setActivities(new ActivityBlock[] { rule("anything", ActivityBlock.NOT_SUPPORTED_TYPE), exact, partial, regex });

		// EXACT ignores case: "COM.SHOP/.pay" matches "com.shop/.Pay".
		assertSame(exact, block.findActivityBlock("COM.SHOP/.pay"));
		// PARTIAL is a substring match that ignores case: "settings" is found in "Settings".
		assertSame(partial, block.findActivityBlock("com.android.Settings/.Main"));
		assertSame(regex, block.findActivityBlock("com.game.racer/.Start"));
		assertNull(block.findActivityBlock("com.shop/.Cart"));
		// The pattern is anchored with ^, so a name that only contains "com.game." does not match.
		assertNull(block.findActivityBlock("org.com.game.x/.A"));
		// With no rules set, the result is null rather than an exception.
		assertNull(new BlockInstractions().findActivityBlock("com.shop/.Pay"));
	}
}
