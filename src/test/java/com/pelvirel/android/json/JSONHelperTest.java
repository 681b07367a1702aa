/*
 * Checks two JSONHelper conversions. toBundle copies strings, booleans, ints and doubles but
 * leaves out nested objects and JSON null, and optColorInteger parses color strings and falls back
 * to a default.
 */
package com.pelvirel.android.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONHelperTest {

    @Test
    public void toBundleCopiesPlainValuesAndSkipsTheRest() throws Exception {
        JSONObject json = new JSONObject("{\"s\":\"x\",\"b\":true,\"i\":3,\"d\":1.5,\"o\":{\"k\":1},\"n\":null}");
        Bundle bundle = JSONHelper.toBundle(json);
        assertEquals("x", bundle.getString("s"));
        assertEquals(true, bundle.getBoolean("b"));
        assertEquals(3, bundle.getInt("i"));
        assertEquals(1.5, bundle.getDouble("d"), 0);
        assertFalse(bundle.containsKey("o"));
        assertFalse(bundle.containsKey("n"));
    }

    @Test
    public void colorIntegerReadsShortLongAndAlphaForms() throws Exception {
        JSONObject json = new JSONObject("{\"a\":\"#f00\",\"b\":\"0x00ff00\",\"c\":\"#800000ff\",\"d\":\"blue\"}");
        // The short form #f00 doubles each digit and gets full alpha, giving 0xffff0000.
        assertEquals(Integer.valueOf(0xffff0000), JSONHelper.optColorInteger(json, "a", null));
        // A 0x prefix with six digits also gets alpha ff.
        assertEquals(Integer.valueOf(0xff00ff00), JSONHelper.optColorInteger(json, "b", null));
        // Eight digits keep their own alpha, here 80, so 0x800000ff comes back as written.
        assertEquals(Integer.valueOf(0x800000ff), JSONHelper.optColorInteger(json, "c", null));
        // A color name such as blue is not parsed and gives the default 7, the same as a missing
        // key.
        assertEquals(Integer.valueOf(7), JSONHelper.optColorInteger(json, "d", 7));
        assertEquals(Integer.valueOf(7), JSONHelper.optColorInteger(json, "missing", 7));
    }
}
