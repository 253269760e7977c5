/*
 * Stand-in for the platform's service result: the data of a successful call.
 */
package kd.bos.mservice.result;

import kd.bos.service.ResultCodeEnum;

public class ServiceResult<T> {

    private T data;

    public ServiceResult(ResultCodeEnum code) {
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
