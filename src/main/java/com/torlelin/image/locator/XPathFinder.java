package com.torlelin.image.locator;

import com.torlelin.device.UIElementDumpNode;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.dumptree.DumpWriter;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.deviceactions.analyzer.DeviceElementClassifier;
import com.torlelin.utils.Reporter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Singleton entry point for XPath queries and unique-XPath generation over device dump trees.
 */
public class XPathFinder {

	private static Logger _log = Logger.getLogger(XPathFinder.class);

	private static XPathFinder instance = new XPathFinder();	

	public static XPathFinder getInstance() {
		return instance;
	}

	private XPathFinder() {
		// Nothing
	}
	
	/** Creates a generator of a unique XPath for the given element, using the configured iteration limit. */
	public UniqueXPathGenerator generateXPath(DumpNode node) {
		return create(node, -1);
	}
	
	/** 
	 * Creates a generator of a unique XPath for the given element.
	 * @param limit maximum iterations without progress; a non-positive value uses the configured limit
	 */
	public UniqueXPathGenerator create(DumpNode node, int limit) {
		return new UniqueXPathGenerator(node, limit);
	}

	/** Creates a generator of a unique XPath for the given element, using a DeviceElementClassifier if requested. */
	public UniqueXPathGenerator create(DumpNode node, int limit, boolean levelsEnabled) {
		if (levelsEnabled) {
			DeviceElementClassifier classifier = new DeviceElementClassifier(true);
			return new UniqueXPathGenerator(node, true, limit, classifier);
		}
		return new UniqueXPathGenerator(node, true, limit, null);
	}

	/** Returns an XPath identifying the given element; generation errors are logged and optionally reported. */
	public String generateXPath(DumpNode node, boolean levelsEnabled, boolean reportException) {
		// Passing -1 as the limit makes the generator fall back to the configured no-progress
		// iteration limit.
		UniqueXPathGenerator generator = create(node, -1, levelsEnabled);
		_log.warn(generator.getException());
		// A generation exception is only reported when the returned XPath does not match exactly
		// this node. A partial result that still resolves uniquely is kept silently.
		if (generator.getException() != null) {
			DumpNode[] nodes = null;
			try {
				DumpNode parnt = node.getNextSibling();
				nodes = queryElements(generator.getXPath2(), parnt, false, false);
			} catch (Exception e) {
				// ignore
			}
			// Nodes are compared by identity, so the query must return the very same DumpNode
			// instance, not an equal copy.
			if (nodes == null || nodes.length != 1 || nodes[0] != node) {
				// Exception occured on newly generated xpath.
				int cnt = generator.getMatchCount()==Integer.MAX_VALUE? 0 : generator.getMatchCount();
				String msg = "An error occured during xpath generation process:\n"+ 
					generator.getException().getLocalizedMessage() + "\n" +
					"Generation process took "+(generator.getDuration()/1000)+" sec. and "+generator.getIterations()+" iterations.\n"+
					cnt+" elements match the found xpath";
				_log.info(msg);
				if (reportException) {
					Reporter.reportError(msg, "XPath Error");
				}
			}
		}
		// The XPath is returned even after a failure, so callers may receive a non-unique or null
		// expression.
		return generator.getXPath2();
	}
	
	
	/**
	 * Query an xpath against given element. Nodes are first marked as on screen or not
	 * (see {@link UIElementDumpNode#markOnScreen}). The result is sorted by screen position if the options ask for it.
	 */
	public DumpNode[] queryElements(String xpath, DumpNode relative, SearchOptions options) {
		xpath = xpath.replace("\\n", "\n").replaceFirst("(?i)^xpath[:]?=", "");

		XPath path = XPathFactory.newInstance().newXPath();

		// The function is reachable in expressions as cmd:matches(node, regex). The prefix bound
		// in the namespace context must match the QName resolved below.
		final QName qname = new QName("cmd","matches");
		path.setNamespaceContext(new SingleNamespaceContext("cmd", qname.getNamespaceURI()));
		path.setXPathFunctionResolver(new MatchesFunctionResolver(this, qname));
		Document doc = null;
		
		NodeList nodelist = null;
		XPathExpressionException ex = null;
		{ // get dumptree. 
			try {
				// Marking must run before the document is built, because the on-screen state is
				// part of what the XPath can test.
				UIElementDumpNode.markOnScreen(relative, options.getClip()); // mark all nodes as onScreen or not onScreen.
				if (options.isCustomDocument()) {
					doc = DumpWriter.toXmlDocument(relative,true);
				} else {
					doc = relative.getDocument();
				}
			} catch (Exception e) {
				_log.error("Fail to create document", e);
				throw new InternalException(e, "Fail to create document", InternalException.INTERNAL_ERROR);
			}
		}

		{ // get NodeList
			try {
				nodelist = (NodeList) path.compile(xpath).evaluate(doc, XPathConstants.NODESET);
			} catch (XPathExpressionException e) {
				ex = e;
			}
		}
		if (ex != null) {
			_log.error("Exception while compiling xpath '"+xpath+"'", ex);
			// This assumes the compile exception carries a cause. An exception without one fails
			// here with a NullPointerException instead of the user-input error.
			String interaction = ex.getCause().getMessage();
			throw new InternalException(ex, "Exception while compiling xpath '"+xpath+"': "+interaction, InternalException.USER_INPUT_ERROR);
		}
		List<DumpNode> res = new ArrayList<DumpNode>();
		for (int i = 0; i < nodelist.getLength(); i++) {
			Node ui2 = nodelist.item(i);
			// Each DOM node carries its originating DumpNode under the "experitest" key. This is
			// how results map back to the dump tree.
			final DumpNode object = (DumpNode) ui2.getUserData("experitest");
			res.add(object);
		}

		final DumpNode[] sres = res.toArray(new DumpNode[0]);
		// Without sorting, results stay in document order as returned by the XPath engine.
		if (options.isSorted()) {
			Arrays.sort(sres, new ElementOrderComparator(this));
		}
		return sres;
	}

	/**
	 * Query an xpath against given element. Nodes are first marked as on screen or not
	 * (see {@link UIElementDumpNode#markOnScreen}). The result is sorted by screen position if requested.
	 */
	public DumpNode[] queryElements(String xpath, DumpNode relative, boolean includeChildren, boolean sort) {
		return queryElements(xpath, relative, SearchOptionsFactory.withVisible(includeChildren).setSorted(sort));
	}
}
