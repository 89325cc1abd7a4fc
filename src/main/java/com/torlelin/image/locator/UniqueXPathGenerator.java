/*
 * Builds an XPath that selects a clicked dump node with as few matches as possible, ideally
 * exactly one. The constructor copies the tree, and findBestXPath then greedily adds node
 * properties, shrinks them to the smallest subset that keeps the same match count, and recurses
 * into children and up to parents. If the result is still not unique, it prefixes a relative XPath
 * for the parent and adds a position index. Each trial goes through countMatches, which rebuilds
 * the shared xpath field from the copied tree and queries it, updating matches, matchCount and the
 * no-progress counter.
 */
package com.torlelin.image.locator;

import com.torlelin.device.ServiceRegistry;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.dump.DumpProperty;
import com.torlelin.device.dump.DumpPropertyBuilder;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.imagestudio.model.ProjectManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class UniqueXPathGenerator {
	private static final Logger _log = Logger.getLogger(UniqueXPathGenerator.class);
	/**
	 * Static, so a positive limit given to any constructor also changes the limit for every later
	 * instance.
	 */
	private static int iterationLimit;

	static {
		try {
			if (AppConfiguration.getInstance()
					.getProperty("uxpath.noprogress.limit") != null) {
				iterationLimit = Integer.parseInt(AppConfiguration
						.getInstance().getProperty("uxpath.noprogress.limit"));
				_log.debug("Iterations limit loaded sucessfuly: "
						+ iterationLimit);
			} else {
				iterationLimit = 1000;
				_log.debug("No iterations limit property. Will use default value: "
						+ iterationLimit);
			}
		} catch (Exception e) {
			iterationLimit = 1000;
			_log.error(
					"Failed to parse iterations limit property. Will use default value: "
							+ iterationLimit, e);
		}
	}

	public UniqueXPathGenerator(DumpNode clickedElement, int limit) {
		this(clickedElement, true, limit, null);
	}

	/**
	 * Provides the copied tree (head) and the original-to-copy map used when climbing from
	 * matches.
	 */
	private final DumpTreeCopier generator;
	private final PropertyKeyProvider config;
	private DumpNode clickedElement, relative, head, current; // xpath building
																// context
	private Exception exception = null;
	private long duration = -1;
	private Set<DumpNode> matches = Collections.emptySet();
	/**
	 * Integer.MAX_VALUE means no improving XPath has been found yet; it only ever decreases.
	 */
	private int matchCount = Integer.MAX_VALUE;
	/**
	 * Counts consecutive trials that did not beat matchCount; see countMatches.
	 */
	private int noProgressCount = 0;
	private String xpath;
	private int iterations = 0;
	private final boolean levelsEnabled;

	public UniqueXPathGenerator(DumpNode clickedElement, boolean levelsEnabled,
			int limit, PropertyKeyProvider config) {
		if (config == null) {
			this.config = ServiceRegistry.getInstance().getImageCache();
		} else {
			this.config = config;
		}

		long timeBefore = System.currentTimeMillis();
		{
			if (limit > 0) {
				iterationLimit = limit;
			} else {
				// A non-positive limit re-reads the property; if that fails, the previous static
				// value stays in place.
				try {
					iterationLimit = Integer.parseInt(AppConfiguration
							.getInstance().getProperty(
									"uxpath.noprogress.limit"));
				} catch (Exception e) {
					// ignore.
				}
			}
		}
		// Work on a copy of the tree.
		generator = new DumpTreeCopier(clickedElement, this.config);
		this.head = generator.getCopiedNode();
		this.clickedElement = clickedElement;

		// Every query runs against the clicked element's next sibling.
		this.relative = clickedElement.getNextSibling();
		this.levelsEnabled = levelsEnabled;
		// calculation of generated xpath
		try {
			// Any failure is recorded rather than thrown, so xpath keeps the last expression built
			// before the failure.
			int result = findBestXPath(head);
			if (result < matchCount) {
				matchCount = result;
			}
		} catch (Exception e) {
			e.printStackTrace();
			exception = e;
			_log.debug(exception);
		}

		duration = System.currentTimeMillis() - timeBefore;
		_log.debug("UniqueXPathGenerator Found XPath with " + matchCount
				+ " matching elements after " + iterations + " iterations and "
				+ (duration / 1000) + " seconds.");
		_log.debug("XPath is: " + xpath);
	}

	private boolean hasLevel(DumpNode node) {
		return node.getPropertyValue("nesecityLevel") != null;
	}

	/**
	 * Returns the best match count reached from this node, searching its own properties, its
	 * children and then its ancestors. It returns Integer.MAX_VALUE to signal failure up the
	 * recursion.
	 */
	private int findBestXPath(DumpNode node) {
		current = node; // context used by countMatches.
		// Starting from the global best means the returned value drops below it only when this
		// call improves on it.
		int bestResult = matchCount;
		int depthTried = Integer.MAX_VALUE;

		// Add the node's properties one at a time, keeping those that lower the match count
		final LinkedHashMap<String, DumpProperty> butNodeLevelProps = (LinkedHashMap<String, DumpProperty>) node
				.getProperties().clone();
		// Remove all but nesecityLevel
		{
			// The node starts with only nesecityLevel "2", so the first trial measures the match
			// count without any of its own properties.
			node.getProperties().clear();
			node.getProperties().put(
					"nesecityLevel",
					new DumpPropertyBuilder().setType("nesecityLevel").setValue(
							"2").build());
		}
		countMatches(); // create xpath
		// Greedy pass: each property is kept only if it lowers the count. For example, text cuts
		// 10 matches to 3 and is kept, class leaves 3 and is dropped, and id gives 1, which
		// returns immediately.
		for (String key : butNodeLevelProps.keySet()) {
			// Add property and test again
			node.getProperties().put(
					key, butNodeLevelProps.get(key));

			int count;
			try {
				count = countMatches();
			} catch (Exception e) {
				node.getProperties().remove(key);
				exception = e;
				countMatches(); // rebuild the xpath without the removed property
				throw e;
			}
			if (count < matchCount) {
				matchCount = count;
				bestResult = count;
				node.getProperties().put(
						"nesecityLevel",
						new DumpPropertyBuilder().setType("nesecityLevel")
								.setValue("4").build());
				if (count == 1) {
					applyLevels(node);
					return count;
				}
			} else {
				// Not better than last added so remove it.
				node.getProperties().remove(key);
			}
		}
		// Find the smallest combination of the kept properties giving the same match count
		ArrayList<DumpProperty> properties = new ArrayList<DumpProperty>();
		DumpProperty levelProperty = null;
		for (DumpProperty property : node.getProperties().values()) {
			if (property.getType().equals("nesecityLevel")) {
				levelProperty = property;
			} else {
				properties.add(property);
			}
		}
		// Tries subsets by increasing size. Within a subset, the count is checked after each added
		// property, so reaching matchCount partway through ends the search.
		Combinations<DumpProperty> propertyCombinations = new Combinations<DumpProperty>(
				new ArrayList<DumpProperty>(properties));
		boolean foundBestResult = false;

		for (int c = 1; c <= propertyCombinations.size; c++) {
			for (Set<DumpProperty> combo : propertyCombinations
					.getCombinations(c)) {
				node.getProperties().clear();
				node.getProperties().put(levelProperty.getType(),
						levelProperty);
				for (DumpProperty property : combo) {
					node.getProperties().put(property.getType(), property);
					if (countMatches() == matchCount) {
						foundBestResult = true;

						break;
					}
				}
				if (foundBestResult) {
					break;
				}
			}
			if (foundBestResult) {
				break;
			}
		}

		// Test best result of each child node combined with this node.
		for (final DumpNode child : node.getChildren()) {
			if (!hasLevel(child)) {
				// skip children that already have a level
				int res = findBestXPath(child);
				if (res < bestResult) {
					bestResult = res;
					// A child that improved the result raises this node's level to at least "3".
					if (Integer.parseInt(node
							.getPropertyValue("nesecityLevel")) < 3) {
						DumpProperty levelProp = new DumpPropertyBuilder()
								.setType("nesecityLevel").setValue("3").build();
						node.getProperties().put(
								"nesecityLevel", levelProp);
					}
					if (res == 1)
						return res;
				} else {
					// A failed child search aborts the whole recursion.
					if (res == Integer.MAX_VALUE)
						return res;
				}
			}
		}

		/* Attempt to remove some duplicates from relative to get a unique match */
		if (node.getParent() == null || hasLevel(node.getParent())) {
			if (node.getPropertyValue("nesecityLevel").equals("2")) {
				DumpProperty levelPropValHighest = new DumpPropertyBuilder()
						.setType("nesecityLevel").setValue("1").build();
				node.getProperties().put("nesecityLevel", levelPropValHighest);
			}
			applyLevels(node);
			return bestResult;
		}

		// Number of levels from the head up to this node's parent
		DumpNode ancestor = head;
		int depth = 0;
		while (ancestor != node.getParent()) {
			ancestor = ancestor.getParent();
			++depth;
		}

		// Maps the current matches into the copied tree via their hash codes.
		HashSet<DumpNode> baseMatch = new HashSet<>();
		for (DumpNode o : matches) {
			baseMatch.add(generator.getOriginalToCopy().get(o.hashCode()));
		}
		HashSet<DumpNode> relParentList = new HashSet<>();
		// Climbs each match depth-1 levels and keeps those that end up as siblings of this node,
		// the duplicates a position index could separate.
		for (DumpNode b : baseMatch) {
			DumpNode e = b;
			try {
				for (int level = 1; level < depth; ++level)
					e = e.getParent();
				if (e.getParent() == node.getParent())
					relParentList.add(e);
			} catch (Exception e1) {
				// match lies too close to the root
				continue;
			}
		}
		DumpNode nodeParent = node.getParent();
		// lowestPosition becomes 1 plus the number of such sibling duplicates.
		int position = -1, lowestPosition = 1; // assign first position to
												// target node if no indicator
												// found
		for (DumpNode child : nodeParent.getChildren()) {
			if (child == node) {
				position += lowestPosition;
			} else {
				if (relParentList.contains(child)) {
					lowestPosition++;
					// Sibling duplicates are marked with level "1", which excludes them from
					// applyLevels.
					child.getProperties().put(
							"nesecityLevel",
							new DumpPropertyBuilder()
									.setType("nesecityLevel")
									.setValue("1").build());
				}
			}
		}

		// Only add indicator if it is necessary.
		if (lowestPosition > 1) {
			applyLevels(node);

			DumpNode relTarget = node.getParent();
			// A nested generator, sharing config and levels flag, finds an XPath for the collapsed
			// parent to anchor the relative expression.
			relTarget.collapse();
			UniqueXPathGenerator generator = new UniqueXPathGenerator(
					relTarget, levelsEnabled, iterationLimit, this.config);
			// One "/*" step for each level between the head and the parent
			String traceAmendment = "";
			for (int g = 0; g < depth; ++g)
				traceAmendment += "/*";

			String relXPath = generator.getXPath2();
			iterations += generator.iterations;
			if (exception == null)
				exception = generator.exception;

			int begin = bestResult;
			String tmpXPath = xpath;
			for (int e = 0; e <= begin; ++e) {
				xpath = "(" + relXPath
						+ tmpXPath.replace("//*", traceAmendment) + ")[" + (e + 1)
						+ "]";

				if (queryMatches().contains(clickedElement)) {
					return 1;
				}

			}
			// If no index works, the plain expression is restored.
			xpath = tmpXPath;
			return bestResult;
		}

		// Extends the search to the parent, with the same level bump and early exits as for
		// children.
		int res = findBestXPath(node.getParent());
		if (res < bestResult) {
			bestResult = res;
			if (Integer.parseInt(node
					.getPropertyValue("nesecityLevel")) < 3) {
				DumpProperty levelProp = new DumpPropertyBuilder()
						.setType("nesecityLevel").setValue("3").build();
				node.getProperties().put("nesecityLevel",
						levelProp);
			}
			if (res == 1)
				return res;
		}
		if (res == Integer.MAX_VALUE)
			return res;

		applyLevels(node);
		return bestResult;
	}

	/**
	 * When levels are enabled, finds the smallest mix of this node's non-level properties and its
	 * children not at level "1" that still yields matchCount, and leaves the node with that mix.
	 */
	private void applyLevels(DumpNode node) {
		if (!levelsEnabled) {
			// levels not supported : skip level inclusion tests.
			return;
		}
		boolean foundBestResult = false;
		List<Object> nodes = new ArrayList<Object>();
		for (DumpNode child : node.getChildren()) {
			if (child.getProperties().containsKey(
					"nesecityLevel")
					&& !child.getPropertyValue("nesecityLevel")
							.equals("1"))
				nodes.add(child);
		}
		DumpProperty levelProperty = null;
		for (DumpProperty property : node.getProperties().values()) {
			if (property.getType().equals("nesecityLevel")) {
				levelProperty = property;
			} else {
				nodes.add(property);
			}
		}
		Combinations<Object> propertyCombinations = new Combinations<Object>(
				new ArrayList<Object>(nodes));
		// By size of combination
		for (int c = 1; c <= propertyCombinations.size; c++) {
			for (Set<Object> combo : propertyCombinations.getCombinations(c)) {
				node.getProperties().clear();
				node.collapse();
				node.getProperties().put(levelProperty.getType(),
						levelProperty);
				// Go through a set of properties and child nodes
				for (Object member : combo) {
					if (member instanceof DumpProperty) {
						node.getProperties().put(
								((DumpProperty) member).getType(),
								(DumpProperty) member);
					} else {
						node.setParent((DumpNode) member);
					}
				}
				// If current set is ok, exit testing
				if (countMatches() == matchCount) {
					foundBestResult = true;
					break;
				}

			}
			if (foundBestResult)
				break;
		}
	}

	public int getMatchCount() {
		return matchCount;
	}

	public long getDuration() {
		return duration;
	}

	public Exception getException() {
		return exception;
	}

	private int countMatches() {
		++iterations;
		try {
			// A builder error is only logged, so the previous xpath is queried again.
			xpath = "//*" + new XPathBuilder(head, current).getXPath();
		} catch (Exception e) {
			_log.error(e);
		}
		Set<DumpNode> tmpMatches = queryMatches();
		// Progress was made if the number of matches decreased
		if (tmpMatches.size() < matchCount)
			noProgressCount = 0;
		// Otherwise, if the match count did not go down then the count of
		// iterations with no progress
		else if (tmpMatches.size() >= matchCount)
			++noProgressCount;

		if (tmpMatches.size() > 0 && !tmpMatches.contains(clickedElement))
			throw new RuntimeException(
					"Unexpected: Current XPath doesn't match original element: "
							+ xpath);
		if (tmpMatches.size() < 1)
			throw new RuntimeException(
					"Unexpected: Current XPath doesn't match any element: "
							+ xpath);
		if (noProgressCount > iterationLimit) {
			// Reset before throwing so the next trial starts counting afresh.
			noProgressCount = 0;
			throw new RuntimeException("Too many iterations with no progress ("
					+ iterationLimit + ")." + "\n" + "Please contact "
					+ ProjectManager.getDefaultSupportEmail()
					+ " for a solution to this problem.");
		}
		return tmpMatches.size();
	}

	private Set<DumpNode> queryMatches() {
		try {
			DumpNode[] array = XPathFinder.getInstance().queryElements(xpath,
					relative, true, false);
			Set<DumpNode> set = new HashSet<>();
			for (DumpNode object : array)
				set.add(object);
			// The stored result is read again when climbing from matches in findBestXPath.
			return matches = set;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Returns the last expression built, which may be the indexed form produced in findBestXPath.
	 */
	public String getXPath2() {
		return xpath;
	}

	public int getIterations() {
		return iterations;
	}
}
