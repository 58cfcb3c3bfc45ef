/*
 * AGV task type codes held as strings. The single constant "3" means pick up and drop goods.
 */
package com.melrelia.wcs.vo.agv.xinEnmu;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * AGV任务类型
 */
@Getter
@AllArgsConstructor
public enum AgvTaskType {
    PICK_AND_DROP("3", "取放货");

    private final String code;
    private final String desc;
}
