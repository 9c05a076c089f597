/*
 * Stand-in for the platform framework's Result, which no registry serves: the JSON answer of an
 * action, a code (0 success, 1 error), a message and the data.
 */
package cn.wizzer.framework.base;

public class Result {
    private int code;
    private String msg;
    private Object data;

    private Result(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public static Result success() {
        return new Result(0, "success");
    }

    public static Result error() {
        return new Result(1, "error");
    }

    public Result addData(Object data) {
        this.data = data;
        return this;
    }

    public Result addMsg(String msg) {
        this.msg = msg;
        return this;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public Object getData() {
        return data;
    }
}
