/*
 * Base for web controllers: startPage reads paging parameters from the current HTTP request and
 * arms PageHelper, then getDataTable wraps the returned list with its total; startPage must run
 * right before the query to be paged.
 */
package com.melrelia.common.core.controller;

import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.melrelia.common.core.page.TableDataInfo;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class BaseController {

    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Pages the next query by ?pageNum&pageSize of the current request; without both it does nothing.
     */
    protected void startPage() {
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        // Null outside a request thread, e.g. in a scheduled job, and then nothing is paged.
        if (attributes == null) {
            return;
        }
        HttpServletRequest request = attributes.getRequest();
        String pageNum = request.getParameter("pageNum");
        String pageSize = request.getParameter("pageSize");
        // isDigits rejects null, empty, "-1" and "2.5", so any such value leaves the query
        // unpaged; a digit string beyond the int range still makes parseInt throw.
        if (NumberUtils.isDigits(pageNum) && NumberUtils.isDigits(pageSize)) {
            PageHelper.startPage(Integer.parseInt(pageNum), Integer.parseInt(pageSize));
        }
    }

    protected <T> TableDataInfo<T> getDataTable(List<T> list) {
        // For a PageHelper page the total is the full match count; for a plain list it is the list
        // size.
        return new TableDataInfo<>(list, new PageInfo<>(list).getTotal());
    }
}
