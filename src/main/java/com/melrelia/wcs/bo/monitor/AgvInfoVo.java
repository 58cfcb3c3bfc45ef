/*
 * Screen view of one AGV: the WcsAgvStatus fields without id and timestamps.
 */
package com.melrelia.wcs.bo.monitor;

import lombok.Data;

/**
 * 大屏AGV信息
 */
@Data
public class AgvInfoVo {
    private String code;
    private String power;
    private String beginlevel;
    private String endlevel;
    private String angle;
    private Integer x;
    private Integer y;
    private String fault;
    private String status;
}
