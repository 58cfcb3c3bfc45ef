/*
 * Entity of wcs_base_in_task_info: a stacker-crane inbound task moving boxId from a station slot
 * to a target slot, with origin row, column and layer as integers and upstream order references.
 */
package com.melrelia.wcs.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.io.Serializable;
import java.util.Date;
import lombok.Data;

/**
 * 堆垛机入库任务
 */
@Data
@TableName("wcs_base_in_task_info")
public class WcsBaseInTaskInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /** 任务号 */
    private String taskCode;

    /** 托盘码 */
    private String boxId;

    /** 状态 TaskInStatus */
    private Long status;

    /** 起点(接驳站点货位) */
    private String souce;

    /** 目标货位 */
    private String dest;

    /** 接驳站点编号 */
    private String stationNo;

    /** 起点排 */
    private Integer fromRow;

    /** 起点列 */
    private Integer formColumn;

    /** 起点层 */
    private Integer formLayer;

    /** 目标巷道 */
    private String targetAreaNo;

    /** AGV扫码标志 1已扫 */
    private Integer agvScanFlag;

    /** 物料编码 */
    private String productCode;

    /** 上游单号 */
    private String upperOrderNo;

    /** 上游单据行id */
    private String upperOrderLineId;

    /** 创建人 */
    private String createBy;

    /** 创建时间 */
    private Date createTime;

    /** 修改时间 */
    private Date updateTime;

    /**
     * Written by hand because Lombok skips a setter whose name already exists, so without it there
     * would be no Integer setter.
     */
    public void setFromRow(Integer fromRow) {
        this.fromRow = fromRow;
    }

    /**
     * Accepts text such as BaseLocation's row: "3" becomes 3, null stays null, and "" or "A1"
     * throws NumberFormatException.
     */
    public void setFromRow(String fromRow) {
        this.fromRow = fromRow == null ? null : Integer.valueOf(fromRow);
    }

    /**
     * A bare null argument is ambiguous between the two overloads and will not compile; cast it to
     * Integer or String.
     */
    public void setFormColumn(Integer formColumn) {
        this.formColumn = formColumn;
    }

    public void setFormColumn(String formColumn) {
        this.formColumn = formColumn == null ? null : Integer.valueOf(formColumn);
    }

    public void setFormLayer(Integer formLayer) {
        this.formLayer = formLayer;
    }

    public void setFormLayer(String formLayer) {
        this.formLayer = formLayer == null ? null : Integer.valueOf(formLayer);
    }
}
