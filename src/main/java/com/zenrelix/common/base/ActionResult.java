/*
 * Uniform response body. Success variants set code 200 and default the message to "Success", and
 * fail sets code 400.
 */
package com.zenrelix.common.base;

import lombok.Data;

/**
 * 接口返回结果
 */
@Data
public class ActionResult<T> {
    private Integer code;
    private String msg;
    private T data;

    public static <T> ActionResult<T> success() {
        return success("Success", null);
    }

    public static <T> ActionResult<T> success(String msg) {
        return success(msg, null);
    }

    public static <T> ActionResult<T> success(T data) {
        return success("Success", data);
    }

    /**
     * Every other success overload ends here with its chosen msg and data.
     */
    public static <T> ActionResult<T> success(String msg, T data) {
        ActionResult<T> result = new ActionResult<>();
        result.setCode(200);
        result.setMsg(msg);
        result.setData(data);
        return result;
    }

    /**
     * data stays null on failure, so only msg carries information.
     */
    public static <T> ActionResult<T> fail(String msg) {
        ActionResult<T> result = new ActionResult<>();
        result.setCode(400);
        result.setMsg(msg);
        return result;
    }
}
