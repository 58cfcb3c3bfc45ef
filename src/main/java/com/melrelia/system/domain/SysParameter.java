/*
 * Entity of sys_parameter: a key/value setting scoped to a branch, read by
 * SysParameterServiceImpl.selectConfigByKey.
 */
package com.melrelia.system.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 系统参数（按分支机构）
 */
@Data
@TableName("sys_parameter")
public class SysParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    private String paramKey;

    private String paramValue;

    /**
     * Paired with paramKey in lookups; SecurityUtils.getCurrentBranchId gives this service's own
     * branch.
     */
    private Long branchId;

    private String remark;

    private Date createTime;

    private Date updateTime;
}
