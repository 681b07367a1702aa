/*
 * Tests the parsing and mapping rules for codes directly, without the app host. fromQRCodeContent
 * takes the code from a link's query, from a link's path or from plain text. The error mapping
 * turns a server validation reply stored on a code into a scanner error constant.
 */
package io.seltavex.android.sdk.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodeRulesTest {

    @Test
    public void qrContentGivesTheCodeOfItsLinkOrText() {
        // The surrounding spaces are trimmed, pco_code wins over the path segment, and dashes are
        // dropped; the code is then cut to ten characters, so ABCD-EFGH-IJKL gives ABCDEFGHIJ. The
        // comma list sets both option flags.
        PCOCode query = PCOCode.fromQRCodeContent(" https://pco.io/x/IGNORED?pco_code=ABCD-EFGH-IJKL&pco_code_option=actbg,skipdetect&pco_sender_appid=app9 ");
        assertEquals("ABCDEFGHIJ", query.getCode());
        assertTrue(query.hasOption(PCOCode.OPTION_ACTIVATEINBACKGROUND | PCOCode.OPTION_SKIPDETECTCALLBACK));
        assertEquals("app9", query.getSenderAppId());

        // With no query, the code comes from the last path segment even with a trailing slash, and
        // no options are set.
        PCOCode path = PCOCode.fromQRCodeContent("https://pco.io/c/HH2G-EMS0-01/");
        assertEquals("HH2GEMS001", path.getCode());
        assertFalse(path.hasOption(PCOCode.OPTION_ACTIVATEINBACKGROUND));

        assertEquals("HH2GEMS001", PCOCode.fromQRCodeContent("HH2G-EMS0-01").getCode());
        // opaque text is the code itself, with no sender
        PCOCode opaque = PCOCode.fromQRCodeContent("WIFI:S:x;;");
        assertEquals("WIFI:S:x;;", opaque.getCode());
        assertNull(opaque.getSenderAppId());
    }

    /**
     * Builds a code whose stored validation reply is one failed event carrying the given err_code,
     * and returns the scanner error that it maps to.
     */
    private static int errorOf(String errCode) {
        PCOCode code = PCOCode.fromQRCodeContent("X");
        code.setValidationResult("{\"events\":[{\"success\":false,\"results\":[{\"err_code\":\"" + errCode + "\"}]}]}");
        return PCOCodeScannerResult.getErrorCodeFromPCOCode(code);
    }

    @Test
    public void serverErrorCodesMapToScannerErrors() {
        PCOCode succeeded = PCOCode.fromQRCodeContent("X");
        succeeded.setValidationResult("{\"events\":[{\"success\":true,\"results\":[{}]}]}");
        assertEquals(PCOCodeScannerResult.ERROR_NOERROR, PCOCodeScannerResult.getErrorCodeFromPCOCode(succeeded));
        assertEquals(PCOCodeScannerResult.ERROR_INVALIDCODE, errorOf("PCE201"));
        assertEquals(PCOCodeScannerResult.ERROR_NOTFORTHISAPP, errorOf("PCE204"));
        assertEquals(PCOCodeScannerResult.ERROR_CANNOTACTIVATEAGAIN, errorOf("PCE205"));
        assertEquals(PCOCodeScannerResult.ERROR_INVALIDREQUEST, errorOf("PCE403"));
        assertEquals(PCOCodeScannerResult.ERROR_INVALIDAUTHENTICATION, errorOf("PCE406"));
        // PCE203, which has no mapping, and a text that is not a PCE code both fall back to the
        // unknown error, as does a null code.
        assertEquals(PCOCodeScannerResult.ERROR_UNKNOWNERROR, errorOf("PCE203"));
        assertEquals(PCOCodeScannerResult.ERROR_UNKNOWNERROR, errorOf("broken"));
        assertEquals(PCOCodeScannerResult.ERROR_UNKNOWNERROR, PCOCodeScannerResult.getErrorCodeFromPCOCode(null));
    }
}
