package com.torlelin.image.layoutTest;

import com.torlelin.image.agent.InternalException;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * This class represents a Layout relation that one or more test case verify.
 */
public class LayoutRelation {
  private String id;
  private String name;
  private EnumSet<RelationType> relationTypes;
  /**
   * A LinkedHashSet keeps element order for serialization; since elements are equal by id, each id
   * appears at most once.
   */
  private Collection<LayoutElement> elements;

  public LayoutRelation(String id) {
    setId(id);
  }

  /**
   * Hash and equality use only id; setId rejects null by throwing on the contains call.
   */
  @Override
  public int hashCode() {
    return id.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof LayoutRelation) {
      return id.equals(((LayoutRelation) obj).id);
    }
    return false;
  }

  /**
   * get the column names of the fields.
   */
  public static String[] getFieldNames() {
    return RelationField.getNames();
  }

  /**
   * Get the values to display on a table when printing this element.
   */
  public String[] getValues() {
    return new String[] { id, name, getElementIds(), getRelationTypeNames() };
  }

  public String getId() {
    return id;
  }

  /**
   * Set the layout relation id - the id can't contain ' '.
   */
  public void setId(String id) {
    if (id.contains(" ")) {
      throw new InternalException(null, "Layout relation id can't contain ' '", InternalException.USER_INPUT_ERROR);
    }
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Represent the relation as a Map in the following way: result.get("Layout") = name of the relation. result.get(<relation.name()>) =
   * result of that relation type on the elements. result.get("Layout_elements") = the element ids with their names
   */
  public Map<String, ?> toMap() {
    Map<String, Object> ret = new HashMap<String, Object>();
    ret.put("Layout", name);
    // When relationTypes is null, only "Layout" is put in the map.
    if (relationTypes != null) {
      for (RelationType relType : relationTypes) {
        // Requires elements to be set; a relation that was never parsed or serialized has null
        // elements and throws here.
        ret.put(relType.name(), relType.evaluate(elements.toArray(new LayoutElement[0])));
        StringBuilder sb = new StringBuilder();
        for (LayoutElement element : elements) {
          // Builds "{{(id)name},{(id)name}}"; with no elements the text is empty.
          if (sb.length() == 0) {
            sb.append("{");
          } else {
            sb.append(",");
          }
          sb.append("{(").append(element.getId()).append(")").append(element.getName()).append("}");
        }
        if (sb.length() > 0) {
          sb.append("}");
        }
        // Rebuilt the same way for every relation type; the result is the same each time.
        ret.put("Layout_elements", sb.toString());
      }
    }
    return ret;
  }

  /**
   * Generate an XML element from this relation
   */
  public Element toElement(Document doc) {
    Element e = doc.createElement("relation");
    e.setAttribute("id", id);
    e.setAttribute("name", name);
    e.setAttribute("elements", getElementIds());
    e.setAttribute("tests", getRelationTypeNames());
    return e;
  }

  /**
   * Perform the reverse action of toElement
   */
  public static LayoutRelation parse(Node irelation, Collection<LayoutElement> elements) {
    NamedNodeMap nodeMap = irelation.getAttributes();
    LayoutRelation ans = new LayoutRelation(nodeMap.getNamedItem("id").getNodeValue());
    ans.setName(nodeMap.getNamedItem("name").getNodeValue());
    ans.parseElements(nodeMap.getNamedItem("elements").getNodeValue(), elements);
    ans.parseRelationTypes(nodeMap.getNamedItem("tests").getNodeValue());
    return ans;
  }

  /**
   * Get a string that hold all the element ids that this relation check (separated by spaces)
   */
  public String getElementIds() {
    // Starts an empty set when elements is null, so removeElement and set(ELEMENTS) can use it
    // afterwards.
    if (elements == null) {
      elements = new LinkedHashSet<LayoutElement>();
    }
    StringBuilder sb = new StringBuilder();
    for (LayoutElement element : elements) {
      if (sb.length() > 0) {
        sb.append(" ");
      }
      sb.append(element.getId());
    }
    return sb.toString();
  }

  /**
   * Get a string that hold all the relation names that this relation check (separated by spaces)
   */
  private String getRelationTypeNames() {
    if (relationTypes == null) {
      relationTypes = EnumSet.noneOf(RelationType.class);
    }
    StringBuilder sb = new StringBuilder();
    for (RelationType type : relationTypes) {
      if (sb.length() > 0) {
        sb.append(" ");
      }
      sb.append(type.name());
    }
    return sb.toString();
  }

  /**
   * Set the relation types that this relation should check (relation1, relation2...)
   */
  private void parseRelationTypes(String relations) {
    relationTypes = EnumSet.noneOf(RelationType.class);
    // An empty attribute means no tests. A name that is not a RelationType throws
    // IllegalArgumentException.
    if (relations.isEmpty()) {
      return;// This element doesn't check any relation so just return empty collection.
    }
    for (String relName : relations.split(" ")) {
      relationTypes.add(RelationType.valueOf(relName));
    }
  }

  /**
   * Set the elements included in this relation based on the given space separated ids and the elements collection.
   */
  private void parseElements(String elementIds, Collection<LayoutElement> elements) {
    // An empty string means a relation with no elements, so it gives no ids.
    String[] ids = elementIds.isEmpty() ? new String[0] : elementIds.split(" ");
    this.elements = new LinkedHashSet<LayoutElement>();
    for (String id : ids) {
      // Takes the matching instances from the shared collection, so the relation holds the same
      // objects the layout holds.
      for (LayoutElement la : elements) {
        if (la.getId().equals(id)) {
          this.elements.add(la);
        }
      }
    }

    // A repeated id collapses in the set, so it also counts as a mismatch here.
    if (ids.length != this.elements.size()) {
      StringBuilder err = new StringBuilder();
      err.append("Internal Error when looking for elements with id '").append(elementIds).append("': Can't find elements with the following id");
      for (String id : ids) {
        // Works because LayoutElement equality uses only id, so a new element stands in for the
        // stored one.
        if (!elements.contains(new LayoutElement(id))) {
          err.append(" '").append(id).append('\'');
        }
      }
      throw new InternalException(null, err.toString(), InternalException.USER_INPUT_ERROR);
    }
  }

  /**
   * Remove LayoutElement from relation
   */
  public void removeElement(String value) {
    elements.remove(new LayoutElement(value));
  }

  /**
   * Set a relation field by its label
   */
  public void set(String attName, String attValue) {
    // An unknown label makes fromLabel return null, and switching on null throws
    // NullPointerException. ID is not handled, so it is ignored.
    switch (RelationField.fromLabel(attName)) {
    case NAME:
      setName(attValue);
      break;
    case RELATIONS:

      EnumSet<RelationType> relations = EnumSet.noneOf(RelationType.class);
      if (!attValue.isEmpty()) {
        for (String rel : attValue.split(" ")) {
          relations.add(RelationType.valueOf(rel));
        }
      }
      relationTypes = relations;
      break;
    case ELEMENTS:
      // Puts in new placeholder elements that hold only an id; updateElements can swap in the real
      // instances later.
      elements.clear();
      for (String id : attValue.split(" ")) {
        elements.add(new LayoutElement(id));
      }
      break;
    }
  }

  /**
   * Move the elements of this relation that are also in the given collection to the end of the set, in the order of the given collection.
   */
  public void updateElements(Collection<LayoutElement> elements) {
    // Because equality is by id, removing and re-adding swaps each placeholder for the given
    // instance. For example, with [a,b,c] and given [c,a], the result is [b,c,a].
    Collection<LayoutElement> added = new LinkedHashSet<LayoutElement>();
    added.addAll(elements);
    added.retainAll(this.elements);
    this.elements.removeAll(added);// remove the items found in both
    this.elements.addAll(added);// add them again at the end of the set.
  }
}
