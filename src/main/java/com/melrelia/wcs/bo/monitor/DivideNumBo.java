/*
 * One row of AGV offline time, with all three values kept as text.
 */
package com.melrelia.wcs.bo.monitor;

import lombok.Data;

/**
 * 按AGV编号、日期统计的离线时长
 */
@Data
public class DivideNumBo {
    private String code;
    private String date;
    private String totalTime;
}
