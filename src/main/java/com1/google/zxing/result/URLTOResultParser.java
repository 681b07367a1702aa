/*
 * Parses text of the form urlto:title:uri, with either prefix case, into a URI result with an
 * optional title.
 */
package com1.google.zxing.result;

import com1.google.zxing.Result;

public final class URLTOResultParser extends ResultParser {
    @Override
    public URIParsedResult parse(Result result) {
        String massagedText = getMassagedText(result);
        if (!massagedText.startsWith("urlto:") && !massagedText.startsWith("URLTO:")) {
            return null;
        }
        // The search starts at index 6, just past the prefix. For "URLTO:Home:x:y", titleEnd is
        // 10, the title is "Home" and the URI is "x:y". For "urlto::x", titleEnd is 6, so the
        // title is null.
        int titleEnd = massagedText.indexOf(':', 6);
        if (titleEnd < 0) {
            return null;
        }
        return new URIParsedResult(massagedText.substring(titleEnd + 1), titleEnd > 6 ? massagedText.substring(6, titleEnd) : null);
    }
}
