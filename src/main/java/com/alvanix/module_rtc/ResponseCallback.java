package com.alvanix.module_rtc;

/**
 * Answer of a backend call, delivered on the main thread.
 */
public interface ResponseCallback<T> {

    void onSuccess(T data);

    void onFailure(String code, String msg);
}
