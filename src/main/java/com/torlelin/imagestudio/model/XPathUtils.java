package com.torlelin.imagestudio.model;

public class XPathUtils {

    /**
     * Returns the index within a string of the first occurrence of any of the
     * specified characters. Similar to {@link String#indexOf(char)}, but this
     * provides a way to accept multiple characters to be looked for.
     * 
     * @param source
     *            the string to search in
     * @param charsToFind
     *            the characters to look for
     * @return the index of the first occurrence, or &minus;1 of none of the
     *         characters could be found
     */
    private static int indexOfAny(String source, char[] charsToFind) {
        // Characters are tried in array order, so this returns the first position of the first
        // listed character that occurs, not the earliest of any of them.
        for (int i = -1, j = 0; j < charsToFind.length; ++j) {
            if ((i = source.indexOf(charsToFind[j])) != -1)
                return i;
        }
        return -1;
    }

    /**
	 * This function generates a concatenation statement which can be used in XPath
	 * to find elements containing quotes. Quotes (singular and double) may not be
	 * used in an XPath statement except in a very limited way. In order to find an
	 * element containing some text, the "contains" function is used as follows:
	 * 
	 * <code>//node[contains(@attr,'abc')]</code>
	 * 
	 * If 'abc' contains a quote, the parameter should contain concatenation
	 * statements instead of a string (basic parsing of the string is done to see if
	 * it contains quotes).
	 * 
	 * @param startText
	 *            The text to search for (into an XPath statement)
	 * @return The concatenation string if the input parameter contains quotes,
	 *         otherwise the string itself surrounded with quotes
	 */
	public static String generateConcatForXPath(String startText) {
		StringBuilder concatSb = new StringBuilder();
		int found;
		String foundStr;
		String remainingText = startText;

        char charsToFind[] = { '\'', '"' };
		// Because of that, with ' listed first, a double quote that comes before a single quote is
		// handled after it, and the quote text can come out of order.
		found = indexOfAny(remainingText, charsToFind);

		// Didn't find anything, just base quotes with the contained text
		if (found == -1) {
			concatSb.append("'").append(remainingText).append("'");
		} else {
			concatSb.append("concat(");

			// Each quote becomes its own argument, wrapped in the opposite kind of quote: a'b
			// gives concat('a', "'", 'b').
			while (found != -1) {
				foundStr = remainingText.substring(0, found);
				concatSb.append("'").append(foundStr).append("', ");
				foundStr = remainingText.substring(found, found + 1);
				if (foundStr.equals("'")) {
					// single quote
					concatSb.append("\"'\", ");
				} else {
					// double quote
					concatSb.append("'\"', ");
				}
				// Continue the search after the quote just handled; a trailing quote leaves an
				// empty final '' argument.
				remainingText = remainingText.substring(found + 1, remainingText.length());
				found = indexOfAny(remainingText, charsToFind);
			}

			// And add the remaining text
			concatSb.append("'").append(remainingText).append("')");
		}

		return concatSb.toString();
	}
}
