/*
 * Request filters for AGV task paging, turned by toMpPageDefaultSortByCreateTimeDesc into a
 * MyBatis-Plus page.
 */
package com.melrelia.rcs.bo;

import com.baomidou.mybatisplus.core.metadata.OrderItem;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.melrelia.rcs.domain.WcsAgvTaskInfo;

import lombok.Data;

@Data
public class PageTaskBo {

    private Integer pageNum = 1;

    private Integer pageSize = 10;

    private String state;

    private String errorCode;

    private String taskCode;

    private Integer taskType;

    private Integer taskStatus;

    private String trayCode;

    private String agvCode;

    /**
     * The requested page, newest tasks first.
     */
    public Page<WcsAgvTaskInfo> toMpPageDefaultSortByCreateTimeDesc() {
        // A null number falls back to 1 or 10; e.g. pageNum 3 and pageSize 20 select rows 41 to
        // 60.
        Page<WcsAgvTaskInfo> page = new Page<>(pageNum == null ? 1 : pageNum, pageSize == null ? 10 : pageSize);
        // A raw column name, not the Java property name.
        page.addOrder(OrderItem.desc("create_time"));
        return page;
    }
}
