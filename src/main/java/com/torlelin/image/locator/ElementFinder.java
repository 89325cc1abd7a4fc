/*
 * Finds UI dump elements with XPath and turns matches into screen regions. Every search goes
 * through queryElements. It marks on-screen state using the options' clip, gets a DOM document for
 * the dump root, and evaluates the expression with the cmd:matches extension. It then maps DOM
 * hits back to DumpNode objects and can sort them by position. findAtPoint, findAll, findArray and
 * exists build on it, while findNth picks one match by index, optionally filtered by a clip
 * rectangle, and wraps its bounds in an ImageRegion.
 */
package com.torlelin.image.locator;

import com.torlelin.application.StudioConfig;
import com.torlelin.device.UIElementDumpNode;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.dumptree.DumpWriter;
import com.torlelin.image.ImageRegion;
import com.torlelin.image.agent.InternalException;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class ElementFinder
{
    /**
     * Created eagerly when the class loads; with the constructor private, getInstance is the only
     * way to reach it.
     */
    private static ElementFinder instance = new ElementFinder();

    public static ElementFinder getInstance()
    {
        return instance;
    }

    private ElementFinder()
    {

    }

    private static Logger _log = Logger.getLogger(ElementFinder.class);

    // true: an element must lie wholly inside the clip rectangle; false: its center is enough.
    private static boolean fullContainment = true;

    public DumpNode[] findAtPoint(Point p, DumpNode root, boolean withInvisible, boolean sorted)
    {
        String XNAME = (StudioConfig.automationMode) ? "dev_x" : "x";
        String YNAME = (StudioConfig.automationMode) ? "dev_y" : "y";
        String WNAME = (StudioConfig.automationMode) ? "dev_width" : "width";
        String HNAME = (StudioConfig.automationMode) ? "dev_height" : "height";

        final String xpath = "//*[not(@hidden='true' or @parentHidden='true')"
                + " and @" + XNAME + " <= " + p.x + " and (@" + XNAME + "+@" + WNAME + ") >= " + p.x
                + " and @" + YNAME + " <= " + p.y + " and (@" + YNAME + "+@" + HNAME + ") >= " + p.y
                + " and not(./descendant::*[not(@hidden='true' or @parentHidden='true')"
                + " and @" + XNAME + " <= " + p.x + " and (@" + XNAME + "+@" + WNAME + ") >= " + p.x
                + " and @" + YNAME + " <= " + p.y + " and (@" + YNAME + "+@" + HNAME + ") >= " + p.y + "])]";

        return findArray(xpath, root, withInvisible, sorted);
    }

    /**
     * The flag is static, so this changes the containment mode for every caller of the shared
     * instance; only isVisibleIn reads it.
     */
    public void setFullContainment(boolean fullContainment)
    {
        ElementFinder.fullContainment = fullContainment;
    }

    /**
     * Arrays.asList returns a fixed-size list backed by the array, so add and remove on the result
     * throw UnsupportedOperationException.
     */
    public List<DumpNode> findAll(String xpath, DumpNode root, boolean withInvisible, boolean sorted)
    {
        return Arrays.asList(queryElements(xpath, root, SearchOptionsFactory.withVisible(withInvisible).setSorted(sorted)));
    }

    public DumpNode[] findArray(String xpath, DumpNode root, boolean withInvisible, boolean sorted)
    {
        return queryElements(xpath, root, SearchOptionsFactory.withVisible(withInvisible).setSorted(sorted));
    }

    /**
     * When the argument is true, any overlap of o with c is enough; otherwise the static field
     * picks the test. For example, c = (0, 0, 100, 100) and o = (90, 90, 20, 20) give center (100,
     * 100), which Rectangle.contains rejects because the far edges are excluded.
     */
    public boolean isVisibleIn(Rectangle c, Rectangle o, boolean fullContainment)
    {
        Point elementCenter = new Point((o.x + (o.width / 2)), (o.y + (o.height / 2)));
        // intersecting is enough when allowed; otherwise the whole element, or only its center, must be inside
        return fullContainment && c.intersects(o)
            || (ElementFinder.fullContainment ? c.contains(o) : c.contains(elementCenter));
    }

    /**
     * Returns the region of the zero-based nth match in position order, or null when root is null
     * or too few matches qualify. With clipRect set, only matches passing isVisibleIn count,
     * tested against totalArea when fullContainment is true and against clipRect otherwise.
     */
    public ImageRegion findNth(int nth, Rectangle clipRect, boolean fullContainment, Rectangle totalArea, String xpath, DumpNode root)
    {
        if (root != null)
        {
            DumpNode[] matches = findArray(xpath, root, false, true); // true - sorts by position
            if (clipRect != null)
            {
                int matchingElements = 0;
                //iterate over the matching array to get the nth visible element and return it
                for (DumpNode node : matches)
                {
                    // check whether the element is visible in the clip area
                    if (isVisibleIn((fullContainment) ? totalArea : clipRect, new Rectangle(node.getScreenBounds().x, node.getScreenBounds().y,node.getScreenBounds().width,node.getScreenBounds().height), fullContainment))
                    {
                        // The index is checked before the counter grows, so nth = 1 returns the
                        // second visible match.
                        if (matchingElements == nth)
                        {
                            DumpNode ret = node;
                            Point center = new Point(ret.getScreenBounds().x + ret.getScreenBounds().width / 2, ret.getScreenBounds().y + ret.getScreenBounds().height / 2);
                            return ImageRegion.newBuilder().withPositionXY(ret.getScreenBounds().x,
                                ret.getScreenBounds().y).withWidth(ret.getScreenBounds().width)
                                .withHeight(ret.getScreenBounds().height).withCenter(center).withSearchElement(ret).build();
                        }
                        matchingElements++;
                    }
                    else
                    {
                        _log.warn("Element identified by xpath: " + xpath + " is found but not wholly visible on screen.");
                    }
                }

                //If the "nth" matching element with given bounds not found, return null.
                _log.warn("Element identified by xpath: " + xpath + " is not found.");
                return null;
            }
            else if (matches.length > nth)
            {
                //Return the image region of the nth matching element
                DumpNode ret = matches[nth];

                // Leaf nodes take their region from getBounds truncated to int, other nodes from
                // getScreenBounds. The center rounds halves down, so (10, 20, 31, 41) gives (25,
                // 40).
                if (ret.isLeaf())
                {
                    Point center = new Point((int) ret.getBounds().getX() + ((int) ret.getBounds().getWidth()) / 2, (int) ret.getBounds().getY() + ((int) ret.getBounds().getHeight()) / 2);
                    return ImageRegion.newBuilder().withPositionXY((int) ret.getBounds().getX(),
                        (int) ret.getBounds().getY()).withWidth((int) ret.getBounds().getWidth())
                            .withHeight((int) ret.getBounds().getHeight()).withCenter(center).withSearchElement(ret).build();
                }
                else
                {
                    Point center = new Point(ret.getScreenBounds().x + ret.getScreenBounds().width / 2, ret.getScreenBounds().y + ret.getScreenBounds().height / 2);
                    return ImageRegion.newBuilder().withPositionXY(ret.getScreenBounds().x,
                        ret.getScreenBounds().y).withWidth(ret.getScreenBounds().width).withHeight(ret.getScreenBounds().height).withCenter(center).withSearchElement(ret).build();
                }
            }
            else
            {
                _log.debug("The index provided by user is higher than the number of matching elements found.(Found = " + matches.length + " matching elements)");
                return null;
            }
        }
        else return null;
    }

    /**
     * True when queryElements yields at least one element under these options, clip and document
     * choice included.
     */
    public boolean exists(DumpNode root, String xpath, SearchOptions options)
    {
        DumpNode[] foundElements = ElementFinder.getInstance().queryElements(xpath, root, options);
        if (foundElements == null || foundElements.length <= 0)
        {
            return false;
        }
        else return true;
    }

    public DumpNode[] queryElements(String xpath, DumpNode root, SearchOptions options)
    {
        // Two-character backslash-n sequences become real newlines, then a leading xpath= or
        // xpath:= is dropped in any letter case, so XPATH=//button runs as //button.
        String expression = xpath.replace("\\n", "\n");
        expression = expression.replaceFirst("(?i)^xpath[:]?=", "");

        // A new XPath object per call keeps the namespace context and function resolver local to
        // this query.
        XPath x = XPathFactory.newInstance().newXPath();

        // QName(String, String) takes the namespace URI first, so the function is matches in the
        // namespace whose URI is cmd, and the resolver answers only that name.
        QName matchesFunc = new QName("cmd", "matches");
        x.setNamespaceContext(new SingleNamespaceContext("cmd", matchesFunc.getNamespaceURI()));
        x.setXPathFunctionResolver(new MatchesFunctionResolver2(this, matchesFunc));

        XPathExpression compiledExpression = null;

        Document doc;
        try
        {
            // we need to mark the dump with onScreen attributes
            UIElementDumpNode.markOnScreen(root, options
                .getClip());
            // Marking runs before either document is obtained. Failure to get the document is
            // reported as an internal error, not a user input error.
            if (options.isCustomDocument())
            {
                doc = DumpWriter.toXmlDocument(root, true);
            }
            else
            {
                doc = root.getDocument();
            }
        }
        catch (Exception e)
        {
            _log.error("Fail to create document", e);

            throw new InternalException(e, "Fail to create document", InternalException.INTERNAL_ERROR
            );
        }

        Object results = null;
        try
        {
            // Compile and evaluation failures are both reported as user input errors, with the
            // cause's message appended.
            compiledExpression = x.compile(expression);
            results = compiledExpression.evaluate(doc, XPathConstants.NODESET);
        }
        catch (XPathExpressionException e)
        {
            _log.error("Exception while compiling xpath '" + expression + "'", e);
            throw new InternalException(e, "Exception while compiling xpath '" + expression + "': "
                + e.getCause().getMessage(), InternalException.USER_INPUT_ERROR
            );
        }

        NodeList nodes = (NodeList) results;
        ArrayList<DumpNode> copy = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); ++i)
        {

            // Each DOM node carries its DumpNode as user data under a fixed key, which is how
            // XPath hits become dump elements again.
            DumpNode node = (DumpNode) nodes.item(i).getUserData("experitest");

            if (!node.isEnabled())
            {
                copy.add(node);
            }
        }
        DumpNode[] ret = copy.toArray(new DumpNode[0]);
        // Without sorting, the array keeps the order of the returned NodeList.
        if (options.isSorted())
        {
            Arrays.sort(ret, new ElementOrderComparator2(this));
        }
        return ret;
    }
}
