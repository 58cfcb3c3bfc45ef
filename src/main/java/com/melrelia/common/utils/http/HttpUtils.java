/*
 * Minimal GET helper over HttpURLConnection that never throws, so callers check for an empty
 * string instead of catching.
 */
package com.melrelia.common.utils.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtils {

    private static final Logger log = LoggerFactory.getLogger(HttpUtils.class);

    /**
     * Plain GET; returns the body, or "" when the call fails (logged).
     */
    public static String sendGet(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("accept", "*/*");
            // Waits at most 10 seconds to connect and 30 seconds for data to arrive.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            // For status 400 and above getInputStream throws, which lands in the catch and yields
            // "".
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                // Decodes as UTF-8 whatever charset the server declares.
                return out.toString(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            log.error("调用HttpUtils.sendGet失败, url={}", url, e);
            return "";
        } finally {
            if (connection != null) {
                // Released in finally so successful and failed calls alike free the connection.
                connection.disconnect();
            }
        }
    }
}
