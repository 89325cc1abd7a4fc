/*
 * Parses plist text with the dd-plist library and compares or searches the resulting dictionaries.
 * Comparison goes key by key, printing one-sided keys and differing values to standard output and
 * the debug log. It recurses into nested dictionaries that compare equal. Searching flattens a
 * dictionary into (key, depth) pairs at every nesting level and collects the values whose key
 * matches. It then keeps all of them or one chosen by depth.
 */
package com.torlelin.utils;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.torlelin.image.agent.InternalException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

public final class PlistUtils {
	private PlistUtils() {

	}
	private static Logger _log = Logger.getLogger(PlistUtils.class);
	/**
	 * Reads the bytes in the platform default charset; when the root has a "files" key, that inner
	 * dictionary is returned instead. A null string or a non-dictionary root ends in a
	 * RuntimeException.
	 */
	public static NSDictionary parsePlist(String plistString) {
		NSDictionary whole = null;
		
		try {
			whole = (NSDictionary) PropertyListParser.parse(plistString.getBytes());
			if (whole.objectForKey("files") != null) {
				whole = (NSDictionary) whole.objectForKey("files");
			}
		} catch (Exception e) {
			throw new RuntimeException("Could not parse NSDictionary", e);
		}
		return whole;
	}
	
	public static void comparePlistPaths(String path1, String path2, String plistString1, String plistString2) {
		NSDictionary dict1 = parsePlist(plistString1);
		NSDictionary dict2 = parsePlist(plistString2);
		comparePlistDicts(path1, path2, dict1, dict2);
	}
	
	public static void comparePlistFiles(File file1, File file2, NSDictionary dict1, NSDictionary dict2) {
		comparePlistDicts(file1.getAbsolutePath(), file2.getAbsolutePath(), dict1, dict2);
	}
	
	private static void comparePlistDicts(String path1, String path2, NSDictionary dict1, NSDictionary dict2) {
		// The paths only label the output, yet both must be non-empty.
		if (dict1 == null || dict2 == null || path1 == null || path1.isEmpty() || path2 == null || path2.isEmpty()) {
			throw new InternalException(null, "Params are null or empty", InternalException.INTERNAL_ERROR);
		}
		String logMessage = "compare plists: " + path1 + "  and: " + path2;
		_log.debug(logMessage);
		Set<String> dict1Keys = new HashSet<>(Arrays.asList(dict1.allKeys()));
		Set<String> dict2Keys = new HashSet<>(Arrays.asList(dict2.allKeys()));
		if (!dict2Keys.containsAll(dict1Keys)) {
			List<String> extraKeys = new LinkedList<>(dict1Keys);
			extraKeys.removeAll(dict2Keys);
			// Strips the list brackets and turns commas into line breaks, so [a, b] prints as "a"
			// and then " b" on the next line.
			String extras = extraKeys.toString().replaceAll("[\\[\\]]", "").replaceAll(",", "\n");
			extras = "Extra keys in " + path1 + ": " + extras;
			_log.debug(extras);
			System.out.println(extras);
		}
		if (!dict1Keys.containsAll(dict2Keys)) {
			List<String> extraKeys = new LinkedList<>(dict2Keys);
			extraKeys.removeAll(dict1Keys);
			String extras = extraKeys.toString().replaceAll("[\\[\\]]", "").replaceAll(",", "\n");
			extras = "Extra keys in " + path2 + ": " + extras;
			_log.debug(extras);
			System.out.println(extras);
		}
		// Only keys present on both sides are compared here; one-sided keys were reported above.
		for (String key : dict2Keys) {
			if (dict1Keys.contains(key)) {
				NSObject obj1 = dict1.objectForKey(key);
				NSObject obj2 = dict2.objectForKey(key);
				if (obj1.equals(obj2)) {
					if (obj1 instanceof NSDictionary) {
						NSDictionary obj1Dict = (NSDictionary) obj1;
						NSDictionary obj2Dict = (NSDictionary) obj2;
						comparePlistDicts(path1, path2, obj1Dict, obj2Dict);
					}
				} else {
					// Unequal values are printed whole and not compared further, even when both
					// are dictionaries.
					String diff = "\n********\nkey: " + key + "\n" 
							+ path1 + ": " + describeValue(obj1) + "\n" 
							+ path2 +  ": " + describeValue(obj2);
					_log.debug(diff);
					System.out.println(diff);
				}
			}
		}
	}
	
	/**
	 * Returns every value whose key equals propertyKey at any depth, paired with its depth, where
	 * 0 is the root; a null dictionary or empty key throws InternalException.
	 */
	public static ArrayList<Pair<NSObject, Integer>> findValuesByKey(NSDictionary dictionary, String propertyKey, SearchLevel level) {
		if (dictionary == null) {
			throw new InternalException(null, "Dictionary is null", InternalException.INTERNAL_ERROR);
		}
		
		if (propertyKey == null || propertyKey.isEmpty()){
			throw new InternalException(null, "Key is null or empty", InternalException.INTERNAL_ERROR);
		}
		
		ArrayList<Pair<NSObject, Integer>> result = new ArrayList<>();
		Map<Pair<String, Integer>, NSObject> dictionaryElements = flattenDictionary(dictionary);
		for (Pair<String, Integer> key :  dictionaryElements.keySet()){
			if (key.getLeft().equals(propertyKey)){
				result.add(ImmutablePair.of(dictionaryElements.get(key), key.getRight()));
			}
		}
		
		return filterByLevel(result, level);
	}
	
	/**
	 * Sorts the given list in place by ascending depth; Max then keeps the first element
	 * (shallowest) and Min the last (deepest), so depths 2, 0, 1 give 0 for Max and 2 for Min.
	 */
	private static ArrayList<Pair<NSObject, Integer>> filterByLevel(ArrayList<Pair<NSObject, Integer>> elements, SearchLevel level) {
		if (level == SearchLevel.All || elements.size() == 0){
			return elements;
		}
		
		elements.sort((pair1, pair2) -> pair1.getRight() > pair2.getRight() ? 1 : -1);
		ArrayList<Pair<NSObject, Integer>> filteredElements = new ArrayList<>();
		
		switch (level) {
			case Max:
				filteredElements.add(elements.get(0));
				break;
			case Min:
				filteredElements.add(elements.get(elements.size() - 1));
				break;
			default:
				throw new IllegalStateException();
		}
		return filteredElements;
	}
	
	public static NSObject getFirstValue(NSDictionary dictionary, String propertyKey, SearchLevel level) {
		// All is rejected because a single value is wanted; null comes back when the key occurs
		// nowhere.
		if (level == SearchLevel.All) {
			throw new IllegalStateException("Level musn't be All");
		}
		NSObject result = null;
		ArrayList<Pair<NSObject, Integer>> elements = findValuesByKey(dictionary, propertyKey, level);
		
		if (elements != null && elements.size() > 0) {
			result = elements.get(0).getLeft();
		}

		return result;
	}
	
	private static Map<Pair<String, Integer>, NSObject> flattenDictionary(NSDictionary dictionary) {
		if (dictionary == null) {
			throw new InternalException(null, "Dictionary is null", InternalException.INTERNAL_ERROR);
		}
		
		return flattenWithDepth(dictionary, 0);
	}
	
	private static Map<Pair<String, Integer>, NSObject> flattenWithDepth(NSDictionary dictionary, int depth){
		// IdentityHashMap keys by reference, so the same key at the same depth in two sibling
		// dictionaries stays as two entries instead of one replacing the other.
		Map<Pair<String, Integer>, NSObject> flatten = new IdentityHashMap<>();
		Set<String> keys = new HashSet<>(Arrays.asList(dictionary.allKeys()));
		for (String key : keys) {
			NSObject value = dictionary.objectForKey(key);
			if (value instanceof NSDictionary) {
				// Nested entries are merged before the containing key is added, and the dictionary
				// itself is also recorded, so a key naming a dictionary can be found too.
				flatten.putAll(flattenWithDepth((NSDictionary)value, depth + 1));
			}
			flatten.put(ImmutablePair.of(key, depth), value);
		}
		return flatten;
	}

	/**
	 * Data is shown as base64 text and arrays through Arrays.toString of their elements; any other
	 * value uses its toString.
	 */
	private static String describeValue(NSObject value) {
		if (value instanceof NSData) {
			return ((NSData) value).getBase64EncodedData();
		} else if (value instanceof NSArray) {
			NSArray nsArray = (NSArray) value;
			return Arrays.toString(nsArray.getArray());
		} else {
			return value.toString();
		}
	}
}
