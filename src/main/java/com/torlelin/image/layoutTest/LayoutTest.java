/*
 * Holds a layout test: a named set of layout elements and of relations between them, stored as XML
 * files under the current project's layout folder. loadFromFile reads the Layout root, fills the
 * elements from the Elements section, then the relations from the Relations section, which are
 * parsed against the elements already loaded. buildDocument and saveToFile write the same
 * structure back. The add, update and remove methods edit both collections by string id, and
 * removing an element also edits the relations. createImageMap builds an empty zone-to-element
 * region map for the caller to fill, and toMap then consumes it, attaching regions to elements and
 * producing one map per relation.
 */
package com.torlelin.image.layoutTest;

import com.torlelin.device.screen.Frame2;
import com.torlelin.image.ImageRegion;
import com.torlelin.image.agent.InternalException;
import com.torlelin.imagestudio.model.ProjectManager;
import com.torlelin.utils.XMLUtils;

import java.awt.Color;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class LayoutTest implements Serializable {

    private String name;
    private Collection<LayoutElement> elements;
    private Collection<LayoutRelation> relations;
    /**
     * Keyed first by element zone, then by an ElementKey built from the element. It is non-null
     * only between createImageMap and toMap.
     */
    private Map<String, Map<ElementKey, ImageRegion>> imageMap;

    /**
     * Returns bare file names, not paths, so callers must resolve them against the layout folder
     * again. The folder is created first if it is missing, so listFiles has a directory to read.
     */
    public static String[] listLayoutFiles() {
        List<String> layouts = new ArrayList<>();
        File rootFolder = new File(ProjectManager.getInstance().getCurrentProject().getDirectory(), "layout");
        if (!rootFolder.exists()) {
            rootFolder.mkdir();
        }
        for (File file : rootFolder.listFiles()) {
            if (file.getName().endsWith(".xml")) {
                layouts.add(file.getName());
            }
        }
        return layouts.toArray(new String[0]);
    }

    public static String[] getElementNames() {
        return LayoutElement.attributeNames();
    }

    /**
     * Builds one row per element in the collection's iteration order. The collection is created
     * empty if it is null, so a fresh test yields a zero-length array instead of failing.
     */
    public String[][] getElementsData() {
        if (elements == null) {
            elements = new LinkedHashSet<>();
        }
        String[][] result = new String[elements.size()][];
        int i = 0;
		for (LayoutElement layoutElement : elements) {
			result[i++] = layoutElement.getValues();
		}
        return result;
    }

    /**
     * Returns null when no element has the given id.
     */
    public String[] getElementData(String id) {
        for (LayoutElement element : elements) {
            if (element.getId().equals(id)) {
                return element.getValues();
            }
        }
        return null;
    }

    public static String[] getRelationNames() {
        return LayoutRelation.getFieldNames();
    }

    public String[][] getRelationsData() {
        if (relations == null) {
            relations = new LinkedHashSet<>();
        }
        String[][] result = new String[relations.size()][];
        int i = 0;
		for (LayoutRelation layoutRelation : relations) {
			result[i++] = layoutRelation.getValues();
		}
		return result;
    }

    /**
     * Returns null when no relation has the given id.
     */
    public String[] getRelationData(String id) {
        for (LayoutRelation relation : relations) {
            if (relation.getId().equals(id)) {
                return relation.getValues();
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    /**
     * Call order matters: createImageMap must run first, or imageMap is null here. Each element
     * gets the region the caller stored for its zone and key, or null if none was stored. Clearing
     * imageMap afterwards means a second call needs a new createImageMap.
     */
    public Map<String, Map<String, ?>> toMap() {
        for (LayoutElement e : elements) {
            ImageRegion region = imageMap.get(e.getZone()).get(new ElementKey(e));
            e.setElement(region == null ? null : region);
        }
        imageMap = null;
        Map<String, Map<String, ?>> layout = new HashMap<>();
        for (LayoutRelation relation : relations) {
            // Each relation is refreshed from the current elements before it is converted. A later
            // relation with the same name replaces an earlier one in the result.
            relation.updateElements(elements);
            layout.put(relation.getName(), relation.toMap());
        }
        return layout;
    }

    /**
     * Parsed elements and relations are added to the existing collections, which are not cleared,
     * so loading into a filled instance can hit the duplicate checks.
     */
    public void loadFromFile(String fileName) {
        Document doc = loadDocument(fileName);
        doc.getDocumentElement().normalize();
        Element root = doc.getDocumentElement();
        if (!root.getNodeName().equals("Layout")) {
            throw new InternalException(null, "Layout test's XML is not valid. Layout teg not found",
                    InternalException.USER_INPUT_ERROR);
        }
        // The root must carry exactly one attribute, which is then read as the layout name.
        if (root.getAttributes().getLength() != 1) {
            throw new InternalException(null, "Layout test's XML is not valid. Layout teg has more than 1 attribute",
                    InternalException.USER_INPUT_ERROR);
        }
        setName(root.getAttribute("name"));
        // Two or fewer child nodes cannot hold both sections once whitespace text nodes are
        // counted, so this is a quick rejection before the walk below.
        if (root.getChildNodes().getLength() <= 2) {
            throw new InternalException(null, "Layout test's XML is not valid. Missing definitions", InternalException.USER_INPUT_ERROR);
        }
        Node nodeElements = root.getFirstChild();
        // Skips leading whitespace text and comment nodes until the first element child is
        // reached.
        while (nodeElements.getNodeType() != Node.ELEMENT_NODE) {
            nodeElements = nodeElements.getNextSibling();
        }
        if (!nodeElements.getNodeName().equals("Elements")) {
            throw new InternalException(null, "Layout test's XML is not valid. Elements teg not found", InternalException.USER_INPUT_ERROR);
        }
        parseElements(nodeElements);
        Node nodeRelations = nodeElements;
        // Moves at least one step past Elements, then skips non-element nodes to reach the next
        // element sibling, which must be Relations.
        do {
            nodeRelations = nodeRelations.getNextSibling();
        } while (nodeRelations.getNodeType() != Node.ELEMENT_NODE);
        if (!nodeRelations.getNodeName().equals("Relations")) {
            throw new InternalException(null, "Layout test's XML is not valid. Relations teg not found", InternalException.USER_INPUT_ERROR);
        }
        // Relations are parsed after elements because relation parsing receives the element
        // collection.
        parseRelations(nodeRelations);
    }

    public void saveToFile(String fileName) throws ParserConfigurationException, TransformerException {
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource source = new DOMSource(buildDocument());
        // Unlike loading, saving always resolves the name inside the project's layout folder.
        File layoutTest = new File(ProjectManager.getInstance().getCurrentProject().getDirectory() + File.separator + "layout" + File.separator + fileName);
        StreamResult result = new StreamResult(layoutTest);
        //formatting
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
        transformer.transform(source, result);
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Every element gets a null region placeholder under its zone, so the caller can see which
     * zone and key pairs to fill before toMap.
     */
    public Map<String, Map<ElementKey, ImageRegion>> createImageMap() {
        imageMap = new HashMap<>();
        for (LayoutElement e : elements) {
            if (!imageMap.containsKey(e.getZone())) {
                imageMap.put(e.getZone(), new HashMap<ElementKey, ImageRegion>());
            }
            imageMap.get(e.getZone()).put(new ElementKey(e), null);
        }
        return imageMap;
    }

    /**
     * Writes the layout name as the single root attribute, followed by the Elements section and
     * then the Relations section, which is the order loadFromFile expects. Both collections must
     * be non-null here.
     */
    public org.w3c.dom.Document buildDocument() throws ParserConfigurationException {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        Document document = documentBuilder.newDocument();
        Element layout = document.createElement("Layout");
        layout.setAttribute("name", getName());
        document.appendChild(layout);
        Element elements = document.createElement("Elements");
        layout.appendChild(elements);
        for (LayoutElement element : this.elements) {
            elements.appendChild(LayoutElement.toElement(document, element));
        }
        Element relationsParent = document.createElement("Relations");
        layout.appendChild(relationsParent);
        for (LayoutRelation relation : relations) {
            relationsParent.appendChild(relation.toElement(document));
        }
        return document;
    }

    /**
     * The name is first tried as a path as given; only if no such file exists is it taken relative
     * to the project's layout folder.
     */
    public void deleteFile(String fileName) {
        if (new File(fileName).exists()) {
            new File(fileName).delete();
        } else {
            new File(ProjectManager.getInstance().getCurrentProject().getDirectory() + File.separator + "layout" + File.separator + fileName).delete();
        }
    }

    /**
     * Makes sure both collections exist so buildDocument can iterate them, then writes an empty
     * layout. The checked XML exceptions are rethrown as InternalException with INTERNAL_ERROR.
     */
    public void createFromTemplate(String fileName) {
        if (elements == null) {
            elements = new LinkedHashSet<>();
        }
        if (relations == null) {
            relations = new LinkedHashSet<>();
        }
        try {
            saveToFile(fileName);
        } catch (ParserConfigurationException e) {
            throw new InternalException(e, "Can't create file from template", InternalException.INTERNAL_ERROR);
        } catch (TransformerException e) {
            throw new InternalException(e, "Can't create file from template", InternalException.INTERNAL_ERROR);
        }
    }

    private void addElementFromNode(Node node) {
        // Text, comment and other non-element children are ignored.
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            if (elements == null) {
                elements = new LinkedHashSet<>();
            }
            // A false return from add means an equal element is already in the set, and that is
            // reported as user input error.
            if (!elements.add(LayoutElement.parse(node))) {
                throw new InternalException(null, "Layout test got duplicate elements", InternalException.USER_INPUT_ERROR);
            }
        }
    }

    private void addRelationFromNode(Node node) {
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            if (relations == null) {
                relations = new LinkedHashSet<>();
            }
            // Equality is decided by LayoutRelation, so the same rejection applies to any relation
            // considered equal to one already present.
            if (!relations.add(LayoutRelation.parse(node, elements))) {
                throw new InternalException(null, "Duplicate Role id", InternalException.USER_INPUT_ERROR);
            }
        }
    }

    /**
     * The name is resolved the same way as in deleteFile: as a path if it exists, otherwise under
     * the project's layout folder.
     */
    private Document loadDocument(String fileName) {
        Document doc;
        if (new File(fileName).exists()) {
            doc = XMLUtils.parseFile(fileName, false);
        } else {
            doc = XMLUtils.parseFile(ProjectManager.getInstance().getCurrentProject().getDirectory() + File.separator + "layout" + File.separator + fileName, false);
        }
        return doc;
    }

    /**
     * Parse elements out of the XML and add them to the map
     *
     * @param nodeElements XML tag of Elements
     */
    private void parseElements(Node nodeElements) {
        Node node;
        if ((node = nodeElements.getFirstChild()) == null) {
            return;
        }
        addElementFromNode(node);
        while ((node = node.getNextSibling()) != null) {
            addElementFromNode(node);
        }
    }

    /**
     * Parse relations data from XML tag
     *
     * @param nodeRelations relations tag
     */
    private void parseRelations(Node nodeRelations) {
        Node node;
        if ((node = nodeRelations.getFirstChild()) == null) {
            return;
        }
        addRelationFromNode(node);
        while ((node = node.getNextSibling()) != null) {
            addRelationFromNode(node);
        }
    }

    /**
     * Add new empty element to the layout's elements
     *
     * @return id of the added element
     */
    public String addNewElement() {
        // nextElementId creates the collection when it is null, so the add below has a set to work
        // on.
        String id = nextElementId();
        elements.add(new LayoutElement(id));
        return id;
    }

    /**
     * Only purely numeric ids count. For example, ids "1", "3" and "a" give "4", and a layout with
     * no numeric ids gives "1". A digit string beyond the int range makes Integer.valueOf throw
     * NumberFormatException.
     */
    private String nextElementId() {
        Collection<Integer> ids = new ArrayList<>();
        if (elements == null) {
            elements = new LinkedHashSet<>();
        }
        for (LayoutElement e : elements) {
            if (e.getId().matches("\\d+")) {
                ids.add(Integer.valueOf(e.getId()));
            }
        }
        if (ids.isEmpty()) {
            return "1";
        }
        return String.valueOf(1 + Collections.max(ids));
    }

    public void removeElement(String id) {
        // The removal depends on equality matching an instance built from the id alone.
        elements.remove(new LayoutElement(id));
        Iterator<LayoutRelation> it = relations.iterator();
        while (it.hasNext()) {
            LayoutRelation relation = it.next();
            relation.removeElement(id);
            // A relation left with an empty element id string is dropped through the iterator,
            // which avoids a ConcurrentModificationException on the set.
            if (relation.getElementIds().isEmpty()) {
                it.remove();
            }
        }
    }

    /**
     * Keeps the given ids that appear in every relation's space-separated element id list. For
     * example, ids "1" and "2" with relations "1 2 3" and "2 4" yield {"2"}. When there are no
     * relations the result is empty rather than all ids.
     */
    public Set<String> getCommonRoles(String ... ids) {
        Set<String> commons = new LinkedHashSet<>(Arrays.asList(ids));
        if (relations.isEmpty()) {
            commons.clear();
        } else {
            for (LayoutRelation relation : relations) {
                commons.retainAll(Arrays.asList(relation.getElementIds().split(" ")));
            }

        }
        return commons;
    }

    /**
     * The id comes from nextRelationId, which creates the collection when it is null. A new
     * relation is named from its id, so id "3" gives "rule_3".
     */
    public String addNewRelation() {
        String id = nextRelationId();
        LayoutRelation relation = new LayoutRelation(id);
        relation.setName("rule_" + id);
        relations.add(relation);
        return id;
    }

    /**
     * Uses the same rule as nextElementId: the largest purely numeric id plus one, or "1" when
     * there is none.
     */
    private String nextRelationId() {
        Collection<Integer> ids = new ArrayList<>();
        if (relations == null) {
            relations = new LinkedHashSet<>();
        }
        for (LayoutRelation e : relations) {
            if (e.getId().matches("\\d+")) {
                ids.add(Integer.valueOf(e.getId()));
            }
        }
        if (ids.isEmpty()) {
            return "1";
        }
        return String.valueOf(1 + Collections.max(ids));
    }

    public void removeRelation(String id) {
        relations.remove(new LayoutRelation(id));
    }

    /**
     * Add new element with the given name and value
     *
     * @param name name of the element
     * @param value value of the element
     * @return id of the new element.
     */
    public String addElementWithValue(String name, String value, boolean isWeb) {
        // The element goes into the WEB zone when isWeb is true and the NATIVE zone otherwise,
        // always with index 0.
        String id = nextElementId();
        LayoutElement element = new LayoutElement(id);
        element.setValue(value);
        element.setZone(isWeb ? "WEB" : "NATIVE");
        element.setIndex(0);
        element.setName(name);
        this.elements.add(element);
        return id;
    }

    public void updateElement(String id, String field, String value) {
        List<LayoutElement> list = new ArrayList<>(this.elements);
        // The element is found through indexOf on a copy of the set. An unknown id makes indexOf
        // return -1, and get then throws IndexOutOfBoundsException.
        LayoutElement element = list.get(list.indexOf(new LayoutElement(id)));
        element.set(field, value);
    }

    public void updateRelation(String id, String field, String value) {
        // Only the first relation with a matching id is updated; an unknown id changes nothing.
        for (LayoutRelation relation : relations) {
            if (relation.getId().equals(id)) {
                relation.set(field, value);
                break;
            }
        }
    }

    public static String nextLayoutName() {
        String[] layouts = listLayoutFiles();
        int max = 0;
        for (String name : layouts) {
            if (name.matches("^layout_\\d+\\.xml$")) {
                // The substring drops the seven-character "layout_" prefix and the ".xml" suffix,
                // so "layout_12.xml" gives 12. The result then has no extension, for example
                // "layout_13".
                int id = Integer.parseInt(name.substring(7, name.length() - 4));
                max = max > id ? max : id;
            }
        }
        return "layout_" + (max + 1);
    }

    public void drawElements(Frame2 frame) {
        java.awt.Graphics graphics = frame.getImage().getGraphics();
        graphics.setColor(Color.green);
        // Elements whose edges raise LayoutException are skipped, so one bad element does not stop
        // the others from being drawn in green.
        for (LayoutElement e : elements) {
            try {
                graphics.drawRect(e.getLeftEdge(), e.getTopEdge(), e.getWidth(), e.getHeight());
            } catch (LayoutException ignored) {
            }
        }
    }
}
