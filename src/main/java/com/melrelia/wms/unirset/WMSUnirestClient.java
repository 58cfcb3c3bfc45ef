/*
 * Sends JSON POST requests to the WCS web service, whose base URL comes from the wcs.web.url
 * property, and parses each reply into a fastjson object.
 */
package com.melrelia.wms.unirset;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

import java.nio.charset.StandardCharsets;

/**
 * 调用 WCS web 的接口
 */
@Component
public class WMSUnirestClient {

    private final RestTemplate restTemplate;

    private final String baseUrl;

    public WMSUnirestClient(RestTemplate restTemplate, @Value("${wcs.web.url}") String baseUrl) {
        this.restTemplate = restTemplate;
        this.baseUrl = baseUrl;
    }

    /**
     * 以 JSON 请求体 POST 到 WCS web 的 path，返回应答 JSON
     */
    public JSONObject doPost(String path, String json) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(new MediaType(MediaType.APPLICATION_JSON, StandardCharsets.UTF_8));
        // The body is encoded to UTF-8 bytes here and the reply is read as bytes below, so both
        // directions use UTF-8 whatever the converter defaults are.
        HttpEntity<byte[]> request = new HttpEntity<>(json.getBytes(StandardCharsets.UTF_8), headers);
        // The path is appended as is, so it must begin with a slash, as the WMSMethod paths do.
        byte[] body = restTemplate.postForObject(baseUrl + path, request, byte[].class);
        return JSON.parseObject(new String(body, StandardCharsets.UTF_8));
    }
}
