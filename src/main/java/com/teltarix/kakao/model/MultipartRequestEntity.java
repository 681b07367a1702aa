/*
 * Builds a multipart/form-data body from a list of Part objects under one random boundary, and
 * gives the matching Content-Type and exact byte length before anything is written. Each part
 * writes its own delimiter line, headers and content, and the body ends with the closing boundary
 * line.
 */
package com.teltarix.kakao.model;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * A multipart/form-data request body made of parts; no parts make an empty body.
 */
public class MultipartRequestEntity {

    private final List<Part> parts;
    /**
     * Four dashes before a UUID with its dashes removed give each entity its own boundary; each
     * delimiter line adds "--" in front, so it starts with six dashes and then 32 hex digits.
     */
    private final String boundary = "----" + UUID.randomUUID().toString().replace("-", "");

    public MultipartRequestEntity(List<Part> parts) {
        this.parts = parts == null ? Collections.<Part>emptyList() : parts;
    }

    /**
     * The exact number of bytes that writeRequest writes.
     */
    public long getContentLength() {
        if (parts.isEmpty()) {
            return 0;
        }
        long length = closing().length;
        for (Part part : parts) {
            length += part.length(boundary);
        }
        return length;
    }

    public String getContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    public void writeRequest(OutputStream out) throws IOException {
        if (parts.isEmpty()) {
            return;
        }
        for (Part part : parts) {
            part.send(out, boundary);
        }
        out.write(closing());
        out.flush();
    }

    private byte[] closing() {
        return ("--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII);
    }
}
