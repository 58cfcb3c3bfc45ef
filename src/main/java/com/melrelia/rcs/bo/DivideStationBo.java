/*
 * Bundles container codes, start and end stations and task identifiers in one Lombok data bean.
 */
package com.melrelia.rcs.bo;

import java.util.List;
import lombok.Data;

@Data
public class DivideStationBo {

    /**
     * Has no initializer, so it stays null until set.
     */
    private List<String> containerCodeList;

    private String startStationNo;

    private String endStationNo;

    private Integer endStationType;

    private String groupCode;

    private String getPutType;

    private String agvId;

    private String msg;

    private Integer pdaInType;

    private String wcsBaseTaskInfoId;

    private String wcsBaseTaskInfoTaskCode;
}
