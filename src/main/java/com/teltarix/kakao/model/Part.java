package com.teltarix.kakao.model;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * One field of a multipart/form-data body; a subclass gives its name, content type and bytes.
 */
public abstract class Part {

    private static final byte[] CRLF = "\r\n".getBytes(StandardCharsets.US_ASCII);

    public abstract String getName();

    /**
     * Null sends the field with no Content-Type header.
     */
    public abstract String getContentType();

    public abstract byte[] getContent();

    /**
     * Bytes that send() writes.
     */
    long length(String boundary) {
        return header(boundary).length + getContent().length + CRLF.length;
    }

    void send(OutputStream out, String boundary) throws IOException {
        out.write(header(boundary));
        out.write(getContent());
        out.write(CRLF);
    }

    private byte[] header(String boundary) {
        String header = "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + getName() + "\"\r\n"
                + (getContentType() == null ? "" : "Content-Type: " + getContentType() + "\r\n")
                + "\r\n";
        return header.getBytes(StandardCharsets.UTF_8);
    }
}
