/*
 * Pairs a receiving summary id with one nested receiving detail transfer object.
 */
package com.melrelia.wms.bo;

import lombok.Data;

import java.math.BigDecimal;
import java.util.Date;

@Data
public class BusinInReceivingSdTransBo {

    /** 收货汇总id */
    private Long id;

    private BusinInReceivingDetailTransBo businInReceivingDetailTransBo;
}
