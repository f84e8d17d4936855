/*
 * Callback with two outcomes: onResponse receives the result as a string, and onFailure carries no
 * details.
 */
package com.veldeza.http;

/**
 * 回调接口
 */

public interface HttpCallback {
    void onResponse(String data);
    void onFailure();
}
