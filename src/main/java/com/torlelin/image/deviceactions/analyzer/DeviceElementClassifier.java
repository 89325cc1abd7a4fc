/*
 * Classifies device UI dump nodes by platform and builds labels, property keys and web view lists
 * from their properties. The platform name derived from a node's class picks entries in static
 * tables of editable class names, attribute names and registered platform classes. Property names
 * depend on StudioConfig.useNewNames, so the same node is read through different keys under each
 * setting. A single DEFAULT instance is created when the class initializes and is registered with
 * ServiceRegistry.
 */
package com.torlelin.image.deviceactions.analyzer;

import com.torlelin.application.StudioConfig;
import com.torlelin.device.AndroidAutomatorDumpNode;
import com.torlelin.device.DumpBridge;
import com.torlelin.device.DumpWebElement;
import com.torlelin.device.ServiceRegistry;
import com.torlelin.device.UiElementNode;
import com.torlelin.device.UIElementDumpNode;
import com.torlelin.device.ViewNode;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.dumptree.DumpTreeNode;
import com.torlelin.image.agent.qtpaddin.MObject;
import com.torlelin.image.agent.qtpaddin.MWebView;
import com.torlelin.image.agent.wp.WPNode;
import com.torlelin.image.locator.PropertyKey;
import com.torlelin.image.locator.PropertyKeyProvider;
import com.torlelin.imagestudio.model.DeviceType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class DeviceElementClassifier implements DumpBridge, PropertyKeyProvider {

	/**
	 * When true, text is never a required property key.
	 */
	private final boolean strictMatch;
	/**
	 * The private constructor registers this instance with ServiceRegistry; the public
	 * constructors don't.
	 */
	public final static DeviceElementClassifier DEFAULT = new DeviceElementClassifier("");
	private DeviceElementClassifier(String foo) {
		this(false);
		ServiceRegistry.setInstance(this);

	}
	
	public DeviceElementClassifier() {
		this(false);
	}

	public DeviceElementClassifier(boolean strict) {
		this.strictMatch = strict;
	}

	public static DeviceElementClassifier getInstance() {
		return DEFAULT;
	}

  /**
   * For "all", a keyword in any platform's list matches; otherwise only the named platform's list
   * counts, and an unknown platform returns false.
   */
  public static boolean matchesKeyword(String platform, String keyword) {
      if (platform.equals("all")) {
          for (List<String> keywords : nodeTypeAttributes.values()) {
              if (keywords.contains(keyword)) {
                  return true;
              }
          }
      }
      return nodeTypeAttributes.get(platform) != null && nodeTypeAttributes.get(platform).contains(keyword);
  }

  public boolean isInputField(DumpNode node) {
  	// Web and plain tree nodes count as input fields when their tag property is input, ignoring
  	// case; other nodes have their class checked against the platform's editable class names.
  	String fieldKey = StudioConfig.useNewNames ? "html_tag" : "nodeName";
  	if (node instanceof DumpWebElement) {
  	  return node.getPropertyValue(fieldKey) != null && node.getPropertyValue(fieldKey).equalsIgnoreCase("input");
      } else if (node.getClass().equals(DumpTreeNode.class) && node.getPropertyValue(fieldKey) != null) {
        return node.getPropertyValue(fieldKey).equalsIgnoreCase("input");
      } else {
        String keys = "class";
        // Under new names a non-web node reads a platform-prefixed key, e.g. android_class for an
        // Android node; web nodes and the old naming read class.
        keys = StudioConfig.useNewNames && !"web".equals(getPlatformName(node)) ? getPlatformName(node) + "_"  + keys: keys;
        return matchesKeyword(getPlatformName(node), node.getPropertyValue(keys));
      }
  }

  /**
   * Node types are tested in this order; UI element nodes and automator nodes share android, and
   * any other type falls back to all.
   */
  public static String getPlatformName(DumpNode node) {
	  if (node instanceof UiElementNode || node instanceof AndroidAutomatorDumpNode) {
          return "android";
      } else if (node instanceof UIElementDumpNode) {
          return "ios";
      } else if (node instanceof WPNode){
          return "wp";
      } else if (node instanceof DumpWebElement){
   	      return "web";
        }else if (node instanceof ViewNode){
     	      return "bb";
     	    }
      else {
          return "all";
      }
  }

  @Override
  public String getLabel(DumpNode node) {
  	// Label prefers id, then accessibilityLabel, then name; non-empty text on a non-input node is
  	// appended in quotes, e.g. id ok with text Send gives ok("Send"). Otherwise content is
  	// appended the same way, and class is the last fallback.
  	String label = node.getPropertyValue("id");
  	if (label == null) {
  		label =node.getPropertyValue("accessibilityLabel");
  	}
  	if (label == null) {
  		label = node.getPropertyValue("name");
  	}
    String text = node.getPropertyValue("text");
    if (text != null && !text.isEmpty() && !isInputField(node)) {
      label = label == null ? text : label + "(\"" + text + "\")";
    } else {
      text = node.getPropertyValue("content");
      if (text != null) {
        label = label == null ? text : label + "(\"" + text + "\")";
      }
    }

    if (label == null && node.getPropertyValue("class") != null) {
      label = node.getPropertyValue("class");
    }
    return label;
  }
  @Override
  public boolean containsPath(String path){
	  if (path == null) {
			return false;
		}
	    // True when any entry registered under a non-null class key has exactly this path as its
	    // string.
	    for (Map.Entry<Class<? extends MObject>, PlatformClassList> entry: classRegistry.entrySet()) {
	        if (entry.getKey() == null) {
	            continue;
	        }
	        for (ImmutablePair<com.torlelin.device.DeviceType, String> node: entry.getValue().entries) {
	            if (node.getRight().equals(path) ) {
	                return true;
	            }
	        }
	    }
	  return false;
  }
  @Override
  public boolean isSafePath(String path) {
  	if (path == null) {
			return false;
		}
  	// Checks only the entries registered under the null key, which must be present or this throws.
  	for (ImmutablePair<com.torlelin.device.DeviceType, String> node: classRegistry.get(null).entries) {
          if (node.getRight().equals(path)) {
              return true;
          }
      }
  	return false;
    }
  @Override
  public List<PropertyKey> getPropertyKeys(DumpNode node) {
    // Starts from the platform's attribute names in table order and keeps those the node has; text
    // becomes optional under strict matching or for input fields, and every other key is required.
    LinkedHashSet<String> keywords = platformKeywords.get(getPlatformName(node));
    if (keywords == null) {
      return Collections.emptyList();
    }
    List<PropertyKey> list = new ArrayList<PropertyKey>();
    for (String key: keywords) {
      boolean optional = (strictMatch || isInputField(node)) && "text".equalsIgnoreCase(key);
      if (node.getProperties().containsKey(key)) {
        list.add(new PropertyKey(key, !optional));
      }
    }
    // Positive width and height add optional width>0 and height>0 keys; missing or non-numeric
    // sizes throw inside parseInt and are skipped by the catch.
    try {
      String w = StudioConfig.useNewNames? "dev_width" : "width";
      String h = StudioConfig.useNewNames? "dev_height" : "height";

      int width = Integer.parseInt(node.getPropertyValue(w));
      int height = Integer.parseInt(node.getPropertyValue(h));
      if (width > 0 && height > 0) {
        list.add(new PropertyKey(w + ">0", false));
        list.add(new PropertyKey(h + ">0", false));
      }
    } catch (Exception e) {

    }

    // contentDescription is kept only for automator nodes, and under new names other nodes also
    // lose accessibilitylabel.
    if (!(node instanceof AndroidAutomatorDumpNode)) {
      list.removeIf(key -> "contentDescription".equals(key._name));
      if (StudioConfig.useNewNames) {
        list.removeIf(key -> "accessibilitylabel".equals(key._name));
      }
    }
    return list;
  }
  
  @Override
	public PropertyKeyProvider getImageCache() {
		return DEFAULT;
	}
  /**
   * Platform class lists keyed by object class; the null key holds the list used by the path check
   * and by hasKnownClass.
   */
  public final static Map<Class<? extends MObject>, PlatformClassList> classRegistry = new PlatformClassMap();
  @Override
  public void setChildren(DumpNode node, List<DumpNode> elements) {
      assert elements != null;
      if (isWebViewElement(node)) {
          elements.add(node);
      }

      for (DumpNode child: node.getChildren()) {
          setChildren(child, elements);
      }
  }
  public static boolean hasKnownClass(DumpNode node) {
      // The known-class property is checked before the node's own class, both against the null-key
      // class list.
      String knownClassKey = StudioConfig.useNewNames ? "known_class" : "knownSuperClass";
      String classKey = StudioConfig.useNewNames ? getPlatformName(node) + "_class": "class";
      String knownClassValue = node.getPropertyValue(knownClassKey);
      String classValue = node.getPropertyValue(classKey);
      PlatformClassList locator = classRegistry.get(null);
      if (knownClassValue != null && locator.hasPlatformClass(knownClassValue, null)) {
          return true;
      }
      if (classValue != null && locator.hasPlatformClass(classValue, null)) {
          return true;
      }
      return false;
  }

  public static boolean isWebViewElement(DumpNode node) {
      assert classRegistry.containsKey(MWebView.class);
      assert classRegistry.get(MWebView.class).entries != null;

      // A node is a web view when its class or known class is chrome-like; with assertions on, at
      // least one of the two must be present.
      String classKey = StudioConfig.useNewNames ? getPlatformName(node) + "_class": "class";
      String knownClassKey = StudioConfig.useNewNames ? "known_class" : "knownSuperClass";
      String classValue = node.getPropertyValue(classKey);
      String metaData = node.getPropertyValue(knownClassKey);

      assert classValue != null || metaData != null;

      return isChromeClass(classValue) || isChromeClass(metaData);
  }

  public static boolean isChromeClass(String className) {
  	PlatformClassList locator = classRegistry.get(MWebView.class);
      // A class counts as chrome-like when the web view list has it or its lower-cased name
      // contains chrom.
      return className != null && (locator.hasPlatformClass(className, null) || className.toLowerCase().contains("chrom"));
  }
  
  /**
   * Attribute names per platform key, kept in insertion order, which sets the order of
   * getPropertyKeys results.
   */
  public final static Map<String, LinkedHashSet<String>> platformKeywords = new AttributeNamesByPlatform();

  private static final  Map<String, List<String>> nodeTypeAttributes = new EditableClassNamesByPlatform();
  /**
   * Maps the model's device types to platform keys; BB falls back to the all list when the map has
   * no bb key, and other unlisted types use all directly.
   */
  public static final LinkedHashSet<String> getPlatformKeywords(DeviceType types) {
		switch (types) {
		case ANDROID:
			return platformKeywords.get("android");
		case IPHONE:
			return platformKeywords.get("ios");
		case WINDOWS_PHONE:
			return platformKeywords.get("wp");
		case BB:
			return platformKeywords.getOrDefault("bb", platformKeywords.get("all"));
		default:
			return platformKeywords.get("all");
		}
	}

}
