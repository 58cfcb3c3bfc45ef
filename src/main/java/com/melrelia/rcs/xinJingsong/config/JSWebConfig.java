/*
 * Holds a fixed base URL as a shared static constant.
 */
package com.melrelia.rcs.xinJingsong.config;

import lombok.Data;

@Data
public class JSWebConfig {
    public static final String baseUrl = "http://10.11.21.141:8002";
}
