/*
 * Bundles the inputs for one AGV task as a Lombok bean with no-argument and all-arguments
 * constructors. The all-arguments constructor takes the fields in their declared order, so moving
 * a field changes that constructor's parameter order for every caller.
 */
package com.melrelia.rcs.bo;

import com.melrelia.wms.bo.BusinInBillingDEditExtBo;
import com.melrelia.wms.bo.BusinInOrderSdTransBo;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.util.List;

@AllArgsConstructor
@NoArgsConstructor
@ToString
@EqualsAndHashCode
@Data
public class AgvTaskBo {

    private Integer linkType;//AGV的入库类型
    private List<String> containerCodeList;//Agv的子任务信息全部在该字段中
    /**
     * The two record lists take part in equals and hashCode, so two tasks with the same route but
     * different records compare unequal.
     */
    private List<BusinInOrderSdTransBo> businInOrderSdTransBoList;//记录用(给点到)
    private List<BusinInBillingDEditExtBo> businInBillingDEditExtBoList;//记录用(agv)
    private Integer inType;//流程入库类型(比如是否拣选，是否配胎等等)
    private Integer operateType;//操作类型（流程的模式）
    private List<String> trayCodeList;//托盘编码(包含自有胎)(用作记录 同时包含子任务的胎)
    private String start;//开始位置
    private String inOut;//开始位置类型
    private String endType;//结束位置类型
    private String end;//结束位置
    private String checkArea;//检测区域

}
