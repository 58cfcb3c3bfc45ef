/*
 * Holds what a PDA sends when calling an AGV: container, station, transaction and product details,
 * in a Lombok bean with accessors, an empty constructor and an all-fields constructor.
 */
package com.melrelia.rcs.bo;

import com.melrelia.wms.bo.BusinInOrderSdTransBo;
import com.melrelia.wms.bo.BusinInReceivingSdTransBo;
import com.melrelia.wms.scanQRCodes.domain.ProductDetails;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 这是PDA去叫AGV所需要的信息
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class CallAgvTaskBo {

    private String containerCode;//托盘号

    private BusinInOrderSdTransBo businInOrderSdTransBo;

    private BusinInReceivingSdTransBo businInReceivingSdTransBo;

    private String trayCode;

    private  String checkArea;

    private String startStationNo;

    private String stationArea;

    private String stationNum;

    /**
     * Defaults to false only through the no-args constructor; the all-args constructor stores
     * whatever is passed, null included.
     */
    private Boolean sendBack = false;

    private String wheelCode;

    private String ScanOrCodes;

    private ProductDetails productDetails;

    private Boolean voluntarilyOut;

    private String peopleChooseIsCheck;

    private String billingStatus;

    private String reason;




}
