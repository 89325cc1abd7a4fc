/*
 * Types text on an iOS on-screen keyboard by tapping keys found in UI dumps. For each character,
 * sendKeys picks a target layout and switchLayout taps the mode keys needed to reach it. tapKey
 * then finds the key by XPath in the cached dump for that layout and taps its centre through the
 * driver. detectLayout takes a fresh dump, classifies it by a probe key and caches it in
 * dumpsByLayout, so later characters reuse stored key positions instead of dumping again.
 * currentLayout is shared state that sendKeys and tapKey update as taps change the keyboard.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.locator.ElementFinder;
import com.torlelin.utils.ThreadWaits;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class KeyboardTyper {
    private static Logger _log = Logger.getLogger(KeyboardTyper.class);
    
    /**
     * Key labels per layout, read only by layoutFor; multi-character labels such as "shift" or
     * "Delete" never equal a single character, and overlaps like "." are settled by layoutFor's
     * check order.
     */
    public final String[] letterKeys = new String[] { 
        "q",     "w",     "e",     "r",     "t",     "y",     "u",     "i",     "o",     "p",
          "a",     "s",     "d",     "f",     "g",     "h",     "j",     "k",     "l",
    "shift",     "z",     "x",     "c",     "v",     "b",     "n",     "m", "Delete",
    "more, numbers", "Next keyboard", "space", ".", "go"
    };
    
    public final String[] numberKeys = new String[] { 
        "1", "2", "3", "4", "5", "6", "7", "8", "9",     "0",
        "-", "/", ":", ";", "(", ")", "&", "@", "\"",
        "more, symbols", ".", ",", "?", "!", "'", "Delete",
        "more, letters", "Next keyboard", "space", ".", "go"
    };
    
    public final String[] symbolKeys = new String[] { 
        "[", "]", "{", "}", "#", "%", "^", "*", "+", "=",
        "_", "\\", "|", "~", "<", ">", "$", "€", "£", "\"",
        "more, numbers", ".", ",", "?", "!", "'", "Delete",
        "more, letters", "Next keyboard", "space", ".", "go"
    };
    
    private IosAgentListener driver;
    /**
     * Last dump captured for each layout, filled by detectLayout; a shifted keyboard is stored
     * under ENGLISH, so ENGLISH_CAP never has its own entry. This class only adds or overwrites
     * entries, so key positions from an earlier dump are reused until that layout is detected
     * again.
     */
    HashMap<KeyboardLayout,DumpNode> dumpsByLayout = new HashMap<KeyboardLayout,DumpNode>();
    DumpNode currentDump = null;
    /**
     * Layout the typer believes is on screen; switchLayout only reads it as a parameter, so
     * sendKeys and tapKey must set it after each switch.
     */
    KeyboardLayout currentLayout;
    /**
     * Pause in milliseconds taken in every tapKey call after the lookup, before the tap or any
     * fallback search.
     */
    long keyDelayMs = 50;
    
    public KeyboardTyper(IosAgentListener driver) {
        this.driver = driver;
    }
    
    public void sendKeys(String str) {
        // Starts from a fresh dump so the tracked layout matches the screen before the first
        // switch; if nothing is recognised this is ERROR and the first switchLayout call throws.
        currentLayout = detectLayout();
        for (int i=0; i<str.length(); i++) {
            char c;
            // Markers are matched case-insensitively and skipped whole: "{bksp}" has six
            // characters, so i += 5 plus the loop increment moves past it, and "{enter}" likewise
            // uses i += 6. A CR LF pair or a lone CR becomes one newline; for example,
            // "a{BKSP}b\r\n" types a, backspace, b, newline.
            if (str.substring(i).toLowerCase().startsWith("{bksp}")) {
                c = '\b';
                i+=5;
            } else if (str.substring(i).toLowerCase().startsWith("\r\n")) {
                c = '\n';
                i+=1;
            } else if (str.substring(i).toLowerCase().startsWith("\r")) {
                c = '\n';
            } else if (str.substring(i).toLowerCase().startsWith("{enter}")) {
                c = '\n';
                i+=6;
            } else {
                c = str.charAt(i);   
            }
            DumpNode dump = null;
            KeyboardLayout targetLayout = null;
            // Space, backspace and newline bypass layoutFor, which would classify them as UNKNOWN
            // because no key label is a bare space or control character.
            if (c == ' ' || c == '\b' || c == '\n') {
                targetLayout = KeyboardLayout.ENGLISH;
            } else {
               targetLayout = layoutFor(c);
            }
            switchLayout(currentLayout, targetLayout);
            currentLayout = targetLayout;
            // When the target still has no cached dump, the screen is dumped now that the switch
            // is done; detectLayout files the dump under whatever layout it recognises, which may
            // differ from the target.
            if (targetLayout == KeyboardLayout.ENGLISH || targetLayout == KeyboardLayout.ENGLISH_CAP) {
                if (!dumpsByLayout.containsKey(KeyboardLayout.ENGLISH)) {
                    detectLayout();
                }
            }
            if (targetLayout == KeyboardLayout.NUMBERS) {
                if (!dumpsByLayout.containsKey(KeyboardLayout.NUMBERS)) {
                    detectLayout();
                }
            }
            if (targetLayout == KeyboardLayout.SYMBOLS) {
                if (!dumpsByLayout.containsKey(KeyboardLayout.SYMBOLS)) {
                    detectLayout();
                }
            }
            if (targetLayout == KeyboardLayout.UNKNOWN) {
                if (!dumpsByLayout.containsKey(KeyboardLayout.UNKNOWN)) {
                    detectLayout();
                }
            }
            // ENGLISH_CAP reads the ENGLISH dump, the only entry detectLayout writes for a shifted
            // keyboard.
            switch (targetLayout) {
            case ENGLISH:
            case ENGLISH_CAP: 
                dump = dumpsByLayout.get(KeyboardLayout.ENGLISH);
                break;
            case NUMBERS:
                dump = dumpsByLayout.get(KeyboardLayout.NUMBERS);
                break;
            case SYMBOLS:
                dump = dumpsByLayout.get(KeyboardLayout.SYMBOLS);
                break;
            case UNKNOWN:
                dump = dumpsByLayout.get(KeyboardLayout.UNKNOWN);
                break;
            default:
            }
            
            // Newline taps whichever of go, next or done is present. An ordinary character's XPath
            // accepts either case of its label, e.g. 'a' gives @text='A' or @text='a', so the
            // shared ENGLISH dump finds the key whether it was captured shifted or not.
            if (c == '\n') {
                // locate go
                tapKey(dump, "//*[@class='UIAKeyboard']/*[@text='go' or @text='next' or @text='done']", true);
            } else if (c == ' ') {
                //locate space
                tapKey(dump, "//*[@class='UIAKeyboard']/*[@text='space']", true);
            } else if (c == '\b') {
                //locate delete
                tapKey(dump, "//*[@class='UIAKeyboard']/*[@text='Delete']", true);
            } else {
                // specific code
                tapKey(dump, "//*[@class='UIAKeyboard']/*[@text="+xpathLiteral(Character.toUpperCase(c))+" or @text="+xpathLiteral(Character.toLowerCase(c))+"]", true);
            }
            // Shift is treated as lasting for one letter, so after a capital the tracked layout
            // falls back to ENGLISH without another tap.
            if (currentLayout == KeyboardLayout.ENGLISH_CAP) currentLayout = KeyboardLayout.ENGLISH;
        }
    }
    
    /**
     * Finds the key in the given dump and taps the centre of the first match. If the key is
     * missing and allowLayoutChange is true, it looks in the other layouts before giving up. If it
     * is false, it throws at once. switchLayout passes false for mode keys, so a missing mode key
     * cannot start another layout search from inside a switch.
     */
    private void tapKey(DumpNode dump, String xpathQuery, boolean allowLayoutChange) {
        DumpNode[] dumpNodes = ElementFinder.getInstance().findArray(xpathQuery, dump, true, false);
        if (dumpNodes != null && dumpNodes.length == 0) {
            
        }
        ThreadWaits.sleep(keyDelayMs);
        if (dumpNodes == null || dumpNodes.length == 0) {
            // try finding on the other keyboards
            if (allowLayoutChange) {
                boolean found = false;
                // Switches to the first cached layout whose dump has the key; HashMap iteration
                // order is unspecified, so when several dumps contain it, which layout wins is not
                // fixed.
                for (KeyboardLayout layout : dumpsByLayout.keySet()) {
                    dumpNodes = ElementFinder.getInstance().findArray(xpathQuery, dumpsByLayout.get(layout), true, false);
                    if (dumpNodes != null && dumpNodes.length > 0) {
                        switchLayout(currentLayout,layout);
                        currentLayout = layout;
                        found = true;
                        break;
                    }
                }
                // Next, each of ENGLISH, NUMBERS, SYMBOLS and UNKNOWN is tried in that order. A
                // layout with no cached dump is first switched to and dumped. The key is searched
                // in that layout's dump before moving on, and InternalException ends typing only
                // if all four miss.
                if (!found) {
                    if (!dumpsByLayout.containsKey(KeyboardLayout.ENGLISH)) {
                        switchLayout(currentLayout, KeyboardLayout.ENGLISH);
                        detectLayout();
                        currentLayout = KeyboardLayout.ENGLISH;
                        DumpNode englishDump = dumpsByLayout.get(KeyboardLayout.ENGLISH);
                    }
                    dumpNodes = ElementFinder.getInstance().findArray(xpathQuery, dumpsByLayout.get(KeyboardLayout.ENGLISH), true, false);
                    if (dumpNodes == null || dumpNodes.length == 0) {
                       if (!dumpsByLayout.containsKey(KeyboardLayout.NUMBERS)) {
                          switchLayout(currentLayout, KeyboardLayout.NUMBERS);
                          detectLayout();
                          currentLayout = KeyboardLayout.NUMBERS;
                          DumpNode numbersDump = dumpsByLayout.get(KeyboardLayout.NUMBERS);
                       }
                       dumpNodes = ElementFinder.getInstance().findArray(xpathQuery, dumpsByLayout.get(KeyboardLayout.NUMBERS), true, false);
                       if (dumpNodes == null || dumpNodes.length == 0) {
                          if (!dumpsByLayout.containsKey(KeyboardLayout.SYMBOLS)) {
                              switchLayout(currentLayout, KeyboardLayout.SYMBOLS);
                              detectLayout();
                              currentLayout = KeyboardLayout.SYMBOLS;
                              DumpNode symbolsDump = dumpsByLayout.get(KeyboardLayout.SYMBOLS);
                          }
                          dumpNodes = ElementFinder.getInstance().findArray(xpathQuery, dumpsByLayout.get(KeyboardLayout.SYMBOLS), true, false);
                          if (dumpNodes == null || dumpNodes.length == 0) {
                              if (!dumpsByLayout.containsKey(KeyboardLayout.UNKNOWN)) {
                                  switchLayout(currentLayout, KeyboardLayout.UNKNOWN);
                                  detectLayout();
                                  currentLayout = KeyboardLayout.UNKNOWN;
                                  DumpNode unknownDump = dumpsByLayout.get(KeyboardLayout.UNKNOWN);
                              }
                              dumpNodes = ElementFinder.getInstance().findArray(xpathQuery, dumpsByLayout.get(KeyboardLayout.UNKNOWN), true, false);
                              if (dumpNodes == null || dumpNodes.length == 0) {
                                  throw new InternalException(null, "Fail to recover keyboard state", InternalException.INTERNAL_ERROR);
                              }
                          }
                       }
                    }
                }
            } else {
                throw new InternalException(null, "Cannot identify keyboard state", InternalException.INTERNAL_ERROR);
            }
        }
        // The tap goes through performSwipe at the centre of the first match's screen bounds:
        // x=10, y=600, width 40, height 50 give the point (30, 625).
        driver.performSwipe(null, -1, dumpNodes[0].getScreenBounds().x+dumpNodes[0].getScreenBounds().width/2,dumpNodes[0].getScreenBounds().y+dumpNodes[0].getScreenBounds().height/2, 1, false, 100);
    }

    /**
     * Dumps the screen with keyboard and system elements, then classifies it with probes tried in
     * order 'q', 'Q', '1', '[', 'Next keyboard'. The first hit decides the layout, and the dump is
     * cached under it. Each call overwrites currentDump and that cache entry.
     */
    private KeyboardLayout detectLayout() {
        DumpOptions dumpOptions = DumpOptions.builder().nonInstrumented(true).includeKeyboard(true).includeSystemElements(true).build();
        try {
            currentDump = driver.dumpUi(dumpOptions);
        } catch (Exception ex) {
            // One retry after 200 ms; a second failure propagates to the caller.
            ThreadWaits.sleep(200);
            currentDump = driver.dumpUi(dumpOptions);
        }
        if (currentDump == null) 
            throw new InternalException(null, "Cannot perfrom UI dump", InternalException.INTERNAL_ERROR);
        DumpNode[] subDumps = ElementFinder.getInstance().findArray("//*[@class='UIAKeyboard']/*[@text='q']", currentDump, true, false);
        if (subDumps != null && subDumps.length > 0) {
            dumpsByLayout.put(KeyboardLayout.ENGLISH, currentDump);
            return KeyboardLayout.ENGLISH;
        }
        subDumps = ElementFinder.getInstance().findArray("//*[@class='UIAKeyboard']/*[@text='Q']", currentDump, true, false);
        if (subDumps != null && subDumps.length > 0) {
            // A shifted keyboard is filed under ENGLISH but reported as ENGLISH_CAP, so callers
            // learn that shift is on while lookups share one dump.
            dumpsByLayout.put(KeyboardLayout.ENGLISH, currentDump);
            return KeyboardLayout.ENGLISH_CAP;
        }
        subDumps = ElementFinder.getInstance().findArray("//*[@class='UIAKeyboard']/*[@text='1']", currentDump, true, false);
        if (subDumps != null && subDumps.length > 0) {
            dumpsByLayout.put(KeyboardLayout.NUMBERS, currentDump);
            return KeyboardLayout.NUMBERS;
        }
        subDumps = ElementFinder.getInstance().findArray("//*[@class='UIAKeyboard']/*[@text='[']", currentDump, true, false);
        if (subDumps != null && subDumps.length > 0) {
            dumpsByLayout.put(KeyboardLayout.SYMBOLS, currentDump);
            return KeyboardLayout.SYMBOLS;
        }
        subDumps = ElementFinder.getInstance().findArray("//*[@class='UIAKeyboard']/*[@text='Next keyboard']", currentDump, true, false);
        if (subDumps != null && subDumps.length > 0) {
            dumpsByLayout.put(KeyboardLayout.UNKNOWN, currentDump);
            return KeyboardLayout.UNKNOWN;
        }
        
        // Nothing is cached for an unrecognised dump.
        return KeyboardLayout.ERROR;
    }

    /**
     * Taps mode keys to move from currentLayout to targetLayout, recursing through ENGLISH or
     * NUMBERS when no single key leads there; for example, ENGLISH to SYMBOLS taps 'more, numbers'
     * then 'more, symbols'. The parameter shadows the field, and reassigning it never updates the
     * field. Equal layouts return without a tap, while any pair not handled, including ERROR on
     * either side, throws InternalException.
     */
    private void switchLayout(KeyboardLayout currentLayout, KeyboardLayout targetLayout) {
        // Without a cached dump for the assumed layout there is nothing to find mode keys in, so
        // the screen is re-detected and the detected layout becomes the starting point.
        if (currentLayout == KeyboardLayout.ENGLISH || currentLayout == KeyboardLayout.ENGLISH_CAP) {
            if (!dumpsByLayout.containsKey(KeyboardLayout.ENGLISH)) {
                currentLayout = detectLayout();
            }
        }
        if (currentLayout == KeyboardLayout.NUMBERS) {
            if (!dumpsByLayout.containsKey(KeyboardLayout.NUMBERS)) {
                currentLayout = detectLayout();
            }
        }
        if (currentLayout == KeyboardLayout.SYMBOLS) {
            if (!dumpsByLayout.containsKey(KeyboardLayout.SYMBOLS)) {
                currentLayout = detectLayout();
            }
        }
        if (currentLayout == KeyboardLayout.UNKNOWN) {
            if (!dumpsByLayout.containsKey(KeyboardLayout.UNKNOWN)) {
                currentLayout = detectLayout();
            }
        }
        if (currentLayout == KeyboardLayout.ENGLISH || currentLayout == KeyboardLayout.ENGLISH_CAP) {
            if (currentLayout == targetLayout) return;
            // Shift toggles between ENGLISH and ENGLISH_CAP in either direction, tapped on the
            // shared ENGLISH dump.
            if (targetLayout == KeyboardLayout.ENGLISH || targetLayout == KeyboardLayout.ENGLISH_CAP) {
                tapKey(dumpsByLayout.get(KeyboardLayout.ENGLISH), "//*[@class='UIAKeyboard']/*[@text='shift']", false);
                return;
            }
            if (targetLayout == KeyboardLayout.NUMBERS) {
                tapKey(dumpsByLayout.get(KeyboardLayout.ENGLISH), "//*[@class='UIAKeyboard']/*[@text='more, numbers']", false);
                return;
            }
            if (targetLayout == KeyboardLayout.SYMBOLS) {
                tapKey(dumpsByLayout.get(KeyboardLayout.ENGLISH), "//*[@class='UIAKeyboard']/*[@text='more, numbers']", false);
                // The recursive call's cache check dumps the numbers keyboard on first use, before
                // 'more, symbols' is looked up in it.
                switchLayout(KeyboardLayout.NUMBERS, KeyboardLayout.SYMBOLS);
                return;
            }
            if (targetLayout == KeyboardLayout.UNKNOWN) {
                tapKey(dumpsByLayout.get(KeyboardLayout.ENGLISH), "//*[@class='UIAKeyboard']/*[@text='Next keyboard']", false);
                return;
            }
        }
        if (currentLayout == KeyboardLayout.NUMBERS) {
            if (currentLayout == targetLayout) return;
            if (targetLayout == KeyboardLayout.ENGLISH || targetLayout == KeyboardLayout.ENGLISH_CAP) {
                tapKey(dumpsByLayout.get(KeyboardLayout.NUMBERS), "//*[@class='UIAKeyboard']/*[@text='more, letters']", false);
                // For a capital target, a shift tap follows, treating the letters keyboard as
                // unshifted after 'more, letters'.
                if (targetLayout == KeyboardLayout.ENGLISH_CAP) {
                    switchLayout(KeyboardLayout.ENGLISH, KeyboardLayout.ENGLISH_CAP);
                }
                return;
            }
            if (targetLayout == KeyboardLayout.SYMBOLS) {
                tapKey(dumpsByLayout.get(KeyboardLayout.NUMBERS), "//*[@class='UIAKeyboard']/*[@text='more, symbols']", false);
                return;
            }
            if (targetLayout == KeyboardLayout.UNKNOWN) {
                // No single key reaches UNKNOWN from numbers, so the move goes through ENGLISH and
                // then 'Next keyboard'.
                switchLayout(KeyboardLayout.NUMBERS, KeyboardLayout.ENGLISH);
                switchLayout(KeyboardLayout.ENGLISH, KeyboardLayout.UNKNOWN);
                return;
            }
        }
        if (currentLayout == KeyboardLayout.SYMBOLS) {
            if (currentLayout == targetLayout) return;
            if (targetLayout == KeyboardLayout.ENGLISH || targetLayout == KeyboardLayout.ENGLISH_CAP) {
                tapKey(dumpsByLayout.get(KeyboardLayout.SYMBOLS), "//*[@class='UIAKeyboard']/*[@text='more, letters']", false);
                if (targetLayout == KeyboardLayout.ENGLISH_CAP) {
                    switchLayout(KeyboardLayout.ENGLISH, KeyboardLayout.ENGLISH_CAP);
                }
                return;
            }
            if (targetLayout == KeyboardLayout.NUMBERS) {
                tapKey(dumpsByLayout.get(KeyboardLayout.SYMBOLS), "//*[@class='UIAKeyboard']/*[@text='more, numbers']", false);
                return;
            }
            if (targetLayout == KeyboardLayout.UNKNOWN) {
                switchLayout(KeyboardLayout.SYMBOLS, KeyboardLayout.ENGLISH);
                switchLayout(KeyboardLayout.ENGLISH, KeyboardLayout.UNKNOWN);
                return;
            }
        }
        if (currentLayout == KeyboardLayout.UNKNOWN) {
            if (currentLayout == targetLayout) return;
            if (targetLayout == KeyboardLayout.ENGLISH || targetLayout == KeyboardLayout.ENGLISH_CAP) {
                tapKey(dumpsByLayout.get(KeyboardLayout.UNKNOWN), "//*[@class='UIAKeyboard']/*[@text='Next keyboard']", false);
                if (targetLayout == KeyboardLayout.ENGLISH_CAP) {
                    switchLayout(KeyboardLayout.ENGLISH, KeyboardLayout.ENGLISH_CAP);
                }
                return;
            }
            if (targetLayout == KeyboardLayout.NUMBERS) {
                switchLayout(KeyboardLayout.UNKNOWN, KeyboardLayout.ENGLISH);
                switchLayout(KeyboardLayout.ENGLISH, KeyboardLayout.NUMBERS);
                return;
            }
            if (targetLayout == KeyboardLayout.SYMBOLS) {
                switchLayout(KeyboardLayout.UNKNOWN, KeyboardLayout.ENGLISH);
                switchLayout(KeyboardLayout.ENGLISH, KeyboardLayout.SYMBOLS);
                return;
            }
        }
        throw new InternalException(null, "Unsupported keyboard transfer", InternalException.INTERNAL_ERROR);
    }

    /**
     * Quotes a single character as an XPath string literal.
     */
    private static String xpathLiteral(char c) {
        // XPath 1.0 string literals have no escapes, so an apostrophe is wrapped in double quotes
        // instead: the apostrophe gives "'" while a gives 'a'.
        if (c == '\'') {
            return "\"" + c + "\"";
        }
        return "'" + c + "'";
    }

    /**
     * The first array holding the character decides the layout, checked as letters, lower-cased
     * letters, numbers, then symbols, with UNKNOWN as the fallback. The order settles overlaps:
     * '.' appears in all three arrays and gives ENGLISH, a double quote gives NUMBERS, '€' gives
     * SYMBOLS and 'é' gives UNKNOWN.
     */
    public KeyboardLayout layoutFor(char c) {
        String keyText = String.valueOf(c);
        for (String key : letterKeys) {
            if (keyText.equals(key)) {
                return KeyboardLayout.ENGLISH;
            }
        }
        // Reached only after the exact match failed, so a match here is a character whose
        // lower-case form is a listed letter, e.g. 'Q' matching "q".
        for (String key : letterKeys) {
            if (keyText.toLowerCase().equals(key)) {
                return KeyboardLayout.ENGLISH_CAP;
            }
        }
        for (String key : numberKeys) {
            if (keyText.equals(key)) {
                return KeyboardLayout.NUMBERS;
            }
        }
        for (String key : symbolKeys) {
            if (keyText.equals(key)) {
                return KeyboardLayout.SYMBOLS;
            }
        }
        _log.debug("Unknown key: "+c);
        return KeyboardLayout.UNKNOWN;
    }

}
