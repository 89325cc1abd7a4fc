/*
 * Wraps a Selenium WebElement so that its location and size are multiplied by fixed horizontal and
 * vertical scale factors, while actions such as click, sendKeys and findElement pass straight
 * through to the wrapped element. loadBounds fills the bounds once, first from a comma-separated
 * bounds attribute and otherwise from the wrapped element's own location and size. The bounds are
 * then cached, as are attribute, CSS, tag and text values. Elements whose class name contains the
 * instrumented Android device-control class are exempt from scaling. A static helper also feeds
 * web dumps of a list of elements into a DumpSelector.
 */
package com.torlelin.device;

import com.torlelin.image.locator.DumpSelector;
import com.torlelin.utils.JSResult;

import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

public class ScaledWebElement implements WebElement
{
    private static final Logger _log = Logger
            .getLogger(ScaledWebElement.class);

    private WebElement delegate;
    private Properties attributeCache = new Properties();
    /**
     * Keeps every CSS value read so far for the lifetime of this wrapper, so later style changes
     * on the page are not seen.
     */
    private Properties cssCache = new Properties();
    /**
     * Point and size are scaled once when loaded and then reused by getLocation, getSize and
     * getRect.
     */
    private Point point = null;
    private Dimension size = null;
    private String tag = null;
    private String text = null;
    private double scaleX = 1;
    private double scaleY = 1;

    /**
     * The Double arguments are unboxed into primitive fields, so neither may be null.
     */
    public ScaledWebElement(WebElement delegate, Double scaleX, Double scaleY)

    {
        this.delegate = delegate;
        this.scaleX = scaleX;
        this.scaleY = scaleY;

    }

    @Override
    public void clear()
    {
        delegate.clear();
    }

    @Override
    public void click()
    {
        delegate.click();

    }

    @Override
    public WebElement findElement(By by)
    {
        return delegate.findElement(by);
    }

    @Override
    public List<WebElement> findElements(By by)
    {
        return delegate.findElements(by);
    }

    @Override
    public String getAttribute(String name)
    {
        if (attributeCache.containsKey(name))
        {
            return attributeCache.getProperty(name);
        }
        else
        {
            String ret = delegate.getAttribute(name);
            // Only results that JSResult can extract are cached, and the extracted form is returned
            // when available, so repeat calls agree.
            String ret2 = JSResult.extractResult(ret);
            if (ret2 != null)
            {
                attributeCache.setProperty(name, ret2);
            }
            return ret2 != null ? ret2 : ret;
        }

    }

    @Override
    public String getCssValue(String name)
    {
        if (cssCache.containsKey(name))
        {
            return cssCache.getProperty(name);
        }
        else
        {
            String ret = delegate.getCssValue(name);
            cssCache.setProperty(name, ret);
            return ret;
        }
    }

    /**
     * Reads the attribute "sync.get.location:" and expects "x,y,width,height". For example
     * "15,20,100,50" with scaleX 0.5 and scaleY 2 gives point (7,40) and size (50,100), with
     * fractions truncated by intValue. This runs only while point is null, so after a successful
     * load the attribute is not read again.
     */
    private void loadBounds()
    {
        if (point == null)
        {
            String bounds = delegate.getAttribute("sync.get.location:");
            if (bounds != null)
            {
                String[] ch = bounds.split(",");
                if (ch.length == 4)
                {
                    // Position and size are parsed separately, so a bad number in one half leaves
                    // only that half null for the fallback below.
                    try
                    {

                        point = new Point(Integer.parseInt(ch[0]),
                                Integer.parseInt(ch[1]));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    try
                    {
                        size = new Dimension(Integer.parseInt(ch[2]),
                                Integer.parseInt(ch[3]));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    // Scaling here is applied when either factor differs from 1, while the
                    // fallback below always scales.
                    if (this.scaleX != 1 || this.scaleY != 1)
                    {
                        if (point != null)
                        {
                            int x = new Double(point.getX() * this.scaleX)
                                    .intValue();
                            int y = new Double(point.getY() * this.scaleY)
                                    .intValue();
                            point = new Point(x, y);
                        }
                        if (size != null)
                        {
                            // Height is multiplied by scaleY and width by scaleX, here and in the
                            // fallback.
                            int y = new Double(size.getHeight() * this.scaleY)
                                    .intValue();
                            int x = new Double(size.getWidth() * this.scaleX)
                                    .intValue();
                            size = new Dimension(x, y);
                        }
                    }
                }
            }

        }

        // Reached when the attribute is missing, does not have exactly four parts, or failed to
        // parse; the delegate's own values are then scaled the same way.
        if (point == null)
        {
            point = delegate.getLocation();
            int x = new Double(point.getX() * this.scaleX).intValue();
            int y = new Double(point.getY() * this.scaleY).intValue();
            point = new Point(x, y);
        }
        if (size == null)
        {
            size = delegate.getSize();
            int y = new Double(size.getHeight() * this.scaleY).intValue();
            int x = new Double(size.getWidth() * this.scaleX).intValue();
            size = new Dimension(x, y);

        }

    }

    /**
     * Otherwise loads and returns the cached, scaled point. The exempt path bypasses both the
     * cache and the scaling.
     */
    @Override
    public Point getLocation()
    {
        // elements of the instrumented device control report their own bounds
        if (delegate.getClass().getName().contains(
                "com.torlelin.device.android.instrumentation.AndroidDeviceControl"))
        {
            return delegate.getLocation();
        }
        else
        {
            loadBounds();
        }

        return point;
    }

    /**
     * For each element, a web dump is built through HybridWebElement and passed to the selector
     * together with the device's screen bounds; a failure is logged and the loop moves on. The
     * monitor is disposed in finally after every element, so several elements dispose it several
     * times and an empty list never does.
     */
    public static void addWebDumps(DeviceController device,
            DumpSelector selector, List<WebElement> elements,
            com.torlelin.utils.ProgressMonitor2 mon)
    {
    	
            for (WebElement web : elements)
            {
                try
                {
                    selector.refresh(HybridWebElement.createWebDump(device,
                            web, mon), device.getScreenBounds());
                }
                catch (Exception e)
                {
                    _log.error("Failed to get web dump ", e);
                }
                finally
                {
                    mon.dispose();
                }

            }
    }

    @Override
    public Dimension getSize()
    {
        if (delegate.getClass().getName().contains(
                "com.torlelin.device.android.instrumentation.AndroidDeviceControl"))
        {
            return delegate.getSize();
        }
        else
        {
            loadBounds();
        }
        return size;
    }

    /**
     * Built from getLocation and getSize, so it follows the same scaling and exemption rules.
     */
    @Override
    public org.openqa.selenium.Rectangle getRect()
    {
        return new org.openqa.selenium.Rectangle(getLocation(), getSize());
    }

    @Override
    public <X> X getScreenshotAs(org.openqa.selenium.OutputType<X> target)
    {
        throw new UnsupportedOperationException("Screenshots of single web elements are not supported");
    }

    /**
     * The tag, like the text below, is cached after the first non-null result; a null result is
     * queried again on the next call.
     */
    @Override
    public String getTagName()
    {
        if (tag == null)
        {
            tag = delegate.getTagName();
        }
        return tag;
    }

    @Override
    public String getText()
    {
        if (text == null)
        {
            text = delegate.getText();
        }
        return text;
    }

    @Override
    public boolean isDisplayed()
    {
        return delegate.isDisplayed();
    }

    @Override
    public boolean isEnabled()
    {
        return delegate.isEnabled();
    }

    @Override
    public boolean isSelected()
    {
        return delegate.isSelected();
    }

    @Override
    public void sendKeys(CharSequence... keysToSend)
    {
        delegate.sendKeys(keysToSend);
    }

    @Override
    public void submit()
    {
        delegate.submit();

    }

}
