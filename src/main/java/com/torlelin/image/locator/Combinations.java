/*
 * Enumerates the n-element subsets of a list of at most 12 elements, each as a LinkedHashSet in
 * list order, by recursing on shrinking copies of the list and caching results per n.
 */
package com.torlelin.image.locator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class Combinations<E> {
    private List<E> elements;
    public int size;
    
    /**
     * Repeated calls with the same n return the same cached list instance, so changes a caller
     * makes to it show up in later calls.
     */
    private Map<Integer, List<LinkedHashSet<E>>> memo = new HashMap<Integer, List<LinkedHashSet<E>>>();

    public Combinations(List<E> elements) {
        this.elements = elements;
        this.size = elements.size();
        if (this.size > 12)
            throw new RuntimeException("List with more then 12 elements is too long...");
    }

    public List<LinkedHashSet<E>> getCombinations(int n) {

        if (n < 1 || n > size)
            throw new IndexOutOfBoundsException("Can only generate permutations for a count between 1 to " + size);

        if (memo.containsKey(n)) {
            return memo.get(n);
        }

        List<LinkedHashSet<E>> result = new ArrayList<LinkedHashSet<E>>();

        if (n == size) {
            result.add(new LinkedHashSet<E>(elements));
        } else if (n == 1) {
            for (int i = 0; i < size; i++) {
                LinkedHashSet<E> s = new LinkedHashSet<E>();
                s.add(elements.get(i));
                result.add(s);
            }
        } else {
            result = new ArrayList<LinkedHashSet<E>>();
            // Prefixes elements[i] to each (n-1)-subset of the elements after i. For example,
            // [a,b,c] with n=2 gives {a,b},{a,c} and then {b,c}. Stopping at size-n leaves at
            // least n-1 elements after i.
            for (int i = 0; i <= size - n; i++) {
				ArrayList<E> clone = new ArrayList<E>(elements);
                // Removing from index i down to 0 drops the first i+1 elements without shifting
                // the indices still to be removed.
                for (int j = i; j >= 0; j--) {
                    clone.remove(j);
                }
                Combinations<E> combinations = new Combinations<E>(clone);
                List<LinkedHashSet<E>> res = combinations.getCombinations(n - 1);
                for (LinkedHashSet<E> r : res) {
                    LinkedHashSet<E> newRes = new LinkedHashSet<E>();
                    newRes.add(elements.get(i));
                    newRes.addAll(r);
                    result.add(newRes);
                }

            }
        }

        memo.put(n, result);
        return memo.get(n);
    }
}
