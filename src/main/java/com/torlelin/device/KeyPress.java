/*
 * Converts one character, or a braced command name, into an Android key code and meta modifier.
 * parse tries commands first when the input is longer than one character, then digits and letters
 * by offset into their ranges, then punctuation through a switch; anything else throws. Modifier 1
 * is the shift meta state. hasText is set only by the constructor that takes text.
 */
package com.torlelin.device;

/**
 *  Key codes and modifiers use Android's KeyEvent encoding.
 */
public class KeyPress
{
    /**
     * -1 means no code; both constructors overwrite it.
     */
    public int keyCode     = -1;
    public int modifiers   = 0;
    public String text     = null;
    public boolean hasText = false;

    public KeyPress(int keyCode, int modifiers)
    {
	this.keyCode = keyCode;
	this.modifiers = modifiers;
    }

    public KeyPress(int keyCode, int modifiers, String text)
    {
	this(keyCode, modifiers);
	this.text = text;
	hasText = true;
    }

    public static KeyPress parse(String keyText)
    {
	// quick check for commands
	if (keyText.length() > 1)
	{
	    // Any input longer than one character must be a known braced command, matched
	    // case-insensitively. An unknown one throws and never falls through to single-character
	    // handling. An empty string skips this branch and fails in charAt(0) with
	    // StringIndexOutOfBoundsException.
	    String command = keyText.toLowerCase();
	    if ("{escape}".equals(command))
		return new KeyPress(111, 0);
	    else if ("{enter}".equals(command))
		return new KeyPress(66, 0);
	    else if ("{home}".equals(command))
		return new KeyPress(3, 0);
	    else if ("{insert}".equals(command))
		return new KeyPress(124, 0);
	    else if ("{menu}".equals(command))
		return new KeyPress(82, 0);
	    else if ("{f2}".equals(command))
		return new KeyPress(82, 0);
	    else if ("{switch}".equals(command))
		return new KeyPress(95, 0);
	    else if ("{zoom_in}".equals(command))
		return new KeyPress(168, 0);
	    else if ("{zoom_out}".equals(command))
		return new KeyPress(169, 0);
	    else if ("{volume_up}".equals(command))
		return new KeyPress(24, 0);
	    else if ("{volume_down}".equals(command))
		return new KeyPress(25, 0);
	    else if ("{paste}".equals(command))
		return new KeyPress(50, 28672);  // V with the ctrl meta mask
	    else
		throw new RuntimeException("Unknow char number: " + keyText);
	}

	// digits, lowercase and uppercase letters
	char c = keyText.charAt(0);
	// Digit and letter codes are contiguous, so the code is the range start plus the offset. '3'
	// gives 7 + 3 = 10, 'c' gives 29 + 2 = 31, and 'C' gives the same 31 with modifier 1.
	if (Character.isDigit(c))
	    return new KeyPress(7 + (c - '0'), 0, keyText);
	else if ((c >= 'a') && (c <= 'z'))
	    return new KeyPress(29 + (c - 'a'), 0, keyText);
	else if ((c >= 'A') && (c <= 'Z'))
	    return new KeyPress(29 + (c - 'A'), 1, keyText);
	
	// Most shifted symbols reuse the key that carries them plus modifier 1. For example, '!' is
	// key 8, the same code that '1' gets above, with shift, and '(' is key 16, the code for '9',
	// with shift.
	switch (c)
	{
	// handle Space
	case ' ':
	    // Space stores a literal " " as its text and never uses keyText.
	    return new KeyPress(62, 0, " ");
	    
	// handle Enter
	case '\n':
	    // Newline gets the same code as {enter} but carries no text, so hasText stays false.
	    return new KeyPress(66, 0);
	    
	case '\t':
	    return new KeyPress(61, 0, keyText);
	    
	// Character value 8, ASCII backspace, maps to code 67.
	case 8:
	    return new KeyPress(67, 0, keyText);
	    
	case '!':
	    return new KeyPress(8, 1, keyText);
	    
	case '@':
	    return new KeyPress(77, 0, keyText);
	    
	case '#':
	    return new KeyPress(18, 0, keyText);
	    
	case '$':
	    return new KeyPress(11, 1, keyText);
	    
	case '%':
	    return new KeyPress(12, 1, keyText);
	    
	case '^':
	    return new KeyPress(13, 1, keyText);
	    
	case '&':
	    return new KeyPress(14, 1, keyText);
	    
	case '*':
	    return new KeyPress(17, 0, keyText);
	    
	case '(':
	    return new KeyPress(16, 1, keyText);
	case ')':
	    return new KeyPress(7, 1, keyText);	    
	    
	case '-':
	    return new KeyPress(69, 0, keyText);
	    
	case '_':
	    return new KeyPress(69, 1, keyText);
	    
	case '+':
	    return new KeyPress(81, 0, keyText);
	    
	case '=':
	    return new KeyPress(70, 0, keyText);
	    
	case '{':
	    return new KeyPress(71, 1, keyText);
	    
	case '}':
	    return new KeyPress(72, 1, keyText);
	    
	case '[':
	    return new KeyPress(71, 0, keyText);
	    
	case ']':
	    return new KeyPress(72, 0, keyText);
	    
	case '\\':
	    return new KeyPress(73, 0, keyText);
	    
	case '|':
	    return new KeyPress(73, 1, keyText);
	    
	case ':':
	    return new KeyPress(74, 1, keyText);
	    
	case ';':
	    return new KeyPress(74, 0, keyText);
	    
	case '?':
	    return new KeyPress(76, 1, keyText);
	    
	case '/':
	    return new KeyPress(76, 0, keyText);
	    
	case '<':
	    return new KeyPress(55, 1, keyText);
	case '>':
	    return new KeyPress(56, 1, keyText);
	    
	case 39: // '
	    return new KeyPress(75, 0, keyText);
	    
	case '"':
	    return new KeyPress(75, 1, keyText);
	    
	case ',':
	    return new KeyPress(55, 0, keyText);
	case '.':
	    return new KeyPress(56, 0, keyText);
	    
	case '`':
	    return new KeyPress(68, 0, keyText);
	case '~':
	    return new KeyPress(68, 1, keyText);

	default:
	    // The message reports the numeric value of the character, not the character itself.
	    throw new RuntimeException("Unknow char number: " + (int)c);
	}
    }
}
