package com.melrelia.common.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Base URL of the WCS web (setting wcs.web.url), e.g. http://host:port.
 */
@Component
public class WebIpConfig {

    public static String ipAndPort;

    @Value("${wcs.web.url}")
    public void setIpAndPort(String ipAndPort) {
        WebIpConfig.ipAndPort = ipAndPort;
    }
}
