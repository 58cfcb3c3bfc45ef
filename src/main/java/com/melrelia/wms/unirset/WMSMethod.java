/*
 * Lists the WCS web endpoints this client calls, each with its path and a description.
 */
package com.melrelia.wms.unirset;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * WCS web 的接口路径
 */
@Getter
@AllArgsConstructor
public enum WMSMethod {
    RESERVEINTASK("/wcs/reserveInTask", "预约入库任务");

    private final String path;
    private final String desc;
}
