/*
 * Rewrites XPath text into the attribute vocabulary of each platform's element tree by chaining
 * Transformer2 steps. convertXpath turns path steps into class or nodeName predicates.
 * convertXpathFor adds the iOS attribute renames. normalizeXpath runs two further transformers.
 * All three work through static fields, and the renamers rely on replaceGroups to splice new text
 * into regex matches.
 */
package com.torlelin.image.agent.appium.backend.locator;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XPathConverter {


    private static Transformer2 pathTransformer = null;

    private static final Transformer2 placeholderTransformer = new AttributeRenamer("value", "placeholder");

    private static final Transformer2 textTransformer = new AttributeRenamer("name", "text");

    private static final Transformer2 visibleTransformer = new AttributeRenamer("visible", "onScreen");

    /**
     * Rebuilt on each convertXpathFor call, because its target name depends on the legacy flag.
     */
    private static Transformer2 typeTransformer = null;

    private static TextTransformer slashTransformer = new TextTransformer();

    private static NodeNameTransformer quoteTransformer = new NodeNameTransformer();

    // Replaces every first capture group matched by the pattern with the renamer's result, keeping the text around it.
    static String replaceGroups(String text, Pattern pat, Function<String, String> renamer) {
        // indices collects 0, then the start and end of each group, then the text length, so
        // consecutive pairs mark the text between groups. For "//a[@name='x']", the group spans
        // 5..9, which gives the chunks "//a[@" and "='x']".
        Matcher m = pat.matcher(text);
        List<String> groups = new ArrayList<>();
        List<Integer> indices = new ArrayList<>();
        indices.add(0);
        while (m.find()) {
            String group = m.group(1);
            groups.add(group);
            indices.add(m.start(1));
            indices.add(m.end(1));
        }
        // With no match, no group is added and the single chunk returns the input unchanged.
        indices.add(text.length());
        List<String> chunks = new ArrayList<>();
        for (int i = 0; i < indices.size() - 1; i += 2) {
            chunks.add(text.substring(indices.get(i), indices.get(i + 1)));
        }
        StringBuffer output = new StringBuffer();
        for (int ix = 0; ix < groups.size(); ++ix) {
            output.append(chunks.get(ix));
            output.append(renamer.apply(groups.get(ix)));
        }
        output.append(chunks.get(chunks.size() - 1));
        return output.toString();
    }

    public static String convertXpath(boolean isWeb, String xpath) {
        // The static field is replaced on every call, before it is used.
        pathTransformer = new XPathStepTransformer(isWeb);
        return pathTransformer.transform(xpath);
    }

    public static String convertXpathFor(boolean isLegacy, boolean isWeb, String xpath) {
        typeTransformer = new AttributeRenamer("type", isLegacy ? "class" : "XCElementType");

        if (isLegacy) {
            xpath = new XPathStepTransformer(isWeb).transform(xpath);
        }

        if (!isWeb) {
            xpath = textTransformer.transform(xpath);
            xpath = placeholderTransformer.transform(xpath);
            xpath = typeTransformer.transform(xpath);
        }

        xpath = visibleTransformer.transform(xpath);
        return xpath;
    }

    public static String normalizeXpath(String xpath) {
        xpath = slashTransformer.transform(xpath);
        xpath = quoteTransformer.transform(xpath);
        return xpath;
    }
}
