/*
 * Typed response holder: ok or err sets code and message, then data and msg return the same object
 * for chaining, e.g. Result.ok().data(list).
 */
package com.melrelia.common.core.domain;

import lombok.Data;

@Data
public class Result<T> {

    private Integer code;

    private String msg;

    private T data;

    public static <T> Result<T> ok() {
        Result<T> result = new Result<>();
        result.setCode(200);
        result.setMsg("操作成功");
        return result;
    }

    /**
     * Code 500 with the given message; data stays null.
     */
    public static <T> Result<T> err(String msg) {
        Result<T> result = new Result<>();
        result.setCode(500);
        result.setMsg(msg);
        return result;
    }

    public Result<T> data(T data) {
        this.data = data;
        return this;
    }

    public Result<T> msg(String msg) {
        this.msg = msg;
        return this;
    }
}
