/*
 * Produces an XPath predicate that identifies a start node through its own properties and those of
 * nearby nodes. buildXPath queues unvisited children, siblings and the parent, each with a
 * relation pattern. If the node's nesecityLevel is at least 2, it recurses into each queued node
 * and joins its attribute tests and the neighbors' predicates with and. The visited set spans the
 * whole recursion, so each node is claimed by one neighbor at most and the walk cannot cycle.
 */
package com.torlelin.image.locator;

import com.torlelin.device.DumpWebElement;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.dump.DumpProperty;
import com.torlelin.imagestudio.model.XPathUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Builds an XPath expression for selecting elements from the UI tree, based on a starting node.
 * The root node must be provided as context.
 */
public class XPathBuilder
{
    /**
     * Placeholder kept in relation patterns; appendConditions later swaps in the neighbor's
     * bracketed predicate, so ./parent::*PROPERTIES_HERE becomes ./parent::*[...].
     */
    private static final String PROPERTIES_HERE = "PROPERTIES_HERE";
    private static final String PRECEDING_PATTERN = "./preceding-sibling::*PROPERTIES_HERE";
    private static final String FOLLOWING_PATTERN = "./following-sibling::*PROPERTIES_HERE";
    private final DumpNode root;
    private final HashSet<DumpNode> visited = new HashSet<>();
    private String xpath;

    public XPathBuilder(DumpNode start, DumpNode root)
    {
        this.root = root;
        // The start node is marked first so that no neighbor's walk can queue it back.
        markVisited(start);
        xpath = buildXPath(start);
    }

    public String getXPath()
    {
        return xpath;
    }

    private void markVisited(DumpNode node)
    {
        visited.add(node);
    }

    /**
     * Nodes without nesecityLevel return the empty string. A non-numeric level makes
     * Integer.parseInt throw NumberFormatException.
     */
    private String buildXPath(DumpNode current)
    {
        String visibleRegions = "";

        LinkedList<Pair<String, DumpNode>> nodes = new LinkedList<>();
        // A set, so identical relation and predicate pairs collapse into one, and conditions come
        // out in hash order rather than tree order.
        Set<Pair<String, String>> xpaths = new HashSet<>();

        // current node children:
        for (DumpNode child : current.getChildren())
        {
            if (!visited.contains(child))
            {
                String patternToAdd = "./*" + PROPERTIES_HERE;

                if (child.getProperties().containsKey("nesecityLevel")&&
                    child.getPropertyValue("nesecityLevel").equals("5"))
                {
                    patternToAdd = "not(PROPERTIES_HERE)".replaceAll(PROPERTIES_HERE, patternToAdd);
                }

                nodes.add(new ImmutablePair<>(patternToAdd, child));
                markVisited(child);
            }
            else
            {
                // ignoring already visited node
            }
        }

        // current node siblings:
        if (current.getParent() != null)
        {
            // Siblings before current, found by identity, use the preceding-sibling axis; the rest
            // use following-sibling.
            boolean precedingSiblings = true;
            for (DumpNode sibling : current.getParent().getChildren())
            {
                if (sibling == current)
                {
                    precedingSiblings = false;
                }
                else
                {
                    if (!visited.contains(sibling))
                    {

                        String patternToAdd = precedingSiblings ? PRECEDING_PATTERN : FOLLOWING_PATTERN;
                        if (sibling.getProperties().containsKey("nesecityLevel")&&
                            sibling.getPropertyValue("nesecityLevel").equals("5"))
                        {
                            patternToAdd = "not(PROPERTIES_HERE)".replaceAll(PROPERTIES_HERE,
                                (precedingSiblings) ? PRECEDING_PATTERN : FOLLOWING_PATTERN);
                        }

                        nodes.add(new ImmutablePair<>(patternToAdd, sibling));
                        markVisited(sibling);
                    }
                    else
                    {
                        // ignoring already visited node
                    }
                }
            }

            // current node parent:
            if (!visited.contains(current.getParent()))
            {
                String patternToAdd = "./parent::*" + PROPERTIES_HERE;
                if (current.getParent().getProperties().containsKey("nesecityLevel")&&
                    current.getParent().getPropertyValue("nesecityLevel").equals("5"))
                {
                    patternToAdd = "not(PROPERTIES_HERE)".replaceAll(PROPERTIES_HERE, "./parent::*" + PROPERTIES_HERE);
                }
                nodes.add(new ImmutablePair<>(patternToAdd, current.getParent()));
                markVisited(current.getParent());
            }
            else
            {
                // ignoring already visited node
            }
        }

        //add attributes and conditions on related nodes
        if (current.getProperties().containsKey("nesecityLevel")&&
            Integer.parseInt(current.getPropertyValue("nesecityLevel")) >= 2)
        {
            // Only levels 4 and 5, and the root given to the constructor, add their own
            // attributes; levels 2 and 3 add only neighbor relations.
            if (current.getPropertyValue("nesecityLevel").equals("4") ||
                current.getPropertyValue("nesecityLevel").equals("5")||
                current == root)
            {
                // The map is cloned so removing nesecityLevel leaves the node untouched, and the
                // clone keeps insertion order.
                @SuppressWarnings("unchecked")
                LinkedHashMap<String , DumpProperty> copy = (LinkedHashMap<String, DumpProperty>) current.getProperties().clone();

                //remove level property
                copy.remove("nesecityLevel");

                //add all remaining properties as attribute conditions
                final Collection<DumpProperty> values = copy.values();

                for (Iterator<DumpProperty> iterator = values.iterator(); iterator.hasNext(); )
                {
                    DumpProperty dumpNodeInfo = iterator.next();
                    // The stripped value, passed through generateConcatForXPath, is compared to
                    // the attribute named by the property type. When it is null, only the
                    // attribute's existence is tested.
                    String iframe = DumpWebElement.stripIframeSuffix(dumpNodeInfo, current);
                    String key = "@" + dumpNodeInfo.getType() + (iframe == null ? "" : ("=" + XPathUtils.generateConcatForXPath(iframe)))
                        + (iterator.hasNext() ? " and " : "");

                    if (key.endsWith("=null"))
                    {
                        key.substring(0, key.length() - "=null".length());
                    }
                    visibleRegions += key;
                }
            }
            Pair<String, DumpNode> relation;
            String xpath;

            // Neighbors are built only here, so those queued by a node below level 2 stay visited
            // and are never built.
            while ((relation = nodes.pollFirst()) != null)
            {
                DumpNode node = relation.getRight();
                // the relation from the already visited nodes
                String nodeRel = relation.getLeft();
                if ((xpath = buildXPath(node)) != "")
                {
                    xpaths.add(new ImmutablePair<>(nodeRel, xpath));
                }
            }

            // Own attribute tests come first, followed by each neighbor relation with its
            // predicate filled in.
            String res = appendConditions(xpaths, visibleRegions);

            if (res != "")
            {
                res = "[" + res + "]";
            }

            return res;
        }
        return visibleRegions;
    }

    private String appendConditions(Set<Pair<String, String>> xpaths, String xpath)
    {
        Iterator<Pair<String, String>> xpathsIt = xpaths.iterator();
        // and is inserted only when both attribute tests and relations exist. quoteReplacement
        // keeps any $ or backslash in a predicate literal under replaceAll.
        if (xpathsIt.hasNext() && xpath != "")
        {
            xpath += " and ";
        }
        while (xpathsIt.hasNext())
        {
            Pair<String, String> node = xpathsIt.next();
            xpath += node.getLeft().replaceAll(PROPERTIES_HERE, Matcher.quoteReplacement(node.getRight())) +
                (xpathsIt.hasNext() ? " and " : "");
        }
        return xpath;
    }

}
