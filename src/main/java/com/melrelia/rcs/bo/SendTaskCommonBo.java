package com.melrelia.rcs.bo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * AGV单段，两段，单点发任务参数类
 */

@Accessors(chain = true)
@Data
@AllArgsConstructor
@NoArgsConstructor
public class SendTaskCommonBo {

    private String interCode; //调用标识 单段两段都是wms + 当前日期yyyyMMddHHmmss + 自定义5位:wms202012031515030001[自定义：按顺序001-9999]
    private String beginLoc; // 起点地址 编号 单段任务不传
    private String beginLevel; // 当beginLoc不为0 则必传。0起步，1一楼，2二楼
    private String endLoc; // 终点地址 编号
    private String endLevel; // 当endLoc不为0 则必传。0起步，1一楼，2二楼
    private String taskType; // 任务类型 1-AB货架(两段任务) 2-直行(单段任务) 3-掉头(单段任务) 4-转弯(单段任务) 7-称重货架两段任务 8-AB送空货架 11-分拣 13-AB放货+直行去电梯 14-AA取货+转弯去电梯 15-取货分拣 6005-单段任务直行 6006-单段任务直行+转弯 6007-单段任务掉头 6010-单点任务 6050-两段任务放货去电梯
    private Integer agvId; // 车体标识 取AGV会话状态返回中的vehicleId字段值
    /**
     * Nothing here sets the "0" default; the no-args constructor leaves trayCode null, so callers
     * must set "0" themselves.
     */
    private String trayCode; // 货格编号 两段任务需要传B货架的货格编号(1-12) 其他情况不传默认传0
    private String salverType; // 货叉类型对象 4个数字 1代表该货叉有货 0代表没货
    private String properties; // 属性值 流水号主键+"," 作用: 高速过电梯
}
