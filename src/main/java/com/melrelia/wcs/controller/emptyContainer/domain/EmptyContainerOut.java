package com.melrelia.wcs.controller.emptyContainer.domain;

import lombok.Data;

/**
 * 空托盘出库请求
 */
@Data
public class EmptyContainerOut {
    /** 空托盘规格 */
    private String emptyContainerType;
    /** 数量 */
    private Integer num;
    /** 接驳口 */
    private String stationNo;
}
