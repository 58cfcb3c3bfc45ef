/*
 * Container occupancy codes kept in a container's status; inEmptyContainer refuses NO_FREE and
 * sets it.
 */
package com.melrelia.wms.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 容器状态
 */
@Getter
@AllArgsConstructor
public enum ContainerStausEnum {
    FREE(0, "空闲"),
    NO_FREE(1, "占用");

    private final Integer value;
    private final String desc;
}
