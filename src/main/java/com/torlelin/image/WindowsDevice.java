/*
 * Drives a Windows desktop through an external helper executable launched by a CommandRunner: each
 * working operation passes the executable path, a command flag such as -click, -sendKeys or
 * -winActive and string arguments, then checks the exit code or reads the helper's text output.
 * Window positions arrive as comma-separated edge coordinates that are turned into Rectangles, and
 * getElementBounds chains getWindowBounds, moveWindowOnScreen, performFlick and clipToScreen to
 * bring an off-screen window into view. Between calls the instance keeps windowHandle, set by
 * getElementBoundsAt, and the value stored by setBattery. Many other DeviceDriver members return
 * fixed defaults, do nothing or throw.
 */
package com.torlelin.image;

import com.torlelin.device.ActivityInfo;
import com.torlelin.device.DeviceType;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.screen.DeviceFrame;
import com.torlelin.device.screen.Frame2;
import com.torlelin.image.DomainRegistry;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.LanguageProperties;
import com.torlelin.image.agent.commands.ArgumentMap;
import com.torlelin.image.locator.LocatorConverter;
import com.torlelin.imagestudio.ErrorLogger;
import com.torlelin.logging.Log4jConfigurator;
import com.torlelin.utils.GeoLocation;
import com.torlelin.utils.Platform2;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JComponent;

import org.openqa.selenium.WebElement;

public class WindowsDevice implements DeviceDriver {

   private static Logger log = Logger.getLogger(WindowsDevice.class.getName());
   /**
    * Shared instance, created lazily on the first getInstance call and returned unchanged on every
    * later call.
    */
   private static WindowsDevice instance = null;

   public static WindowsDevice getInstance() {
      if (instance == null) {
         instance = new WindowsDevice();
      }
      return instance;
   }

   @Override
   public double getLatitude() {
      // Fixed coordinate, as in getLongitude below; no location source is consulted.
      return 1;
   }

   @Override
   public double getLongitude() {
      return 1;
   }

   /**
    * Handle parsed from the first field of the -winActive output in getElementBoundsAt; it stays
    * -1 until such a call succeeds, and getRotation returns it as is.
    */
   private int windowHandle = -1;

   /**
    * Starts the helper process; every command in this class passes getExecutablePath() first, then
    * a flag and its parameters, and receives a java.lang.Process back.
    */
   private CommandRunner commandExecutor = null;

   /**
    * Protected so that getInstance, code in this package and subclasses can build one; the runner
    * is fixed here for the life of the object.
    */
   protected WindowsDevice() {
     
      commandExecutor = new WindowsCommandRunner();

   }

   /**
    * Sends -click with the target name, or "desktop" when element is null, then the index, x, y,
    * click count, -right or -left, hold time and -mouseOver=true, all as strings. A nonzero exit
    * code raises a RuntimeException that the catch wraps in another RuntimeException, as it does
    * for interruption and launch errors.
    */
   @Override
   public void performSwipe(String element, int index, int x, int y, int clickCount, boolean rightButton, int holdTime) {
      try {


         java.lang.Process process = null;
         
            process = commandExecutor.execute(commandExecutor.getExecutablePath(), "-click", element !=null? element: "desktop", Integer.toString(index), Integer.toString(x), Integer
                     .toString(y), Integer.toString(clickCount), rightButton ? "-right" : "-left", Integer
                     .toString(holdTime), "-mouseOver=true");

         if (process.waitFor() != 0) {
            throw new RuntimeException("Click operation failed");
         }

      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Touch-style input is rejected with an InternalException marked as a user input error;
    * isTouchActive below uses INTERNAL_ERROR instead.
    */
   @Override
   public void performTouchSequence(int x, int y, int pressDuration, int touchForce, int dx, int dy, int pauseBetween) {
      throw new InternalException(null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
   }

   @Override
   public void tap(int x, int y) {
      throw new InternalException(null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
   }

   @Override
   public void moveTo(int x, int y) {
      throw new InternalException(null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
   }

   @Override
   public void touchUp() {
      throw new InternalException(null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
   }

   @Override
   public synchronized boolean isTouchActive() {
      throw new InternalException(null, "This option is not supported on this device", InternalException.INTERNAL_ERROR);
   }

   /**
    * Runs -getWindowsTitle and makes one list entry from each output line: the line is read as
    * hex, turned into bytes and decoded as UTF-8, so the line "4869" yields "Hi". Reading stops at
    * the end of the stream; the exit code is not checked.
    */
   @Override
   public ArrayList<String> getDeviceIds() {
      try {
         java.lang.Process process = commandExecutor.execute(commandExecutor.getExecutablePath(), "-getWindowsTitle", "dd");
         ArrayList<String> res = new ArrayList<>();
         final InputStream inputStream = process.getInputStream();
         try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line = null;
            while ((line = reader.readLine()) != null) {
               // An odd-length line makes hexToBytes return null, so the String constructor throws
               // and the catch rethrows it as a RuntimeException.
               byte[] bytes = hexToBytes(line);
               res.add(new String(bytes, "utf8"));
            }
         } finally {
            inputStream.close();
         }

         return res;
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Returns null at once when Platform2.isNotOsx() is false. Otherwise it scans the
    * -getProcessLocation output for the first line starting with "path=" and returns the rest; the
    * text "null" becomes Java null. Output without such a line, or any error, which is logged,
    * also gives null.
    */
   public String getProcessLocation(String name) {
      if (Platform2.isNotOsx()) {
         try {
            java.lang.Process process = commandExecutor.execute(commandExecutor.getExecutablePath(), "-getProcessLocation", name);

            final InputStream inputStream = process.getInputStream();
            try {
               BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
               String line = null;
               while ((line = reader.readLine()) != null) {
                  if (!line.startsWith("path=")) {
                     continue;
                  }
                  // Five skips exactly the length of "path=", so "path=C:\app.exe" gives
                  // "C:\app.exe".
                  String value = line.substring(5);
                  if (value.equals("null")) {
                     return null;
                  }
                  return value;
               }
            } finally {
               inputStream.close();
            }
         } catch (Exception e) {
            ErrorLogger.getInstance().logError(e);
         }
      }
      return null;
   }

   /**
    * Turns each pair of hex digits into one byte: "7F80" gives 127, then 128, which is lowered by
    * 256 to -128 to fit the signed byte range. Null or odd-length input returns null, an empty
    * string gives an empty array, and a non-hex pair throws NumberFormatException.
    */
   public static byte[] hexToBytes(String s) {
      if (s == null) {
         return null;
      }
      int len = s.length();
      if (len % 2 != 0) {
         return null;
      }
      byte[] b = new byte[len / 2];
      for (int i = 0; i != b.length; i++) {
         int x = Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
         if (x >= 128) {
            x -= 256;
         }
         b[i] = (byte) x;
      }
      return b;
   }

   /**
    * Runs -getPosition and expects "left,top,right,bottom"; the edges become x, y, width and
    * height, so "10,20,110,220" gives a 100 by 200 rectangle at (10,20). A nonzero exit returns
    * null, while fewer than four fields or non-numeric text throws and is rethrown as a
    * RuntimeException.
    */
   private Rectangle getWindowBounds(String itemName) {
      try {
         java.lang.Process process = commandExecutor.execute(commandExecutor.getExecutablePath(), "-getPosition", itemName);
         if (process.waitFor() != 0) {
            return null;
         }
         // readStream adds a newline after each line, so the last field carries one; trim() on
         // each field removes it before parsing.
         String out = readStream(process.getInputStream());
         String[] outSplit = out.split(",");
         int left = Integer.parseInt(outSplit[0].trim());
         int top = Integer.parseInt(outSplit[1].trim());
         int right = Integer.parseInt(outSplit[2].trim());
         int bottom = Integer.parseInt(outSplit[3].trim());

         return new Rectangle(left, top, right - left, bottom - top);

      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Returns the bounds unchanged when the window lies within the default screen size. Otherwise
    * it drags the window into view, waits 500 ms for the move to settle, measures again and clips
    * the new result to the screen. A null result from getWindowBounds, after a nonzero exit, is
    * passed through.
    */
   @Override
   public Rectangle getElementBounds(String itemName) {
      Rectangle bounds = getWindowBounds(itemName);
      Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
      if (bounds != null && size != null) {
         // a window partly off screen is moved back into view and measured again
         if (bounds.x < 0 || bounds.y < 0 || bounds.x + bounds.width > size.width || bounds.y + bounds.height > size.height) {
            moveWindowOnScreen(itemName);
            try {
               // An interruption during the pause is ignored and the second measurement goes
               // ahead.
               Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            return clipToScreen(getWindowBounds(itemName));
         } else {
            return bounds;
         }
      }
      return bounds;
   }

   @Override
   public boolean hasElement(String itemName) {
      // Always reports no element; no helper command is run.
      return false;
   }

   /**
    * Clamps each edge to the default screen size: on a 1920 by 1080 screen, (x -50, y 10, width
    * 300, height 200) has left raised to 0 while right stays at 250, giving (0,10,250,200). A
    * rectangle already inside is returned as the same object, and a null argument throws
    * NullPointerException.
    */
   static public Rectangle clipToScreen(Rectangle bounds) {
      Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
      if (bounds.x < 0 || bounds.y < 0 || bounds.x + bounds.width > size.width || bounds.y + bounds.height > size.height) {

         if (bounds.x < 0 || bounds.y < 0 || bounds.x + bounds.width > size.width || bounds.y + bounds.height > size.height) {
            int left = bounds.x;
            int top = bounds.y;
            int right = bounds.x + bounds.width;
            int bottom = bounds.y + bounds.height;
            if (left < 0) {
               left = 0;
            }
            if (top < 0) {
               top = 0;
            }
            if (right > size.width) {
               right = size.width;
            }
            if (bottom > size.height) {
               bottom = size.height;
            }
            bounds = new Rectangle(left, top, right - left, bottom - top);
         }

      }
      return bounds;
   }

   /**
    * Sends keys to a window with -sendKeys, the window text, windowId and the keys after
    * escapeKeys, adding -noFocus when focusWindow is false. When a title prefix is parsed, that
    * window is activated first, and after a successful send the caller's window text and original
    * windowId are activated again. A nonzero exit, interruption or null keys end in a
    * RuntimeException.
    */
   @Override
   public void performGesture(String keys, String windowText, int windowId, boolean focusWindow, int keySendDelay, int keyToKeyDelay) {
      try {
         Process process = null;
         // The ASCII check runs on the full keys string before any title prefix is removed.
         boolean ascii = canEncodeAscii(keys);
         String winToRestore = null;

         int windowIdToRestore = windowId;
         // For "{title:Notepad}abc" the window text becomes "Notepad", the keys become "abc" and
         // windowId becomes -1. A prefix without a closing brace, or with the brace at index 0, is
         // sent as literal keys. Null keys throw here.
         if (keys.startsWith("{title:")) {
            int titleEnd = keys.indexOf('}');
            if (titleEnd > 0) {
               winToRestore = windowText;
               windowText = keys.substring(7, titleEnd);
               keys = keys.substring(titleEnd + 1);
               windowId = -1;
               Log4jConfigurator.getLogger(getClass()).debug("New title/text: " + windowText + "/" + keys);
               // Activates the titled window through -winActive with count -1, which also updates
               // windowHandle, then pauses 500 ms before the keys are sent.
               getElementBoundsAt(windowText, windowId);
               Thread.sleep(500);
            }
         }
         if (ascii) {
            // When focusWindow is false, "-noFocus" is passed so the keys go out without focusing the
            // window.
            if (focusWindow) {
               process = commandExecutor.execute(commandExecutor.getExecutablePath(), "-sendKeys", windowText, Integer.toString(windowId), escapeKeys(keys));
            } else {
               process = commandExecutor.execute(commandExecutor.getExecutablePath(), "-sendKeys", windowText, Integer.toString(windowId), escapeKeys(keys), "-noFocus");
            }
         } else {
            if (focusWindow) {
               process = commandExecutor.execute(commandExecutor.getExecutablePath(), "-sendKeys", windowText, Integer.toString(windowId), escapeKeys(keys));
            } else {
               process = commandExecutor.execute(commandExecutor.getExecutablePath(), "-sendKeys", windowText, Integer.toString(windowId), escapeKeys(keys), "-noFocus");
            }
         }

         if (process.waitFor() != 0) {
            throw new RuntimeException("Click operation failed");
         }
         
         // winToRestore is set only when a title prefix was parsed, so plain key sends leave the
         // active window as it is.
         if ( winToRestore != null){
            getElementBoundsAt(winToRestore, windowIdToRestore); 
         }

      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Tokens that escapeKeys keeps whole; input is upper-cased before comparing, so "{enter}"
    * matches "{ENTER}". The brace forms such as "{{}" and "{}}" are listed so that braces already
    * escaped are not escaped again.
    */
   @SuppressWarnings("nls")
   private static String[] values = { "{BACKSPACE}", "{BS}", "{BKSP}", "{BREAK}", "{CAPSLOCK}", "{DELETE}", "{DEL}", "{DOWN}", "{END}", "{ENTER}", "{ESC}", "{HELP}", "{HOME}", "{INSERT}", "{INS}",
         "{LEFT}", "{NUMLOCK}", "{PGDN}", "{PGUP}", "{PRTSC}", "{RIGHT}", "{SCROLLLOCK}", "{TAB}", "{UP}", "{F1}", "{F2}", "{F3}", "{F4}", "{F5}", "{F6}", "{F7}", "{F8}", "{F9}", "{F10}", "{F11}",
         "{F12}", "{F13}", "{F14}", "{F15}", "{F16}", "{ADD}", "{SUBTRACT}", "{MULTIPLY}", "{DIVIDE}", "{{}", "{}}", "{+}", "{^}", "{%}", "{~}", "{(}", "{)}", "{[}", "{]}", "{NUMPAD0}", "{NUMPAD1}",
         "{NUMPAD2}", "{NUMPAD3}", "{NUMPAD4}", "{NUMPAD5}", "{NUMPAD6}", "{NUMPAD7}", "{NUMPAD8}", "{NUMPAD9}", };

   // Escapes lone braces for the send-keys syntax while leaving known key tokens intact.
   private static String escapeKeys(String value) {
      // Walks the text from left to right and tries each token in array order at every index; a
      // match moves the index past the token. A lone '{' or '}' becomes "{{}" or "{}}". Example:
      // "a{b" becomes "a{{}b", while "{enter}x" is returned unchanged.
      StringBuffer result = new StringBuffer(value);
      int i = 0;
      while (i < result.length()) {
         boolean handled = false;
         for (String special : values) {
            if (i + special.length() <= result.length() && result.substring(i, i + special.length()).toUpperCase().equals(special)) {
               handled = true;
               // Subtracts one because the shared i++ at the end of the loop makes up the last
               // step past the token.
               i += special.length() - 1;
               break;
            }
         }
         if (!handled) {
            if (result.charAt(i) == '}') {
               result.replace(i, i + 1, "{}}");
               // Two plus the loop's i++ moves past all three inserted characters, so the new
               // braces are not examined again.
               i += 2;
            } else if (result.charAt(i) == '{') {
               result.replace(i, i + 1, "{{}");
               i += 2;
            }
         }
         i++;
      }

      return result.toString();
   }

   /**
    * Runs -winActive with the window text and count, and expects exactly five comma-separated
    * integers: handle, left, top, right and bottom. The handle is stored in windowHandle and the
    * edges become a rectangle, so "7,0,0,800,600" gives handle 7 and an 800 by 600 rectangle at
    * the origin. A nonzero exit or any other field count throws.
    */
   @Override
   public Rectangle getElementBoundsAt(String text, int count) {
      log.info("Win active " + text);
      try {
         java.lang.Process process = commandExecutor.execute(commandExecutor.getExecutablePath(), "-winActive", text, Integer.toString(count));
         if (process.waitFor() != 0 && process.exitValue() != 0) {
            throw new RuntimeException("winActive operation fail");
         }
         String out = readStream(process.getInputStream());
         String[] outSplit = out.split(",");
         if (outSplit.length != 5) {
            throw new RuntimeException("Could not parse winActive output: " + out);
         }
         windowHandle = Integer.parseInt(outSplit[0].trim());
         int left = Integer.parseInt(outSplit[1].trim());
         int top = Integer.parseInt(outSplit[2].trim());
         int right = Integer.parseInt(outSplit[3].trim());
         int bottom = Integer.parseInt(outSplit[4].trim());

         return new Rectangle(left, top, right - left, bottom - top);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Creates a new ActivationRequest on each call and passes the flag to createFrame unchanged;
    * getScreen relies on this.
    */
   public DeviceFrame createScreen(boolean b) {
      return new ActivationRequest().createFrame(b);
   }

   /**
    * Runs -setPosition with the window name, the top-left corner and a width and height of toX -
    * fromX and toY - fromY. A target of 0 means the screen edge, and a negative target counts back
    * from it: on a screen 1920 wide, toX -20 becomes 1900, so with fromX 100 the width is 1800.
    */
   @Override
   public void performFlick(String windowName, int fromX, int fromY, int toX, int toY) {
      Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
      if ( toX == 0){
         toX = size.width; 
      }
      else if (toX < 0) {
         toX = size.width + toX;
      }
      if ( toY == 0){
         toY = size.height; 
      }
      else if (toY < 0) {
         toY = size.height + toY;
      }
      try {
         java.lang.Process process = commandExecutor.execute(commandExecutor.getExecutablePath(), "-setPosition", windowName, Integer.toString(fromX), Integer.toString(fromY), Integer.toString(toX - fromX),
               Integer.toString(toY - fromY));
         if (process.waitFor() != 0) {
            throw new RuntimeException("Click operation failed");
         }

      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Shifts a window whose left or top edge is off screen so that edge sits at 0 while its size is
    * kept, clips right and bottom to the screen, then applies the result with performFlick.
    * Example: left -100 and right 500 become 0 and 600. Returns true only when a move was sent;
    * null bounds throw NullPointerException.
    */
   public boolean moveWindowOnScreen(String windowName) {
      Rectangle bounds = getWindowBounds(windowName);
      Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
      int left = bounds.x;
      int top = bounds.y;
      int right = bounds.x + bounds.width;
      int bottom = bounds.y + bounds.height;
      boolean needDragging = false;
      if (left < 0) {
         needDragging = true;
         right -= left;
         left = 0;
      }
      if (top < 0) {
         needDragging = true;
         bottom -= top;
         top = 0;
      }
      if (right > size.width) {
         needDragging = true;
         right = size.width;
      }
      if (bottom > size.height) {
         needDragging = true;
         bottom = size.height;
      }
      if (needDragging) {
         performFlick(windowName, left, top, right, bottom);
         return true;
      }
      return false;
   }

   /**
    * Sends -dnd with the start and end points only; pointerId and delay are not passed to the
    * helper.
    */
   @Override
   public void drag(int pointerId, int fromX, int fromY, int toX, int toY, long delay) {
      try {
         java.lang.Process process = commandExecutor.execute(commandExecutor.getExecutablePath(), "-dnd", Integer.toString(fromX), Integer.toString(fromY), Integer.toString(toX), Integer.toString(toY));
         if (process.waitFor() != 0) {
            throw new RuntimeException("Drag operation failed");
         }
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Reads the whole stream as text in the platform default charset and adds a newline after every
    * line. The stream is closed in the finally block, read and close errors are logged rather than
    * thrown, and the text read so far is returned.
    */
   public static String readStream(InputStream inputStream) {
      BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
      StringBuilder out = new StringBuilder();
      String line = null;
      try {
         while ((line = reader.readLine()) != null) {
            out.append(line + "\n");
         }
      } catch (IOException e1) {
         ErrorLogger.getInstance().logError(e1);
      } finally {
         try {
            inputStream.close();
         } catch (IOException e) {
            ErrorLogger.getInstance().logError(e);
         }
      }
      return out.toString();

   }

   @Override
   public Rectangle getScreenBounds() {
      // Covers the primary screen size reported by the default toolkit, with its origin at 0,0.
      Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
      Rectangle rect = new Rectangle(0, 0, dim.width, dim.height);
      return rect;
   }

   @Override
   public Frame2 getDeviceScreen() {
      throw new RuntimeException("This method is not supported on this device.");
   }

   @Override
   public void closeDevice() {
   }

   @Override
   public boolean isActive() {
      return false;
   }

   @Override
   public boolean isReady() {
      return false;
   }

   @Override
   public DeviceType getDeviceType() {
      return DeviceType.WINDOWS;
   }

   /**
    * Returns the handle stored by the last successful getElementBoundsAt, or -1 before any.
    */
   @Override
   public int getRotation() {
      return windowHandle;
   }

   /**
    * Runs -maximize with the item name and the show value as text; a nonzero exit code throws.
    */
   @Override
   public void setPropertyInt(String itemName, int show) {
      try {
         java.lang.Process process = commandExecutor.execute(commandExecutor.getExecutablePath(), "-maximize", itemName, Integer.toString(show));
         if (process.waitFor() != 0 && process.exitValue() != 0) {
            throw new RuntimeException("Maximize operation failed");
         }
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   @Override
   public String getProperty(String property) {
      return null;
   }

   /**
    * Null or blank names are replaced by the literal "NULL" before -run is sent with the context.
    * After a zero exit an empty string is returned, and the helper's output is not read.
    */
   @Override
   public String lookupValue(String context, String name) {
      if (name != null && name.trim().isEmpty() || name == null)
         name = "NULL";
      try {
         java.lang.Process process = commandExecutor.execute(commandExecutor.getExecutablePath(), "-run", context, name);
         if (process.waitFor() != 0 && process.exitValue() != 0) {
            throw new RuntimeException("Run operation failed");
         }
         return "";
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   @Override
   public void applicationClearData(String appName) {
   }

   @Override
   public boolean applicationClose(String appName) {
      throw new RuntimeException("This method is not supported on this device.");
   }

   static final public ClassNameHolder byteBufferType = new ClassNameHolder(ByteBuffer.class);

   /**
    * Shared encoder behind canEncodeAscii; canEncode is true only when every character has a
    * US-ASCII form, so "abc" passes and "é" does not.
    */
   static CharsetEncoder asciiEncoder = Charset.forName("US-ASCII").newEncoder();

   public static boolean canEncodeAscii(String value) {
      return asciiEncoder.canEncode(value);
   }

   @Override
   public void openDevice() {
   }

   @Override
   public String getPropertyFor(String appName, String type) {
      throw new RuntimeException("This method is not supported on this device.");
   }

   @Override
   public boolean installApplication(String appLocation, String name, int flags) {
      throw new RuntimeException("This method is not supported on this device.");
   }

   @Override
   public String getPageHtml(String locator, int index, long timeout) {
      throw new RuntimeException("This method is not supported on this device.");
   }

   @Override
   public String readFile(String locator, int index, String script, final long timeout) {
      throw new RuntimeException("This method is not supported on this device.");
   }

   @Override
   public Dimension getScreenSize() {
      return Toolkit.getDefaultToolkit().getScreenSize();
   }

   /**
    * Does nothing here; no helper command is run for text input.
    */
   @Override
   public void typeText(String type, int index, String element, String value, String text, long timeout) {
   }

   @Override
   public boolean setFlags(boolean first, final boolean second) {
      return false;
   }

   @Override
   public com.torlelin.imagestudio.model.DeviceType getDeviceModel() {
      return com.torlelin.imagestudio.model.DeviceType.UNKNOWN;
   }

   /**
    * No helper command is run; the method always reports that no reboot took place.
    */
   @Override
   public boolean reboot(long timeout) {
      return false;
   }

   @Override
   public String getLastSms(long timeout) {
      return null;
   }

   @Override
   public void clearDeviceLog() {
      throw new RuntimeException("This method is not supported on this device.");
   }

   @Override
   public String resolveValue(String property, String value) {
      return null;
   }

   @Override
   public void clearAllSms() {

   }

   @Override
   public void setRedToBlue(boolean redToBlue) {

   }

   @Override
   public WebElement findElementBy(String windowName, int index, String locator) {
      return null;
   }

   @Override
   public WebElement findElement(String method, String locator, int index, long timeout, boolean onlyHidden) {
      return null;
   }

   @Override
   public ImageRegion getState(boolean isWatch) {
      return null;
   }

   @Override
   public WebElement findElementInArea(String method, String locator, int index, long timeout, Rectangle area, boolean fallbackAreaContainment, Rectangle fallbackArea) {
      return null;
   }

   @Override
   public void executeAction(String name, AgentCommands commands, ImageRegion region) {

   }

   @Override
   public void setScreenBounds(Rectangle screenBounds) {

   }

   @Override
   public double getDistance(Point begin, Point end, boolean respectX, boolean respectY) {
      return 0;
   }

   @Override
   public void tapAt(Point point, int xBuffer, int yBuffer) {
   }

   @Override
   public String getSerial() {
      return null;
   }

   @Override
   public String getElementText(WebElement element, int index, String script, long timeout) {
      return null;
   }

   @Override
   public void invoke(String appIdentifier, ArgumentMap properties) {

   }

   @Override
   public List<WebElement> findElements(String method, String locator) {
      return null;
   }

   @Override
   public boolean isEnabledFor(String appIdentifier, boolean removeData) {
      return false;
   }

   @Override
   public boolean isConnected() {
      return false;
   }

   @Override
   public String getCounterValue(String propertyName) {
      return null;
   }

   @Override
   public String getStatus(String counterName, String propertyValue) {
      return null;
   }

   @Override
   public String getOsVersion() {
      return null;
   }

   @Override
   public String getDeviceName2() {
      return null;
   }

   @Override
   public boolean checkState(String url, boolean changeHistory, boolean setTitle) {
      return false;
   }

   @Override
   public int countMatches(String windowName, int index, String xpath, String elementXpath) {
      return 0;
   }

   @Override
   public int countMatchesInArea(String windowName, int index, String xpath, String elementXpath, Rectangle frameRect) {
      return 0;
   }

   @Override
   public boolean waitForApp(String locator, long timeout) {
      return false;
   }

   @Override
   public String getBuildId() {
      return null;
   }

   @Override
   public String[] getAllSms(long count) {
      return null;
   }

   /**
    * Picker values are rejected outright with a RuntimeException.
    */
   @Override
   public String[] getPickerValues(DumpNode node, int pickerIndex) {
      throw new RuntimeException("getPickerValues is not supported on Desktop");
   }

   @Override
   public void setMonitorTestState(String state) {

   }

   @Override
   public DumpNode getDump() {
      return null;
   }

   @Override
   public OperationResult runOperation(DumpNode node, ImageOperationType type, String... args) {
      return null;
   }

   @Override
   public void reset() {

   }

   @Override
   public void setMonitorPollingInterval(long millis) {

   }

   @Override
   public WebElement findImageElement(String windowName, int index, String xpath, String elementXpath, int depth, boolean isExactText, Rectangle frameRect, boolean respectFrames, boolean findAll) {
      return null;
   }

   @Override
   public boolean pinch(boolean zoomIn, int x, int y, int radius, boolean horizontal) {
      throw new RuntimeException("pinch is not supported on this device");
   }

   @Override
   public int getIndex(String tableName, int tableIndex, boolean includeHidden) {
      return 0;
   }

   @Override
   public List<WebElement> getAllElements() {
      return null;
   }

   @Override
   public boolean isEmulator() {
      return false;
   }

   @Override
   public OperationResult performOnElement(String tableName, int index, int row, WebElement element) {
      return null;
   }

   @Override
   public DumpNode dumpUi(DumpOptions options) {
      return null;
   }

   @Override
   public boolean waitForDevice(long timeout) {
      return false;
   }

   @Override
   public boolean isInstalled() {
      return false;
   }

   @Override
   public boolean isRooted() {
      // Fixed answer; nothing on the machine is checked.
      return true;
   }

   @Override
   public void shake() {
      throw new InternalException(null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
   }

   /**
    * Like the setters that follow except setBattery, this rejects the call with an
    * InternalException marked as a user input error.
    */
   @Override
   public void setBrightness(int brightness) {
      throw new InternalException(null, "Cannot set the screen quality for this device",InternalException.USER_INPUT_ERROR);
   }

   @Override
   public void configure(String activity, String orientation, String desiredCapabilities, String reinstallApplication, String reinstallApplicationBundleId, String reinstallApplicationVersion, String applicationName, String bundleName, boolean kill, long timeout) {
      throw new InternalException(null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
   }

   @Override
   public void setOrientation(int orientation) {
      throw new InternalException(null, "Cannot set the screen refresh for this device", InternalException.USER_INPUT_ERROR);
   }

   @Override
   public void setVolume(int volume) {
      throw new InternalException(null, "Cannot set the screen refresh for this device", InternalException.USER_INPUT_ERROR);
   }

   @Override
   public void setWifi(boolean enabled) {
      throw new InternalException(null, "Cannot set the flick swipe for this device", InternalException.USER_INPUT_ERROR);
   }
   /**
    * Stored by setBattery and returned by getBatteryLevel; it starts at 500 until setBattery is
    * called.
    */
   private int refreshDelay = 500;
   @Override
   public void setBattery(int refreshDelay) {
      this.refreshDelay = refreshDelay;
   }

   @Override
   public int getBatteryLevel() {
      return refreshDelay;
   }

   @Override
   public void setRegion(int fromX, int fromY, int toX, int toY, int operationTime) {
      throw new InternalException(null, "Command is not supported for this device", InternalException.DEVICE_INTERACTION);
   }

   @Override
   public void setLocation(GeoLocation location) {
      throw new RuntimeException("setLocation is not supported on this device");
   }

   @Override
   public void clearLocation() {
      throw new RuntimeException("clearLocation is not supported on this device");
   }

   /**
    * Delegates to listApps(true), which throws InternalException, so this call throws too.
    */
   @Override
   public List<String> getAppList() {
      return listApps(true);
   }

   @Override
   public List<String> listApps(boolean includeSystemPackages) {
      throw new InternalException(null, "Command is not supported for this device", InternalException.DEVICE_INTERACTION);
   }

   @Override
   public JComponent getScreenComponent() {
      return null;
   }

   @Override
   public ActivityInfo getRecorder() {
      throw new InternalException(null, "Command is not supported for this device", InternalException.DEVICE_INTERACTION);
   }

   @Override
   public void simulateCapture(String filePath) {
      throw new InternalException(null, "Command is not supported for this device", InternalException.DEVICE_INTERACTION);
   }

   @Override
   public WebElement findElementWithDump(String windowName, int index, String locator, DumpNode dump) {
      return null;
   }

   /**
    * Returns a new WindowsDeviceAgentBinding on each call; languageProperties is not used.
    */
   @Override
   public LocatorConverter createCapture(LanguageProperties languageProperties) {
      return new WindowsDeviceAgentBinding(this);
   }

   @Override
   public boolean isBusy() {
      return false;
   }

   @Override
   public void setOption(String option, Boolean value) {
      throw new InternalException(null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
   }

   @Override
   public boolean isSupported(String option) {
      throw new InternalException(null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
   }
   
   @Override
   public String getCurrentBrowserTabId() {
      throw new InternalException(null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
   }
   
   @Override
   public List<String> getBrowserTabs() {
      throw new InternalException(null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
   }

   @Override
   public boolean hasFeature(String feature) {
      throw new InternalException(null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
   }

   /**
    * Delegates to createScreen, so each call builds a new frame through an ActivationRequest.
    */
   @Override
   public Frame2 getScreen(boolean includeContent) {
      return this.createScreen(includeContent);
   }

}
