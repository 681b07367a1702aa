/*
 * Saves a token through TokenStore and reads it back. It checks that the beanfunData preferences
 * keep it under access_token in a form other than the plain text, that an empty token is refused,
 * that an undecodable stored value reads as empty, and that clear removes the token.
 */
package com.mimetor.beanfunsdk.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TokenStoreTest {

    @Test
    public void tokenIsStoredEncipheredAndCleared() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("beanfunData", Context.MODE_PRIVATE);
        assertTrue(TokenStore.saveToken(context, "token-123"));
        assertEquals("token-123", TokenStore.getToken(context));
        String stored = prefs.getString("access_token", "");
        assertFalse(stored.isEmpty());
        assertNotEquals("token-123", stored);

        // An empty token makes saveToken return false and leaves the earlier token in place.
        assertFalse(TokenStore.saveToken(context, ""));
        assertEquals("token-123", TokenStore.getToken(context));

        // a stored value that does not decode reads as ""
        prefs.edit().putString("access_token", "bm63NDCkaZ0fFC1=").commit();
        // commit writes synchronously, so getToken already sees the replaced value.
        assertEquals("", TokenStore.getToken(context));

        TokenStore.saveToken(context, "token-123");
        // The token is saved again first, so the empty answer after clear comes from clearing and
        // not from the bad value written before.
        TokenStore.clear(context);
        assertEquals("", TokenStore.getToken(context));
    }
}
