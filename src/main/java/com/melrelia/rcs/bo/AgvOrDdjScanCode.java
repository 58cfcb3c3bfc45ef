/*
 * Holds the data of one AGV or DDJ scan; Lombok @Data generates getters, setters, equals, hashCode
 * and toString for every field.
 */
package com.melrelia.rcs.bo;

import lombok.Data;

import java.util.List;

@Data
public class AgvOrDdjScanCode {

    private String taskCode;
    private String trayCode;
    private List<String> containerCodeList;
    private Integer agvDdjScanFlag;
    private String startStationNo;
    private String endStationNo;
    private Integer endStationType;
    private Integer checkStationFlag;
    private Integer pdaInType;//PDA入库类型

}
