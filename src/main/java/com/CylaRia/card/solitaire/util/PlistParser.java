/*
 * SAX handler that rebuilds a property-list XML document as nested HashMap and ArrayList objects.
 * Open containers sit on a stack: each new dict, array, boolean or string is attached to the top
 * container, under currentKey for a dict or appended for an array. endElement pops containers, and
 * the last one popped, the root, stays in result. getResult casts that root to a map, so it
 * expects the top level to be a dict. Example: a plist with a dict holding key "a" and an array
 * holding string "x" yields {a=[x]}.
 */
package com.CylaRia.card.solitaire.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class PlistParser extends DefaultHandler {

    /**
     * Set by the plist element and cleared by the first container, which is pushed without a
     * parent because nothing is open yet.
     */
    private boolean inPlistRoot = false;
    private boolean expectKey = false;
    /**
     * Text of the most recent key element; it names whatever value goes into a dict next.
     */
    private String currentKey;
    /**
     * Overwritten each time a container closes, so after the document ends it holds the root.
     */
    private Object result; // easy to access the complete plist as an object hierarchy

    /**
     * Open containers, innermost on top.
     */
    Stack<Object> stack = new Stack<Object>();

    public HashMap<String, Object> getResult() {
        return (HashMap<String, Object>) result;
    }

    @Override
    public void startDocument() {

    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes attr) {

        if ("plist".equals(qName)) {
            inPlistRoot = true;
        }

        if ("dict".equals(qName)) {
            if (inPlistRoot) {
                // top dictionary
                stack.push(new HashMap<String, Object>());
                // The flag is true here, so toggling clears it and later containers are attached
                // to their parent.
                inPlistRoot = !inPlistRoot;
            } else {
                HashMap<String, Object> dict = new HashMap<String, Object>();
                addToParent(dict);
                stack.push(dict);
            }
        }

        if ("key".equals(qName)) {
            expectKey = true;
        }

        if ("true".equals(qName)) {
            addToParent(true);
        }

        if ("false".equals(qName)) {
            addToParent(false);
        }

        if ("array".equals(qName)) {

            if (inPlistRoot) {
                // array as top level
                ArrayList<Object> newArray = new ArrayList<Object>();
                stack.push(newArray);
                inPlistRoot = !inPlistRoot;
            } else {
                ArrayList<Object> newArray = new ArrayList<Object>();
                addToParent(newArray);
                stack.push(newArray);
            }
        }

        if ("string".equals(qName)) {
            inString = true;
        }
    }

    // adds value to the open array, or under the current key of the open dictionary
    private void addToParent(Object value) {
        // A value outside any open container finds the stack empty, and peek throws
        // EmptyStackException.
        Object current = stack.peek();

        if (current instanceof ArrayList<?>) {
            ((ArrayList<Object>) current).add(value);
        } else if (current instanceof HashMap<?, ?>) {
            ((HashMap<String, Object>) current).put(currentKey, value);
        }
    }

    @Override
    public void characters(char[] buffer, int start, int length) {
        // An empty string element gets no character data, so nothing is stored for it.
        if (length > 0) {
            if (expectKey) {
                currentKey = new String(buffer, start, length);
            }

            if (inString) {
                // add to current object
                if (HashMap.class.equals(stack.peek().getClass())) {
                    HashMap<String, Object> parent = (HashMap<String, Object>) stack.peek();
                    String value = new String(buffer, start, length);
                    parent.put(currentKey, value);
                } else if (ArrayList.class.equals(stack.peek().getClass())) {
                    ArrayList<Object> siblings = (ArrayList<Object>) stack.peek();
                    String value = new String(buffer, start, length);
                    siblings.add(value);
                }
            }
        }
    }

    /**
     * True only between a string element's start and end tags.
     */
    private boolean inString = false;

    @Override
    public void endElement(String namespaceURI, String localName, String qName) {
        if ("plist".equals(qName)) {
            // done parsing
        }

        if ("key".equals(qName)) {
            expectKey = false;
        }

        if ("string".equals(qName)) {
            inString = false;
        }

        // Closing a container pops it off so the next value attaches to its parent.
        if ("array".equals(qName)) {
            result = stack.pop();
        }

        if ("dict".equals(qName)) {
            result = stack.pop();
        }
    }

    @Override
    public void endDocument() {

    }
}
