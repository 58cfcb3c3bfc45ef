package com.melrelia.common.enums;

/**
 * 物料请求类型
 */
public enum MaterialRequestEnums {
    /**
     * 报工
     */
    REPORTING
}
