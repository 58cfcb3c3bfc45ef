/*
 * Three text fields with Lombok accessors and no behaviour of their own.
 */
package com.melrelia.common.domain;

import lombok.Data;

/**
 * 计费确认信息（每个盘具一条）
 */
@Data
public class BillingVo {

    private String peopleChooseIsCheck;

    private String billingStatus;

    private String reason;
}
