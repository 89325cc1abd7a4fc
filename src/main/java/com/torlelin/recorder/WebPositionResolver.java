/*
 * Finds which web page element lies under a recorded screen point. findWebElementPosition chooses
 * a web-view selector, reads nine page metrics by script and works out scale ratios. It then maps
 * the locator's point into page coordinates with computeX and computeY and runs an
 * element-from-position script there. Every script goes through device.readFile with the selector,
 * and its reply is unpacked by JSResult.extractResult.
 */
package com.torlelin.recorder;

import com.torlelin.device.ChromeWebElement;
import com.torlelin.device.DeviceController;
import com.torlelin.device.Device;
import com.torlelin.device.BaseDevice2;
import com.torlelin.device.DeviceType;
import com.torlelin.device.ExtendedDeviceController;
import com.torlelin.device.HybridWebElement;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.image.agent.wp.WPNode;
import com.torlelin.logging.Log4jConfigurator;
import com.torlelin.recorder.locator.ElementLocator;
import com.torlelin.utils.JSResult;
import com.torlelin.utils.Resources;

import java.awt.Rectangle;

import org.apache.log4j.Logger;
import org.openqa.selenium.WebElement;

public class WebPositionResolver {

	private static Logger log = Log4jConfigurator
			.getLogger(WebPositionResolver.class);
	Device device;

	public WebPositionResolver(Device device) {
		this.device = device;
	}

	/**
	 * Returns null when there is no web selector and isChrome is false. Otherwise it maps the
	 * locator position into page coordinates and asks the page for the element there.
	 */
	public synchronized String findWebElementPosition(ElementLocator locator,
			DumpNode dmp) {
		String selector = getWebClassSelector(locator);

		// Chrome devices go ahead even without a selector, and then readFile receives null.
		if ((selector != null && !selector.isEmpty())
				|| device.isChrome()) {
			// vd holds parseScriptResult's nine values by index; vd[3], called yOffset here, is
			// the field parseScriptResult names the x scroll offset.
			double[] vd = parseScriptResult(selector);
			double scaleValue = vd[0];
			double innerWidth = vd[1];
			double innerHeight = vd[2];
			double yOffset = vd[3];
			double xOffset = vd[4];
			double yOffset2 = vd[5];
			double xOffset2 = vd[6];
			double defaultWidth = vd[7];
			double defaultHeight = vd[8];

			double webViewScalableValue = -1;
			double webViewScalableValueX = getWebViewScale(locator.getBounds());
			// Because of the argument order, the ratio is innerWidth / vd[7], or innerWidth /
			// vd[8] on a landscape ExtendedDeviceController.
			double scaleRatioY = computeScaleRatio(defaultHeight, defaultWidth,
					innerWidth);

			// The dump comes from the locator's context first, then dmp, then a fresh device dump;
			// only Chrome devices take their bounds from it.
			DumpNode dump = locator.getContext();
			if (dump == null) {
				dump = dmp != null ? dmp : device.getDump();
			}
			Rectangle bounds = device.isChrome() ? ChromeWebElement
					.chromeRectangle(dump, device) : locator.getBounds();
			// The offset subtracted is vd[5] for y and vd[6] for x, passed as the second offset
			// argument.
			double y = computeY(locator.getPosition().y, bounds, scaleValue,
					innerHeight, yOffset, yOffset2, scaleRatioY,
					webViewScalableValueX);
			double x = computeX(locator.getPosition().x, bounds, scaleValue,
					innerWidth, xOffset, xOffset2, scaleRatioY,
					webViewScalableValueX);

			// A width is sent only when dmp has screen bounds; -1 means the script does no width
			// scaling.
			return findElementFromPosition(x, y, selector, dmp != null && dmp.getScreenBounds() != null ? dmp.getScreenBounds().width
					: -1);
		}
		return null;
	}

	private String findElementFromPosition(double x, double y,
			String selector, int width) {
		String elementName = null;
		String p;
		// Outside Chrome with a known width, the script divides the point by width / availWidth.
		// For example, 1080 / 360 = 3 turns a Px of 900 into 300.
		if (width != -1 && !device.isChrome()) {
			p = "  var Px=" + x + ";" + "    var Py=" + y + ";"
					+ " var _r = " + width
					+ ".0/(window.screen.availWidth); Px = Px / _r; Py = Py / _r;";
		} else {
			p = "  var Px=" + x + ";" + "    var Py=" + y + ";";
		}
		HybridWebElement.initScripts();
		boolean isChrome = device.isChrome();
		StringBuffer script = HybridWebElement.initScript(
				device, null, "dump", "elemenetFromPosition", "", 0, p, isChrome);
		String ret = JSResult.extractResult(device.readFile(selector, 0, script.toString(), 0));
		log.debug("elementFromWebview: param=" + p + " ret=" + ret);
		// An empty reply yields null.
		if (!ret.isEmpty()) {
			return ret;
		}
		return elementName;
	}

	private String buildDocumentScript() {
		boolean isChrome = device.isChrome();
		StringBuffer script = HybridWebElement.initScript(device, "*", "dump",
				"getdocumentParameters", null, 0, null, 0, 0, isChrome);
		return script.toString();
	}

	/**
	 * The reply must hold at least nine ';'-separated fields. Scale falls back to 1.0 and the four
	 * offsets to 0.0, but the inner and default sizes have no fallback, so a bad value there
	 * throws.
	 */
	public double[] parseScriptResult(String selector) {
		String script = buildDocumentScript();
		double[] result = new double[9];
		String[] response = JSResult
				.extractResult(device.readFile(selector, 0, script, 0)).split(";");
		String scaleValue = response[0];
		String innerWidth = response[1];
		String innerHeight = response[2];
		String xScrollOffSet = response[3];
		String yScrollOffSet = response[4];
		String wScrollOffSet = response[5];
		String hScrollOffSet = response[6];
		String defaultWidth = response[7];
		String defaultHeight = response[8];
		result[0] = parseDoubleOrDefault(scaleValue, 1.0);
		result[1] = parseDoubleOrDefault(innerWidth, null);
		result[2] = parseDoubleOrDefault(innerHeight, null);
		result[3] = parseDoubleOrDefault(xScrollOffSet, 0.0);
		result[4] = parseDoubleOrDefault(yScrollOffSet, 0.0);
		result[5] = parseDoubleOrDefault(wScrollOffSet, 0.0);
		result[6] = parseDoubleOrDefault(hScrollOffSet, 0.0);
		result[7] = parseDoubleOrDefault(defaultWidth, null);
		result[8] = parseDoubleOrDefault(defaultHeight, null);
		return result;
	}

	/**
	 * With a null default the parse exception is rethrown, such as NumberFormatException or
	 * NullPointerException for a null string.
	 */
	private double parseDoubleOrDefault(String str, Double defaultValue) {
		try {
			return Double.parseDouble(str);
		} catch (Exception e) {
			log.debug("parseDouble Exception" + e.getMessage());
			if (defaultValue == null) {
				throw e;
			}
			return defaultValue;
		}
	}

	/**
	 * Maps a screen y into the page: subtract bounds.y, then scale. On Android with a web-view
	 * scale s the result is y / s. Otherwise, if scaleRatioY exceeds scaleValue the result is y *
	 * scaleRatioY, else y / scaleValue. For example, ratio 0.5 with scale 2 gives y / 2. Other
	 * devices use y * scaleRatioY / scaleValue.
	 */
	public double computeY(int pos, Rectangle bounds, double scaleValue,
			double windowHeight, double xOffSet, double yOffSet,
			double scaleRatioY, double webViewScalableValueX) {
		double y = ((double) pos) - bounds.y;
		double value;
		double ratio = scaleRatioY;
		if (device.getDeviceType() == DeviceType.ANDROID) {
			if (webViewScalableValueX != -1) {
				ratio = 1 / webViewScalableValueX;
				value = 1;
			} else {
				if (ratio > scaleValue) {
					value = 1;
				} else {
					ratio = 1;
					value = scaleValue;
				}
			}
		} else {
			value = scaleValue;
		}
		double realY = y * ratio / value;
		// The offset applies only while the current recording's application equals this resource
		// text. Even then it applies only when bounds.y is negative, or off Android and WP8 when
		// the result stays non-negative.
		String str = Resources.getString("startRecording.Web.text");
		if (str != null && str.equals(RecordingHolder.getCurrent().getApplication())) {
			if ((yOffSet) > 0) {
				if (bounds.y < 0) {
					realY = realY - (yOffSet);
				} else if (device.getDeviceType() != DeviceType.ANDROID && device.getDeviceType() != DeviceType.WP8 && realY
								- (yOffSet) >= 0.0) {
					realY = realY - (yOffSet);
				}
			}
		}

		return realY;
	}

	/**
	 * Same mapping along x, with the ratio passed as webViewScalableValue. The offset applies when
	 * bounds.x is negative, or off Android when the result stays non-negative, with no application
	 * check.
	 */
	public double computeX(int pos, Rectangle bounds, double scaleValue,
			double windowWidth, double xOffSet, double yOffSet,
			double webViewScalableValue, double webViewScalableValueX) {
		double x = ((double) pos) - bounds.x;

		double ratio = webViewScalableValue;
		double value;
		if (device.getDeviceType() == DeviceType.ANDROID) {
			if (webViewScalableValueX != -1) {
				ratio = 1 / webViewScalableValueX;
				value = 1;
			} else {
				if (ratio > scaleValue) {
					value = 1;
				} else {
					ratio = 1;
					value = scaleValue;
				}
			}
		} else {
			value = scaleValue;
		}
		double realX = x * ratio / value;
		if ((yOffSet) > 0) {
			if (bounds.x < 0) {
				realX = realX - (yOffSet);
			} else if (device.getDeviceType() != DeviceType.ANDROID && realX
							- (yOffSet) >= 0.0) {
				realX = realX - (yOffSet);
			}

		}
		return realX;
	}

	/**
	 * Android always uses class= plus the serial, and WP8 accepts only WebBrowser or WebView.
	 * Other devices map the class attribute case-insensitively, send UIWebView and
	 * _UIWebViewScrollView to UIWebBrowserView, and give null otherwise.
	 */
	private String getWebClassSelector(ElementLocator locator) {
		if (device.getDeviceType() == DeviceType.ANDROID) {
			return "class=" + ((BaseDevice2) device).getSerial();
		} else if (device.getDeviceType() == DeviceType.WP8) {
			String className = locator.getAttributes().get(
					WPNode.CLASS_KEY);
			if ("WebBrowser".equalsIgnoreCase(className)
					|| ("WebView".equalsIgnoreCase(className))) {
				return WPNode.CLASS_KEY + "=" + className;
			}
		} else {
			String className = locator.getAttributes().get("class");
			if (className == null || className.isEmpty()) {
				return null;
			}
			if (className.equalsIgnoreCase("WEBVIEW")) {
				return "class=WEBVIEW";
			} else if (className.equalsIgnoreCase("UIWebBrowserView")) {
				return "class=UIWebBrowserView";
			} else if (className.equalsIgnoreCase("UIWebView")) {
				return "class=UIWebBrowserView";
			} else if (className.equalsIgnoreCase("_UIWebViewScrollView")) {
				return "class=UIWebBrowserView";
			}
		}

		return null;
	}

	/**
	 * Only Android at version 2.4 or lower reads the WEBVIEW element's scale; otherwise, or on any
	 * failure, -1 tells the compute methods there is no web-view scale.
	 */
	public double getWebViewScale(Rectangle bounds) {
		double webViewScalableValueX = -1;
		if (device.getDeviceType() == DeviceType.ANDROID && ((DeviceController) device).getVersion() <= 2.4) {
			try {
				WebElement element = ((DeviceController) device).findElementInArea(
						"class", "WEBVIEW", 0, 0, bounds, false, null);
				if (element != null) {
					webViewScalableValueX = Double.parseDouble(element
							.getAttribute("method:getScale"));
				}
			} catch (Exception e) {
				log.error("Failed to get scale property; will use default scale value"
						+ webViewScalableValueX, e);
			}
		}
		return webViewScalableValueX;
	}


	/**
	 * WP8 always gets 1. Otherwise, for example, scaledHeight 360 over defaultHeight 1080 gives
	 * 0.333; a landscape ExtendedDeviceController divides by defaultWidth instead.
	 */
	public double computeScaleRatio( double defaultWidth, double defaultHeight,
			double scaledHeight) {
		double scaleRatioY = 1;
		if (device.getDeviceType() == DeviceType.WP8) {
			return scaleRatioY;
		}
		try {
			scaleRatioY = (scaledHeight) / defaultHeight;
			if (device instanceof ExtendedDeviceController && device.isLandscape()) {
				scaleRatioY = (scaledHeight) / defaultWidth;
			}
		} catch (ArithmeticException e) {
			// keep the default ratio
		}
		return scaleRatioY;
	}
}
