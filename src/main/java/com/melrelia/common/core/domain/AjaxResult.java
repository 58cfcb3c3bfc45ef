/*
 * Builds JSON-style response maps with code, msg and optional data keys, where 200 means success
 * and 500 error.
 */
package com.melrelia.common.core.domain;

import java.util.HashMap;

/**
 * Being a HashMap, it serializes as a flat object, and callers may put extra keys into it.
 */
public class AjaxResult<T> extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public static final String CODE_TAG = "code";

    public static final String MSG_TAG = "msg";

    public static final String DATA_TAG = "data";

    public AjaxResult() {
    }

    public AjaxResult(int code, String msg) {
        super.put(CODE_TAG, code);
        super.put(MSG_TAG, msg);
    }

    public AjaxResult(int code, String msg, T data) {
        this(code, msg);
        // A null data leaves the data key out rather than storing null.
        if (data != null) {
            super.put(DATA_TAG, data);
        }
    }

    public static <T> AjaxResult<T> success() {
        return success("操作成功");
    }

    public static <T> AjaxResult<T> success(T data) {
        return success("操作成功", data);
    }

    /**
     * A lone String argument picks this overload, so success("text") sets msg, not data.
     */
    public static <T> AjaxResult<T> success(String msg) {
        return success(msg, null);
    }

    public static <T> AjaxResult<T> success(String msg, T data) {
        return new AjaxResult<>(200, msg, data);
    }

    public static <T> AjaxResult<T> error(String msg) {
        return error(msg, null);
    }

    public static <T> AjaxResult<T> error(String msg, T data) {
        return new AjaxResult<>(500, msg, data);
    }
}
