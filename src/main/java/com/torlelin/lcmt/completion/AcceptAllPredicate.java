/*
 * A Guava predicate whose apply returns true for every input, null included, so any filter built
 * on it lets everything through.
 */
package com.torlelin.lcmt.completion;

import com.google.common.base.Predicate;

import javax.annotation.Nullable;

class AcceptAllPredicate implements Predicate<Object> {
	final FieldPanel editor;

	AcceptAllPredicate(FieldPanel editor) {
		this.editor = editor;
	}

	@Override
	public boolean apply(@Nullable Object o) {
		return true;
	}
}
