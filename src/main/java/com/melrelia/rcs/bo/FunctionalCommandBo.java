/*
 * Carries an RFID command request as four string fields; Lombok @Data generates its accessors.
 */
package com.melrelia.rcs.bo;

import lombok.Data;

@Data
public class FunctionalCommandBo {
    //    RFID 执行的命令
    private String functionCode;
    //    托盘类型
    private String salverType;
    //    区域编号
    private String areaCode;
    //    RFID信息
    private String properties;
}
