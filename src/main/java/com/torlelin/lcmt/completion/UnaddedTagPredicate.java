/*
 * True for a tag that has no chip in the panel's map yet; null yields true, because addTag never
 * stores null.
 */
package com.torlelin.lcmt.completion;

import com.google.common.base.Predicate;

import javax.annotation.Nullable;

class UnaddedTagPredicate implements Predicate {
	final TagPanel panel;
	UnaddedTagPredicate(TagPanel panel) {
		this.panel = panel;
	}
	@Override
	public boolean apply(@Nullable Object tag) {
		return !panel.tagComponents.containsKey(tag);
	}
}
