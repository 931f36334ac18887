/*
 * Pins three SDKUtil behaviours the rest of the code relies on. split returns a field for every
 * separator, empty ones included, and MD5 gives 32 lowercase hex digits. getDeviceId returns the
 * same non-empty id on repeat calls, and PreferenceStore holds that same id.
 */
package com.meldevo.sdk.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

/** The helpers the jobs rest on: the product list split, password hashing and the device id. */
@RunWith(RobolectricTestRunner.class)
public class SDKUtilTest {

    @Test
    public void splitKeepsEmptyFields() {
        // n separators give n+1 fields: "a,,b" has two commas and so three fields, the middle one
        // empty.
        assertEquals(Arrays.asList("a", "", "b"), SDKUtil.split("a,,b", ","));
        assertEquals(Arrays.asList("a", ""), SDKUtil.split("a,", ","));
        assertEquals(Arrays.asList("", "a"), SDKUtil.split(",a", ","));
        assertEquals(Collections.singletonList(""), SDKUtil.split("", ","));
        assertEquals(Collections.singletonList("abc"), SDKUtil.split("abc", ","));
        // A separator of several characters counts as one unit: "::a::b" gives an empty leading
        // field, then a and b.
        assertEquals(Arrays.asList("", "a", "b"), SDKUtil.split("::a::b", "::"));
    }

    @Test
    public void md5IsLowercaseHexWithEveryNibble() throws Exception {
        // This digest holds a 00 byte, so each byte must be written as two digits for the length
        // to reach 32.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", SDKUtil.MD5(""));
        assertEquals("5d41402abc4b2a76b9719d911017c592", SDKUtil.MD5("hello"));
    }

    @Test
    public void deviceIdIsKept() {
        Context context = RuntimeEnvironment.getApplication();
        String id = SDKUtil.getDeviceId(context);
        assertFalse(id.isEmpty());
        // A second call must return the first id, not a new one.
        assertEquals(id, SDKUtil.getDeviceId(context));
        assertEquals(id, PreferenceStore.getUdid(context));
    }
}
