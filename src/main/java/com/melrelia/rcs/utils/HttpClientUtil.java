/*
 * POSTs a map as a JSON body using fastjson and returns the raw response text, leaving any failure
 * to the caller.
 */
package com.melrelia.rcs.utils;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpClientUtil {

    /**
     * POSTs the map as a JSON body and returns the response body; a failed call or an error status
     * throws IOException.
     */
    public static String doPost4Json(String url, Map<String, ?> map) throws IOException {
        // Opened outside the try, so a malformed URL throws before there is a connection to
        // disconnect.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            // Gives up after 10 seconds connecting or 30 seconds waiting for data.
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                // The body is sent as UTF-8 bytes, matching the charset named in Content-Type.
                out.write(JSON.toJSONString(map).getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                return body.toString(StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on success and on exceptions alike.
            connection.disconnect();
        }
    }
}
