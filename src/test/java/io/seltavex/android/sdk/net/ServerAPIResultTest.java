/*
 * Builds server results by hand, setting the connection flag and the reply text, and checks how
 * the reply is parsed. A successful event exposes its results object, a failed event exposes its
 * results array and the number of its PCE code, and a reply that is not JSON leaves both empty.
 */
package io.seltavex.android.sdk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerAPIResultTest {

    /**
     * isSucceeded holds the connection outcome and is set before the reply is parsed.
     */
    private static ServerAPIResult result(boolean connected, String reply) {
        ServerAPIResult result = new ServerAPIResult();
        result.isSucceeded = connected;
        result.setResultString(reply);
        return result;
    }

    @Test
    public void successfulVerificationGivesItsResultObject() {
        ServerAPIResult result = result(true, "{\"events\":[{\"success\":true,\"results\":{\"user\":{\"user_id\":\"u1\"}}}]}");
        assertFalse(result.isError());
        assertEquals("u1", result.re_result.optJSONObject("user").optString("user_id"));
        assertEquals(0, result.getServerErrorCode());
    }

    @Test
    public void errorReplyGivesTheNumberOfItsPceCode() {
        ServerAPIResult result = result(false, "{\"events\":[{\"success\":false,\"results\":[{\"err_code\":\"PCE401\"}]}]}");
        assertTrue(result.isError());
        // The number is the digits after PCE, so PCE401 gives 401.
        assertEquals(401, result.getServerErrorCode());
        assertEquals(1, result.re_results.length());
        // a connected call whose event failed is an error too
        assertTrue(result(true, "{\"events\":[{\"success\":false,\"results\":[{\"err_code\":\"PCE205\"}]}]}").isError());
    }

    @Test
    public void replyThatIsNotJsonIsAnErrorWithoutCode() {
        ServerAPIResult result = result(true, "<html>bad gateway</html>");
        assertTrue(result.isError());
        // Zero is the code both for no error and for an unreadable reply.
        assertEquals(0, result.getServerErrorCode());
        assertNull(result.re_result);
        assertNull(result.re_results);
    }
}
