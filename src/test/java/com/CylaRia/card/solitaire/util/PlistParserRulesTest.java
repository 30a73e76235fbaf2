/*
 * Uses PlistParser as a SAX handler and checks the map of top-level dict keys it builds. One test
 * reads the app's picture lists straight from src/main/res/raw, so it depends on the working
 * directory being the module root. The other parses an inline plist.
 */
package com.CylaRia.card.solitaire.util;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

import javax.xml.parsers.SAXParserFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PlistParserRulesTest {

    private static HashMap<String, Object> parse(String raw) throws Exception {
        PlistParser parser = new PlistParser();
        SAXParserFactory.newInstance().newSAXParser().parse(new File("src/main/res/raw/" + raw), parser);
        return parser.getResult();
    }

    @Test
    public void pictureListsHaveKeysZeroToThreeWithTheCustomPictureLast() throws Exception {
        for (String raw : new String[]{"cardback.plist", "background.plist"}) {
            HashMap<String, Object> map = parse(raw);
            // There are exactly four entries: keys 0 to 2 name built-in pictures, and key 3 alone
            // carries the userdefined prefix.
            assertEquals(raw, 4, map.size());
            for (int i = 0; i < 3; i++) {
                assertTrue(raw, map.get(String.valueOf(i)) instanceof String);
                assertTrue(raw, !map.get(String.valueOf(i)).toString().startsWith("userdefined"));
            }
            assertTrue(raw, map.get("3").toString().startsWith("userdefined"));
        }
        assertEquals("cardback40", parse("cardback.plist").get("0"));
    }

    @Test
    public void anArrayHoldsArraysAndBooleans() throws Exception {
        PlistParser parser = new PlistParser();
        String plist = "<plist><dict><key>a</key><array><array><string>x</string></array><true/><false/></array></dict></plist>";
        SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(plist.getBytes(StandardCharsets.UTF_8)), parser);
        // Arrays come back as lists, nested ones included, and true and false elements come back
        // as Booleans.
        assertEquals(Arrays.asList(Arrays.asList("x"), true, false), parser.getResult().get("a"));
    }
}
