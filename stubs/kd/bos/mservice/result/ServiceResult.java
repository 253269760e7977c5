/*
 * Stand-in for the platform's service result: a result code and data.
 */
package kd.bos.mservice.result;

import kd.bos.service.ResultCodeEnum;

public class ServiceResult<T> {

    private final ResultCodeEnum code;
    private T data;

    public ServiceResult(ResultCodeEnum code) {
        this.code = code;
    }

    public ResultCodeEnum getCode() {
        return code;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
