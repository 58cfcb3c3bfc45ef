/*
 * Shared constant holding the database column name for creation time.
 */
package com.melrelia.rcs.constants;

public interface Constant {

    /**
     * 创建时间的数据字段名
     */
    String DATA_FIELD_NAME_CREATE_TIME = "create_time";

}
