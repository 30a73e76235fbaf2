/*
 * Checks how ConfigCenter reads its stored config file and what getValue and getNotice then
 * return. Each case writes the file in encoded form and builds a fresh ConfigCenter, with an empty
 * map, to read it.
 */
package com.CylaRia.card.solitaire.util;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ConfigCenterRulesTest {

    /** Stores json as the config server sends it (each byte minus 43) and loads a ConfigCenter. */
    private static ConfigCenter center(String json) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] bytes = json.getBytes(StandardCharsets.US_ASCII);
        // For example '{' (123) is stored as 80, and a space (32) wraps to 245.
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) ((bytes[i] - 43) & 0xff);
        }
        try (FileOutputStream out = context.openFileOutput("ccdata.db", Context.MODE_PRIVATE)) {
            out.write(bytes);
        }
        // MODE_PRIVATE replaces the file, so each call sees only the json just written.
        return new ConfigCenter(context, new HashMap<String, String>());
    }

    @Test
    public void storedConfigIsDecodedUnlessRetcodeIsZero() throws Exception {
        // This runs before any file is written, so every key reads as an empty string.
        assertEquals("no file", "", new ConfigCenter(RuntimeEnvironment.getApplication(),
                new HashMap<String, String>()).getValue("n"));
        ConfigCenter cc = center("{\"retcode\": 1, \"n\": \"New deals!\", \"ad\": \"3\"}");
        assertEquals("New deals!", cc.getValue("n"));
        assertEquals("3", cc.getValue("ad"));
        assertEquals("", cc.getValue("missing"));

        // retcode 0 discards the whole config, while a missing retcode is accepted.
        assertEquals("", center("{\"retcode\": 0, \"n\": \"New deals!\"}").getValue("n"));
        assertEquals("New deals!", center("{\"n\": \"New deals!\"}").getValue("n"));
    }

    @Test
    public void noticeShowsOnlyWhileMaxVersionIsAtLeastTheAppVersion() throws Exception {
        assertEquals("hi", center("{\"n\": \"hi\"}").getNotice());
        assertEquals("hi", center("{\"n\": \"hi\", \"maxv\": \"1\"}").getNotice());
        assertEquals("hi", center("{\"n\": \"hi\", \"maxv\": \"7\"}").getNotice());
        // maxv 0 hides the notice; 1 and 7 show it, as does no maxv at all.
        assertEquals("", center("{\"n\": \"hi\", \"maxv\": \"0\"}").getNotice());
    }
}
