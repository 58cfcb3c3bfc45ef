/*
 * Holds the tray code read from a scan, together with the name of the user who created the record.
 */
package com.melrelia.wms.scanQRCodes.domain;

import lombok.Data;

/**
 * 扫码得到的盘具信息
 */
@Data
public class ProductDetails {

    private String trayCode;

    private String createBy;
}
