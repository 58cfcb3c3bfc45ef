/*
 * Binds the agv.url configuration property into a Spring bean, with Lombok-generated getters and
 * setters.
 */
package com.melrelia.rcs.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@Data
@ConfigurationProperties(prefix = "agv")
public class AGVProperties {

    /**
     * AGV调度系统地址
     */
    private String url;
}
