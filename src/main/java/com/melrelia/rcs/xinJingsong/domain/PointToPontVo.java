/*
 * Carries a point-to-point move request: start and end station numbers marked NotNull, plus
 * optional tray, inside-tray and outside-tray product details.
 */
package com.melrelia.rcs.xinJingsong.domain;

import com.melrelia.wms.scanQRCodes.domain.ProductDetails;

import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class PointToPontVo {
    @NotNull(message = "起始接驳口不能为空")
    private String startStationNo;

    @NotNull(message = "终点接驳口不能为空")
    private String endStationNo;

    private ProductDetails trayNodeDetails;

    private ProductDetails insideTrayNodeDetails;

    private ProductDetails outsideTrayNodeDetails;
}
