package com.mivelio.qianmi.controller.api;

/**
 * Outcome of an ApiUtil request. Exactly one of onSuccess, onFail or onError is called, then
 * onFinish.
 */
public interface ApiResult {
    void onSuccess(String sMsg, String sData);

    void onFail(String sMsg, String sData);

    void onError(String sError);

    void onFinish();
}
