/*
 * Reads a whole InputStream as UTF-8 text and closes input and output streams, each in a throwing
 * form and a NoException form that prints the stack trace instead. stringFromInputStream leaves
 * the stream open; the NoException variant can close it afterwards.
 */
package com.pelvirel.android.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class MEKStreamHelper {

    public static String stringFromInputStream(InputStream in) throws Exception {
        String str;
        if (in != null) {
            StringBuilder stringBuilder = new StringBuilder();
            InputStreamReader streamReader = new InputStreamReader(in, "UTF-8");

            char[] inputBuffer = new char[8192];
            int readLength;
            // Reads in chunks of up to 8192 chars until the reader reports end of stream with -1;
            // a null stream yields null.
            while ((readLength = streamReader.read(inputBuffer)) != -1) {
                stringBuilder.append(inputBuffer, 0, readLength);
            }
            str = stringBuilder.toString();
        }
        else {
            str = null;
        }
        return str;
    }

    public static String stringFromInputStreamNoException(InputStream in, boolean close) {
        String str;
        try {
            str = stringFromInputStream(in);
        }
        catch (Exception e) {
            e.printStackTrace();
            str = null;
        }
        finally {
            // Closing in finally runs whether reading succeeded or failed.
            if (close) {
                closeInputStreamNoException(in);
            }
        }
        return str;
    }

    public static void closeInputStream(InputStream in) throws Exception {
        // A null stream is ignored.
        if (in != null) {
            in.close();
        }
    }

    public static void closeInputStreamNoException(InputStream in) {
        try {
            closeInputStream(in);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void closeOutputStream(OutputStream out) throws Exception {
        if (out != null) {
            out.close();
        }
    }

    public static void closeOutputStreamNoException(OutputStream out) {
        try {
            closeOutputStream(out);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

}
