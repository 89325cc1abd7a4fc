/*
 * Adapts a DumpNode to Selenium's WebElement so dump trees can be handed to code expecting web
 * elements. Only the text and screen geometry come from the node: interaction methods do nothing,
 * lookups and most queries return null or false, and getScreenshotAs throws. collectElements
 * flattens a node tree into such wrappers.
 */
package com.torlelin.image.agent;

import com.torlelin.device.dump.DumpNode;

import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

public class DumpElementWebElement implements WebElement {
    DumpNode searchElement;

    public DumpElementWebElement(DumpNode searchElement) {
        this.searchElement = searchElement;
    }

    public DumpNode getSearchElement(){
        return searchElement;
    }
    /**
     * click, sendKeys, submit and clear are accepted but do nothing.
     */
    @Override
    public void click() {

    }

    @Override
    public void sendKeys(CharSequence... keysToSend) {

    }

    @Override
    public void submit() {

    }

    @Override
    public void clear() {

    }

    @Override
    public String getTagName() {
        return null;
    }

    @Override
    public String getAttribute(String name) {
        return null;
    }

    @Override
    public boolean isSelected() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public String getText() {
        // Text comes from the node's "text" property.
        return searchElement.getPropertyValue("text");
    }

    @Override
    public List<WebElement> findElements(By by) {
       return null;
    }

    @Override
    public WebElement findElement(By by) {
        return null;
    }

    @Override
    public boolean isDisplayed() {
        return false;
    }

    @Override
    public Point getLocation() {
        // Position and size both come from the node's screen bounds, read separately in each call.
        return new Point(searchElement.getScreenBounds().x,searchElement.getScreenBounds().y);
    }

    @Override
    public Dimension getSize() {
        return new Dimension(searchElement.getScreenBounds().width, searchElement.getScreenBounds().height);
    }

    @Override
    public org.openqa.selenium.Rectangle getRect() {
        // Combines getLocation and getSize, so it reflects the same bounds.
        return new org.openqa.selenium.Rectangle(getLocation(), getSize());
    }

    @Override
    public <X> X getScreenshotAs(org.openqa.selenium.OutputType<X> target) {
        throw new UnsupportedOperationException("A dump element has no screenshot");
    }

    @Override
    public String getCssValue(String propertyName) {
        return null;
    }

    /**
     * Pre-order traversal: a root with children a (holding a1) and b gives [root, a, a1, b].
     * Recursion depth equals tree depth.
     */
    public static void collectElements(DumpNode node, List<WebElement> elements){
        elements.add(new DumpElementWebElement(node));
        for (DumpNode element: node.getChildren()){
            collectElements(element,elements);
        }
    }


}
