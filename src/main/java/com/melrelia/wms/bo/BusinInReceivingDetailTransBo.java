/*
 * Carries a new billing status and a reason for one receiving detail line, identified by its id.
 */
package com.melrelia.wms.bo;

import lombok.Data;

import java.math.BigDecimal;
import java.util.Date;

@Data
public class BusinInReceivingDetailTransBo {

    /** 收货明细id */
    private Long id;
    private String billingStatus;
    private String reason;
}
