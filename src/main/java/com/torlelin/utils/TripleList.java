package com.torlelin.utils;

import java.util.ArrayList;
import java.util.Vector;

import org.apache.commons.lang3.tuple.MutableTriple;

/**
 * A list of Tripes.
 *
 */
public class TripleList<A, B, C> extends ArrayList<MutableTriple<A, B, C>> {
	/**
	 * Gets the vector of the left side of all the triples in this list.
	 */
	public Vector<A> getLefts() {
		// Returns a new vector each call; changing it does not change this list.
		Vector<A> result = new Vector<A>();
		for (MutableTriple<A, B, C> i : this) result.add(i.getLeft());
		return result;
	}
	
	/**
	 * Gets the vector of the middle side of all the triples in this list.
	 */
	public Vector<B> getMiddles() {
		Vector<B> result = new Vector<B>();
		for (MutableTriple<A, B, C> i : this) result.add(i.getMiddle());
		return result;
	}
	
	/**
	 * Adds a triple to the list with the given left, middle, and right elements.
	 * @param left The left element.
	 * @param middle The middle element.
	 * @param right The right element.
	 */
	public void addTriple(A left, B middle, C right) {
		add(new MutableTriple<A, B, C>(left, middle, right));
	}
	
	
}
