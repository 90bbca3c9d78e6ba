/*
 * Inline parser step for text starting at '$'. It consumes a run from one '$' to the next, with at
 * least one character between them, and emits a LaTeX node; with no such run it returns null and
 * produces no node.
 */
package com.brivario.teamslib.extension.markwon.latex;

import io.noties.markwon.ext.latex.JLatexMathNode;
import io.noties.markwon.inlineparser.InlineProcessor;

import java.util.regex.Pattern;

import org.commonmark.node.Node;

public class LatexMathInlineProcessor extends InlineProcessor {

    private static final Pattern ONE_LINE = Pattern.compile("(\\$)([\\s\\S]+?)\\1");
    @Override
    public char specialCharacter() {
        return '$';
    }

    @Override
    protected Node parse() {
        String match = match(ONE_LINE);
        if(match == null) {
            return null;
        }
        // Example: "$x^2$" yields the LaTeX x^2.
        final JLatexMathNode output = new JLatexMathNode();
        // latex without $s
        output.latex(match.substring(1, match.length() - 1));
        return output;

    }
}
