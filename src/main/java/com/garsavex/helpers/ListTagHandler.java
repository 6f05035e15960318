package com.garsavex.helpers;

import android.text.Editable;
import android.text.Html;

import java.util.ArrayDeque;
import java.util.Deque;

import org.xml.sax.XMLReader;

/**
 * Renders the list tags ul, ol and li as plain text: each item on its own line, indented by its
 * nesting depth, with a bullet or its number.
 */
public class ListTagHandler implements Html.TagHandler {

    /**
     * One entry per open list: the next item number of an ol, or 0 for a ul.
     */
    private final Deque<int[]> mLists = new ArrayDeque<>();

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if ("ul".equalsIgnoreCase(tag) || "ol".equalsIgnoreCase(tag)) {
            if (opening) {
                // An int[] holds the counter so list[0]++ can update it in place inside the deque.
                // An ol starts at 1.
                mLists.push(new int[]{"ol".equalsIgnoreCase(tag) ? 1 : 0});
            } else if (!mLists.isEmpty()) {
                mLists.pop();
            }
            startNewLine(output);
        } else if ("li".equalsIgnoreCase(tag)) {
            startNewLine(output);
            if (opening) {
                // The outermost list gets no indent; each enclosing list adds four spaces.
                for (int i = 1; i < mLists.size(); i++) {
                    output.append("    ");
                }
                final int[] list = mLists.peek();
                // Outside any list, or inside a ul, the item gets a bullet.
                if (list != null && list[0] > 0) {
                    output.append(String.valueOf(list[0]++)).append(". ");
                } else {
                    output.append("\u2022 ");
                }
            }
        }
    }

    private static void startNewLine(Editable output) {
        // Only adds a break when the text does not already end in one, so nested tags do not stack
        // empty lines.
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
            output.append('\n');
        }
    }
}
