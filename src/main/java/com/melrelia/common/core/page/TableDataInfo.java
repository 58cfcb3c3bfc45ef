/*
 * Paged list response: rows holds the current page, total the count across all pages.
 */
package com.melrelia.common.core.page;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class TableDataInfo<T> {

    private long total;

    private List<T> rows;

    public TableDataInfo(List<T> rows, long total) {
        this.rows = rows;
        this.total = total;
    }
}
