/*
 * Holds one element of a layout test: its identifying attributes plus an image region, and turns
 * that region into edge coordinates and sizes for layout checks. An element is written to and read
 * from an XML element node by toElement and parse, and can be edited one table column at a time
 * through set, whose column order comes from attributeNames. Equality and hashing use only the id.
 * Measuring requires setElement to have been called first, even with null.
 */
package com.torlelin.image.layoutTest;

import com.torlelin.image.ImageRegion;
import com.torlelin.image.agent.InternalException;

import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A class representing a Layout element.
 */
public class LayoutElement {
  private String id;
  private String name;
  private String zone;
  private String value;
  private Integer index;
  /**
   * Region measured by the edge getters; null may be assigned, but measuring it then raises
   * LayoutException.
   */
  private volatile ImageRegion element;
  /**
   * Records that setElement was called, so an element never given a region can be told apart from
   * one given null.
   */
  private boolean elementSet = false;

  /**
   * Column names in the positions that set() switches on; the fourth column is labelled element
   * but maps to the value field.
   */
  static public String[] attributeNames() {
    return new String[] { "id", "name", "zone", "element", "index" };
  }

  /**
   * Get an array of attribute value to be used as row in a table
   */
  public String[] getValues() {
    // A null index appears here as the text null.
    return new String[] { id, name, zone, value, String.valueOf(index) };
  }

  /**
   * generate layout element with id and default name: element_<id>
   */
  public LayoutElement(String id) {
    // setId runs first, so an id containing a space throws before any other field is set.
    setId(id);
    setName("element_" + id);
    setIndex(0);// by default the index will be 0.
  }

  /**
   * Depends on id alone, matching equals, so elements that differ only in name, zone, value, index
   * or region hash and compare alike; a new LayoutElement built from just an id can therefore find
   * or remove a stored one.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((id == null) ? 0 : id.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    LayoutElement other = (LayoutElement) obj;
    if (id == null) {
      if (other.id != null) {
        return false;
      }
    } else if (!id.equals(other.id)) {
      return false;
    }
    return true;
  }

  public String getId() {
    return id;
  }

  /**
   * Set the id only if it doesn't contains ' '
   */
  public void setId(String id) {
    if (id != null && id.contains(" ")) {
      throw new InternalException(null, "Layout relation id can't contain ' '", InternalException.USER_INPUT_ERROR);
    }
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setIndex(Integer index) {
    this.index = index;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getZone() {
    return zone;
  }

  public void setZone(String zone) {
    this.zone = zone;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public ImageRegion getElement() {
    return element;
  }

  public void setElement(ImageRegion element) {
    elementSet = true;
    this.element = element;
  }

  public boolean isSet() {
    return elementSet;
  }

  public int getLeftEdge() throws LayoutException {
    return measureEdge('l');
  }

  public int getRightEdge() throws LayoutException {
    return measureEdge('r');
  }

  public int getTopEdge() throws LayoutException {
    return measureEdge('t');
  }

  public int getBottomEdge() throws LayoutException {
    return measureEdge('b');
  }

  public int getWidth() throws LayoutException {
    return measureEdge('w');
  }

  public int getHeight() throws LayoutException {
    return measureEdge('h');
  }

  /**
   * Measure the value inside the element region - The edge can be: r for right edge l for left edge t for top edge b for bottom edge h for
   * the height w for the width
   */
  private int measureEdge(char edge) throws LayoutException {
    // An element never given a region is an internal failure, while one given a null region raises
    // a LayoutException the layout test can report.
    if (!isSet()) {
      throw new InternalException(null, "Can't run Layout test on un-initialized elements", InternalException.OPERATION_FAILURE);
    }
    if (element == null) {
      throw new LayoutException(LayoutErrorCode.NULL_ELEMENT);
    }
    int ret = 0;
    // bottom and right fall through to add the top / left offset
    switch (edge) {
    // For a region at (10,20) of size 30x40, 'b' gives 40+20=60, 'r' gives 30+10=40, 'h' gives 40
    // and 't' gives 20.
    case 'b':
    case 'h':
      ret = element.getHeight();
      if (edge == 'h') {
        break;
      }
    case 't':
      ret = ret + element.getPosition().y;
      break;
    case 'r':
    case 'w':
      ret = element.getWidth();
      if (edge == 'w') {
        break;
      }
    case 'l':
      ret = ret + element.getPosition().x;
      break;
    // Any character other than l, r, t, b, w or h is rejected; the public getters pass only those
    // six.
    default:
      throw new RuntimeException("edge must be one of the following 'r'/'l'/'d'/'u'/'w'/'h'");
    }
    return ret;
  }

  /**
   * Generate an XML element from the LayoutElement item
   */
  public static Element toElement(Document doc, LayoutElement view) {
    Element e = doc.createElement("element");
    e.setAttribute("id", view.getId());
    e.setAttribute("name", view.getName());
    e.setAttribute("zone", view.getZone());
    e.setAttribute("value", view.getValue());
    // A null index is written as the text null, which getIntAttribute reads back as 0.
    e.setAttribute("index", String.valueOf(view.getIndex()));
    return e;
  }

  /**
   * Perform the reverse action of toElement
   */
  public static LayoutElement parse(Node ielement) {
    NamedNodeMap nodeMap = ielement.getAttributes();
    // The constructor's default name and index 0 are overwritten below; every attribute must be
    // present or getStringAttribute throws.
    LayoutElement ans = new LayoutElement(getStringAttribute(nodeMap, "id"));
    ans.setName(getStringAttribute(nodeMap, "name"));
    ans.setZone(getStringAttribute(nodeMap, "zone"));
    ans.setValue(getStringAttribute(nodeMap, "value"));
    ans.setIndex(getIntAttribute(nodeMap, "index"));
    return ans;
  }

  private static int getIntAttribute(NamedNodeMap map, String attName) {
    String ans = getStringAttribute(map, attName);
    // An empty string or the word null in any letter case gives 0; other non-numeric text makes
    // Integer.parseInt throw NumberFormatException.
    if (ans == null || ans.equalsIgnoreCase("null") || ans.isEmpty()) {
      return 0;
    }
    return Integer.parseInt(ans);
  }

  private static String getStringAttribute(NamedNodeMap nodeMap, String attName) {
    // A missing attribute other than id reads the id recursively to name the element in the
    // message; if the id is missing too, that inner call throws the id message instead.
    if (nodeMap.getNamedItem(attName) == null) {
      if ("id".equals(attName)) {
        throw new InternalException(null, "The element's attribute \"" + attName + "\" is missing from the Layout test",
            InternalException.USER_INPUT_ERROR);
      } else {
        String id = getStringAttribute(nodeMap, "id");
        throw new InternalException(null, "The element with id=" + id + " is missing attribute \"" + attName + "\" in the Layout test",
            InternalException.USER_INPUT_ERROR);
      }
    }

    return nodeMap.getNamedItem(attName).getNodeValue();
  }

  public Integer getIndex() {
    return index;
  }

  /**
   * Set an attribute by its name; the name is matched by its position in attributeNames()
   */
  public void set(String attName, String attValue) {
    // Only name, zone, element (stored as value) and index are handled; any other name, including
    // id, leaves the object unchanged, since indexOf gives -1 for unknown names and no case
    // matches.
    int index = Arrays.asList(attributeNames()).indexOf(attName);
    switch (index) {
    case 1:
      setName(attValue);
      break;
    case 2:
      setZone(attValue);
      break;
    case 3:
      setValue(attValue);
      break;
    case 4:
      // Integer.valueOf throws NumberFormatException for non-numeric text.
      setIndex(Integer.valueOf(attValue));
      break;
    }
  }
};
