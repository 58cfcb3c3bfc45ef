package com.melrelia.rcs.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Binds configuration keys under the plc prefix onto this class's properties.
 */
@Component
@Data
@ConfigurationProperties(prefix = "plc")
public class PlcProperties {

    /**
     * PLC地址
     */
    private String ip;
}
