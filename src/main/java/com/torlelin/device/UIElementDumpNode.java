/*
 * Builds native UI tree nodes from iOS UIElement data and annotates whole dump trees. init runs
 * once per node: it creates child nodes for subviews, computes screen bounds through the
 * RectTransform and writes the element's attributes as properties, with different key names when
 * DeviceSettings.devMode is set. The static helpers then walk a finished tree to add parentHidden,
 * onScreen and visible, and top properties. markTopWithOrder reads the configured top version and
 * hands 8.3 over to markTopLegacy. getPropertyValue renames the class, colour and accessibility
 * keys, so lookups by the normal names still find the dev-mode keys.
 */
package com.torlelin.device;

import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.dump.DumpProperty;
import com.torlelin.device.dump.DumpPropertyBuilder;
import com.torlelin.image.agent.appiphone.uinative.IosElementType;
import com.torlelin.image.agent.appiphone.uinative.UIElement;
import com.torlelin.image.agent.qtpaddin.TestableFactory;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.rect.DeviceSettings;
import com.torlelin.rect.RectTransform;
import com.torlelin.dumptree.DumpTreeNode;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This class represents a node in the native UI Tree, built from a UIElement.
 */
public class UIElementDumpNode extends DumpTreeNode {
   private static Logger log = Logger.getLogger(UIElementDumpNode.class);
   /**
    * When null, init falls back to the base class initialization and writes none of the element
    * properties.
    */
   protected UIElement element = null;
   
   
   /**
    * isAutomator is copied here, before init, because putAccessibleProperty reads it to decide
    * whether accessibility properties are enabled.
    */
   public UIElementDumpNode(UIElement element, DumpTreeNode parent, RectTransform rectTrans, String parentId) {
      super(parent, rectTrans, parentId);
      this.element = element;
      if (element != null) {
         this.isAutomator = element.isAutomator;
      }
   }
   
   
   /**
    * In dev mode, maps property names to the names used for iOS elements in that mode.
    */
   @Override
   public String getPropertyValue(String propertyName) {
      // Only these five names are renamed, matching the dev-mode keys init writes. Other dev-mode
      // keys, such as dev_x, on_screen or known_class, must be requested by their own names.
      if (DeviceSettings.devMode) {
         switch (propertyName) {
         case "accessibilityLabel":
            propertyName = "accessibilitylabel";
            break;
         case "accessibilityIdentifier":
            propertyName = "identifier";
            break;
         case "class":
            propertyName = "ios_class";
            break;
         case "textColor":
            propertyName = "foreground";
            break;
         case "backgroundColor":
            propertyName = "background";
            break;
         default:
            break;
         }
      }
      return super.getPropertyValue(propertyName);
   }


   @Override
   public void init() {
      // After the first complete init, later calls return at once, so children and properties are
      // not built twice.
      if (init) {
         return;
      }

      if (element == null) {
         super.init();
         return;
      }
      
      init(element.clazz);
      
      // add subviews
      if (element.subviews != null) {
         for (UIElement child : element.subviews) {
            // Each child shares this node's transform and gets a null parent id. The constructor
            // only creates the child; its own init is not run here.
            UIElementDumpNode childNode = new UIElementDumpNode(child, this, transform, null);

            // Children that isHiddenWebView reports are left out of the tree entirely.
            if (!isHiddenWebView(childNode)) {
               children.add(childNode);
            }
         }
      }
      
      // A missing accessibility frame becomes an empty rectangle at the origin, so the transform
      // below still has a rectangle to work on.
      if (element.accessibilityFrame == null) {
         visibleBounds = new Rectangle();
         log.debug("got element in dump without accessibilityFrame, will initiate with Rectangle(0,0,0,0)");
      } else {
         // Frame values are truncated to int, for example an origin x of 10.7 becomes 10.
         visibleBounds = new Rectangle((int)element.accessibilityFrame.origin.x, (int)element.accessibilityFrame.origin.y, (int)element.accessibilityFrame.size.width, (int)element.accessibilityFrame.size.height);
      }
      // bounds holds the transformed screen rectangle, while visibleBounds keeps the raw frame.
      bounds = transform.transform(visibleBounds);

      // Each attribute is written only when the element has a value for it. Accessible properties
      // are enabled only for elements that are not automator elements.
      if (element.accessibilityLabel != null) {
         putAccessibleProperty(DeviceSettings.devMode ? "accessibilitylabel" : "accessibilityLabel", element.accessibilityLabel);
      }

      if (element.accessibilityIdentifier != null) {
         putAccessibleProperty(DeviceSettings.devMode ? "identifier" : "accessibilityIdentifier", element.accessibilityIdentifier);
      }

      if (element.value != null) {
         putAccessibleProperty("value", element.value);
      }

      if (element.text != null) {
         putAccessibleProperty("text", element.text);
      }

      // -1 means no checked state. 0 writes "off" and any other value writes "on", under "status"
      // normally or "checked" in dev mode.
      if (element.checked != -1) {
         putAccessibleProperty(DeviceSettings.devMode ? "checked" : "status", element.checked == 0 ? "off" : "on");
      }

      if (element.xcElementType != null) {
         putAccessibleProperty("XCElementType", element.xcElementType);
      }

      if (element.name != null) {
         putAccessibleProperty("name", element.name);
      }

      if (element.label != null) {
         putAccessibleProperty("label", element.label);
      }

      if (element.placeholder != null) {
         putAccessibleProperty("placeholder", element.placeholder);
      }

      if (element.tag != null) {
         // tag, focused and alpha are always enabled, whatever isAutomator says.
         putProperty("tag", element.tag, true);
      }

      if (element.clazz != null) {
         putAccessibleProperty(DeviceSettings.devMode ? "ios_class" : "class", element.clazz);
      }

      if (element.knownSuperClass != null) {
         putAccessibleProperty(DeviceSettings.devMode ? "known_class" : "knownSuperClass", element.knownSuperClass);
      }

      // The focused key is added only when the element is first responder; no "false" entry is
      // written otherwise.
      if (element.isFirstResponder == 1) {
         putProperty("focused", "true", true);
      }

      if (element.alpha != null && !element.alpha.isEmpty()) {
         putProperty("alpha", element.alpha, true);
      }

      // Each colour channel is scaled from 0..1 to 0..255, truncated, masked to one byte and
      // written as two upper-case hex digits. Example: red 1.0, green 0.5, blue 0.0 give 255, 127,
      // 0, so the text is 0xFF7F00. Any exception skips the property.
      if (element.experi_textColor != null) {
         try {
            StringBuilder textColor = new StringBuilder();

            textColor.append("0x");
            String red = Integer.toString((int) (255.0 * element.experi_textColor.red) & 0xFF, 16).toUpperCase();
            if (red.length() == 1) {
               red = "0" + red;
            }
            textColor.append(red);

            String green = Integer.toString((int) (255.0 * element.experi_textColor.green) & 0xFF, 16).toUpperCase();
            if (green.length() == 1)
               green = "0" + green;
            textColor.append(green);

            String blue = Integer.toString((int) (255.0 * element.experi_textColor.blue) & 0xFF, 16).toUpperCase();
            if (blue.length() == 1)
               blue = "0" + blue;
            textColor.append(blue);

            putProperty(DeviceSettings.devMode ? "foreground" : "textColor", textColor.toString(), false);
         } catch (Exception e) {
         }
      }

      // Uses the same hex encoding as textColor and stores the result under background in dev
      // mode.
      if (element.experi_backgroundColor != null) {
         try {
            StringBuilder backgroundColor = new StringBuilder();
            backgroundColor.append("0x");
            String red = Integer.toString((int) (255.0 * element.experi_backgroundColor.red) & 0xFF, 16).toUpperCase();
            if (red.length() == 1)
               red = "0" + red;
            backgroundColor.append(red);
            String green = Integer.toString((int) (255.0 * element.experi_backgroundColor.green) & 0xFF, 16).toUpperCase();
            if (green.length() == 1)
               green = "0" + green;
            backgroundColor.append(green);
            String blue = Integer.toString((int) (255.0 * element.experi_backgroundColor.blue) & 0xFF, 16).toUpperCase();
            if (blue.length() == 1)
               blue = "0" + blue;
            backgroundColor.append(blue);
            putProperty(DeviceSettings.devMode ? "background" : "backgroundColor", backgroundColor.toString(), false);
         } catch (Exception e) {
         }
      }

      // Written for every element-backed node, and true only when isEnabled is 1.
      putProperty("enabled", Boolean.valueOf(element.isEnabled == 1).toString().toLowerCase(), true);

      // Position and size come from the transformed bounds, not the raw frame, and get dev_
      // prefixed keys in dev mode.
      if (bounds != null) {
         putProperty(DeviceSettings.devMode ? "dev_x" : "x", String.valueOf(bounds.x), false);
         putProperty(DeviceSettings.devMode ? "dev_y" : "y", String.valueOf(bounds.y), false);
         putProperty(DeviceSettings.devMode ? "dev_width" : "width", String.valueOf(bounds.width), false);
         putProperty(DeviceSettings.devMode ? "dev_height" : "height", String.valueOf(bounds.height), false);
      }

      putProperty("hidden", String.valueOf(UIElement.isHidden(element)), false);

      if (DeviceSettings.devMode) {
         // micclass is added only in dev mode and holds the simple name of the class
         // TestableFactory chooses for this node.
         putProperty("micclass", TestableFactory.getMClass(this).getSimpleName(), false);
      }

      // The flag is set only after every property has been written.
      init = true;
   }


   /**
    * isAccessibility is stored as the property's enabled state, and the property is stored under
    * the same key as its type.
    */
   private void putProperty(String key, String value, boolean isAccessibility) {
      DumpProperty property = new DumpPropertyBuilder()
      .setType(key)
      .setValue(value)
      .setEnabled(isAccessibility)
      .build();
      properties.put(key, property);
   }
   
   /**
    * Accessibility-type properties are disabled for automator elements and enabled otherwise.
    */
   private void putAccessibleProperty(String key, String value) {
      boolean isAccessibility = !isAutomator;
      putProperty(key, value, isAccessibility);
   }
   
   
   /**
    * Propagate parentHidden=true to all descendants
    */
   public static void propagateHidden(DumpNode root, boolean hidden) {
      applyHidden(root, hidden, false);
   }
   
   @Override
   public String getNodeName(){
      // The XCElementType property supplies the name when it is present and non-empty; otherwise
      // the base class name is used.
      DumpProperty xcElementType = properties.get("XCElementType");
      String value = xcElementType != null ? xcElementType.getValue() : null;
      if (value == null || value.isEmpty()) {
         value = super.getNodeName();
      }
      return value;
   }
   
   /**
    * Carries a hidden flag down the tree recursively. In non-native mode, a node reached with
    * hidden true gets parentHidden=true. A node reached with hidden false checks its own hidden
    * property and, if it is true, passes hidden true to its children without marking itself. In
    * native mode nothing is written and the flag is only passed down; a hidden UIAScrollView does
    * not start it. Example: a non-native root with hidden="true" stays unmarked, and all of its
    * descendants get parentHidden.
    */
   public static void applyHidden(DumpNode root, boolean hidden, boolean isNative) {
      if (hidden && !isNative) {
         String propertyName = "parentHidden";
         DumpProperty parentHiddenProp = new DumpPropertyBuilder()
               .setType(propertyName)
               .setValue("true")
               .setEnabled(false)
               .build();
         root.getProperties().put(propertyName, parentHiddenProp);
      } else {
         DumpProperty hiddenProp = root.getProperties().get("hidden");
         DumpProperty classProp = root.getProperties().get("class");
         // A missing class counts as empty, which never equals UIAScrollView.
         String clazz = classProp == null ? "" : classProp.getValue();
         boolean actualHidden = hiddenProp != null && "true".equalsIgnoreCase(hiddenProp.getValue());
         if (actualHidden && !(isNative && IosElementType.UIAScrollView.name().equals(clazz))) {
            hidden = true;
         }
      }

      for (DumpNode child : root.getChildren()) {
         applyHidden(child, hidden, isNative);
      }
   }
   
   /**
    * Sets onScreen to true when a node's screen bounds intersect the reference rectangle, and
    * copies the same value into visible. Every descendant is compared with the same reference
    * rectangle, not with its parent's bounds. When the reference is null, it is taken from the
    * node's next sibling, if there is one. Example: reference (0,0,100,100) and node (90,90,20,20)
    * intersect, so the node gets "true".
    */
   public static void markOnScreen(DumpNode root, Rectangle parentScreenRect){
      if (parentScreenRect == null && root.getNextSibling() != null) {
         parentScreenRect = root.getNextSibling().getScreenBounds();
      }
      String value = "false";
      Rectangle screenBounds = root.getScreenBounds();
      if (screenBounds != null && parentScreenRect != null && parentScreenRect.intersects(screenBounds)){
         value = "true";
      }
      
      String propertyName = DeviceSettings.devMode ? "on_screen" : "onScreen";
      
      // A node that already has the key keeps its value, and its subtree is not visited.
      if (root.getProperties().containsKey(propertyName)){
         return;
      }
      
      DumpProperty onscreenProp = new DumpPropertyBuilder()
            .setType(propertyName)
            .setValue(value)
            .setEnabled(false)
            .build();
      root.getProperties().put(propertyName, onscreenProp);
      
      putVisible(root, value);
      
      for (DumpNode child : root.getChildren()){
         markOnScreen(child, parentScreenRect);
      }
   }
   
   private static void putVisible(DumpNode node, String value) {
      String key = "visible";
      DumpProperty visible = new DumpPropertyBuilder()
            .setType(key)
            .setValue(value)
            .setEnabled(false)
            .build();
      node.getProperties().put(key, visible);
   }

   /**
    * If the root already carries top, marking starts from the given element instead of the root.
    */
   public static void markTopFrom(DumpNode root, DumpWebElement from) {
      markTop(root.getProperties().containsKey("top") ? from : root);
   }

   /**
    * Puts a "top" property on every node of the tree.
    * "top" tells whether the node is the top element at its center point.
    */
   public static void markTopLegacy(DumpNode root) {

      // Collect all nodes, descendants first
      LinkedList<DumpNode> nodes = new LinkedList<>();
      // collectPostOrder puts every node after its descendants and visits siblings from last to
      // first.
      collectPostOrder(root, nodes);

      // Holds nodes already judged top, or recorded because a descendant was. A later node whose
      // center falls inside any of them loses top.
      Set<DumpNode> beenHere = new HashSet<>();
      for (DumpNode node : nodes) {
         DumpProperty TopProperty = new DumpPropertyBuilder()
                 .setType("top")
                 .setValue("false")
                 .setEnabled(false)
                 .build();
         // Every node first gets top=false, which is replaced only when the checks below pass.
         node.getProperties().put("top", TopProperty);
         Rectangle rect = node.getScreenBounds();
         // The node is classified by its known superclass, falling back to its class.
         String superClass = node.getPropertyValue(DeviceSettings.devMode ? "known_class" : "knownSuperClass");
         if (superClass == null) {
            superClass = node.getPropertyValue("class");
         }
         if (rect != null) {

            Point point = new Point((int) rect.getCenterX(), (int) rect.getCenterY());

            boolean isTypeElement = true;

            // Zero-area, editable and off-screen nodes keep false and are never added to beenHere.
            if (node.getScreenBounds().getWidth() * node.getScreenBounds().getHeight() == 0) {
               isTypeElement = false;
            } else if (node.isEditable()) {
               isTypeElement = false;
            } else if ("false".equals(node.getPropertyValue(DeviceSettings.devMode ? "on_screen" : "onScreen"))) {
               isTypeElement = false;
            }

            if (isTypeElement) {

               // A class for which ServiceRegistry.containsPath is true starts as not top. A
               // center inside an earlier node removes top. If that earlier node is this node's
               // descendant, this node is still recorded in beenHere, and a safe-path class gets
               // top back.
               boolean top = !ServiceRegistry.getInstance().containsPath(superClass);
               boolean otherTop = false;

               for (DumpNode beenHereNode : beenHere) {
                  Rectangle beenHereRect = beenHereNode.getScreenBounds();
                  if (beenHereRect.contains(point)) {
                     top = false;
                     if (beenHereNode.isDescendantOf(node)) {
                        otherTop = true;
                        if (ServiceRegistry.getInstance().isSafePath(superClass)) {
                           top = true;
                        }
                     }
                  }
               }

               if (top) {
                  DumpProperty topProperty = new DumpPropertyBuilder()
                          .setType("top")
                          .setValue("true")
                          .setEnabled(false)
                          .build();
                  node.getProperties().put("top", topProperty);
               }

               if (top || otherTop) {
                  beenHere.add(node);
               }
            }
         }
      }

   }

   /**
    * List nodes tree in post order (descendants are first)
    */
   private static void collectPostOrder(DumpNode from, List<DumpNode> to) {
      // The children are copied before reversing, so the node's own list keeps its order.
      List<DumpNode> children = new LinkedList<>(from.getChildren());
      Collections.reverse(children);

      for (DumpNode child : children) {
         collectPostOrder(child, to);
      }

      to.add(from);
   }

   public static void markTop(DumpNode root) {
      markTopWithOrder(root, true);
   }

   /**
    * Uses the newer top rules unless the project's TOP_VERSION is "8.3". Nodes are visited
    * children first. isChildFirst decides whether sibling order is reversed, but a node without a
    * parent always has its children reversed.
    */
   public static void markTopWithOrder(DumpNode root, boolean isChildFirst) {

      String topVersion = AppConfiguration.getInstance().getString(ProjectProperty.TOP_VERSION);
      if ("8.3".equals(topVersion)) {
         markTopLegacy(root);
         return;
      }

      // Collect all nodes, descendants first
      LinkedList<DumpNode> nodes = new LinkedList<>();
      collectChildrenFirst(root, nodes, isChildFirst);

      Set<DumpNode> beenHere = new HashSet<>();
      for (DumpNode node : nodes) {
         // A top property already present anywhere stops the walk, and nodes handled before it
         // keep the values just written.
         if (node.getProperties().containsKey("top")) {
            log.warn("Some elements already have 'top' property. Returning.");
            return;
         }
         // Clickability is read from the root, not the current node. When the root is clickable,
         // every node is marked top=true and the checks below are skipped.
         boolean clickable = root.isClickable();
         DumpProperty TopProperty = new DumpPropertyBuilder()
               .setType("top")
               .setValue(Boolean.toString(clickable))
               .setEnabled(false)
               .build();
         node.getProperties().put("top", TopProperty);
         if(clickable){
            continue;
         }
         Rectangle rect = node.getScreenBounds();
         String superClass = node
               .getPropertyValue(DeviceSettings.devMode ? "known_class" : "knownSuperClass");
         if (superClass == null) {
            superClass = node.getPropertyValue("class");
         }
         if (rect != null) {

            Point point = new Point((int) rect.getCenterX(), (int) rect.getCenterY());

            boolean isTypeElement = true;

            if (node.getScreenBounds().getWidth() * node.getScreenBounds().getHeight() == 0) {
               isTypeElement = false;
            } else if (node.isEditable()) {
               isTypeElement = false;
            } else if ("false".equals(node.getPropertyValue(DeviceSettings.devMode ? "on_screen" : "onScreen"))) {
               isTypeElement = false;
            }

            if (isTypeElement) {

               // Starts like the legacy rule, then compares the node with every node already in
               // beenHere.
               boolean top = !ServiceRegistry.getInstance().containsPath(superClass);
               boolean otherTop = false;

               for (DumpNode beenHereNode : beenHere) {

                  // A descendant already in beenHere makes this node one to record. The exception
                  // is when its first child's class is UIAStatusBar or UIAKeyboard. A missing
                  // first child or class throws, and that also records the node.
                  if (beenHereNode.isDescendantOf(node)) {
                     try {
                        if (!(node.getChildren().get(0).getPropertyValue("class").equals("UIAStatusBar")
                                || node.getChildren().get(0).getPropertyValue("class").equals("UIAKeyboard"))) {
                           otherTop = true;
                        }
                     } catch (Exception e) {
                        otherTop = true;
                     }
                  }

                  Rectangle beenHereRect = beenHereNode.getScreenBounds();

                  // A center inside an earlier node removes top, with two exceptions. If that
                  // earlier node is this node's descendant, top returns when only this node's
                  // class is a safe path. If this node lies inside that earlier node's subtree,
                  // top returns.
                  if (beenHereRect.contains(point)) {
                     top = false;
                     if (beenHereNode.isDescendantOf(node)) {
                        String beenHereSuperClass = beenHereNode.getPropertyValue(DeviceSettings.devMode ? "known_class" : "knownSuperClass");
                        if (beenHereSuperClass == null) {
                           beenHereSuperClass = beenHereNode.getPropertyValue("class");
                        }
                        if (ServiceRegistry.getInstance().isSafePath(superClass) && !ServiceRegistry.getInstance()
                              .isSafePath(beenHereSuperClass)) {
                           top = true;
                        }
                     } else if (node.isDescendantOf(beenHereNode)) {
                        top = true;
                     }
                  }
               }

               if (top) {
                  DumpProperty topProperty = new DumpPropertyBuilder()
                        .setType("top")
                        .setValue("true")
                        .setEnabled(false)
                        .build();
                  node.getProperties().put("top", topProperty);
               }

               if (top || otherTop) {
                  beenHere.add(node);
               }
            }
         }
      }
   }

   /**
    * List nodes tree in post order (descendants are first)
    */
   private static void collectChildrenFirst(DumpNode current, List<DumpNode> nodes, boolean isChildFirst) {
      // A null children list is treated as a leaf, and the node itself is always added after its
      // children.
      if (current.getChildren() != null) {
         List<DumpNode> children = new LinkedList<>(current.getChildren());
         if (isChildFirst || current.getParent() == null) {
            Collections.reverse(children);
         }

         for (DumpNode child : children) {
            collectChildrenFirst(child, nodes, isChildFirst);
         }
      }
      nodes.add(current);
   }


}
