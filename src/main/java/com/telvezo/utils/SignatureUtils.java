/*
 * Signs POST requests by joining the method, URL, platform key, timestamp, body and app secret,
 * hashing them with SHA-1 and writing the digest as lowercase hex. The result goes out either as
 * an array of Apache HTTP headers or merged into a string map. Both header builders compute the
 * signature first, then attach the timestamp, key and signature under the same three names, so a
 * caller must pass the exact body, URL and timestamp that are sent.
 */
package com.telvezo.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class SignatureUtils {

    /**
     * The platform key and app secret used to sign requests.
     */
    private final static String PLATFORM_KEY = "YOUR_PLATFORM_KEY";
    private final static String PLATFORM_APP_SECRET = "YOUR_PLATFORM_APP_SECRET";

    public static String getAppKey() {
        return PLATFORM_KEY;
    }

    public static String getSignature(String post_body, String url, int timestamp) {

        // Field order matters: changing it, or any character of the body or URL, gives a different
        // digest.
        String tmp = "POST" + url + PLATFORM_KEY + timestamp + post_body
                + PLATFORM_APP_SECRET;

        // If SHA-1 or UTF-8 is unavailable, the exception is only printed and this empty string is
        // returned.
        String result = "";
        try {
            result = SHA1(tmp);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;

    }

    public static Header[] getHeaders(String post_body, String url,
                                      int timestamp) {
        String x_sig = getSignature(post_body, url, timestamp);

        Header[] headers = new Header[]{
                new BasicHeader("x-app-timestamp", String
                        .valueOf(timestamp)),
                new BasicHeader("x-app-key", String
                        .valueOf(SignatureUtils.getAppKey())),
                new BasicHeader("x-app-signature", String.valueOf(x_sig))};

        return headers;
    }

    public static Map<String, String> getHeaders(String post_body, String url,
                                                 int timestamp, Map<String, String> current_headers) {
        String x_sig = getSignature(post_body, url, timestamp);
        // A non-null map is filled in place and returned, so any existing entries under these
        // three names are overwritten.
        Map<String, String> headers = current_headers != null ? current_headers : new HashMap<String, String>();
        headers.put("x-app-timestamp", String.valueOf(timestamp));
        headers.put("x-app-key", String.valueOf(SignatureUtils.getAppKey()));
        headers.put("x-app-signature", String.valueOf(x_sig));
        return headers;
    }


    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte aData : data) {
            // Emits the high nibble, then the low one. For byte 0xA3 (int -93), the unsigned shift
            // and mask give 10, then 3, appended as "a3", so the 20-byte SHA-1 digest becomes 40
            // characters.
            int halfbyte = (aData >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                halfbyte = aData & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] bytes = text.getBytes("utf-8");
        md.update(bytes, 0, bytes.length);
        byte[] sha1hash = md.digest();
        return convertToHex(sha1hash);
    }
}
