package com.lanlebex.payment.base;

/**
 * Result callback shared by the Alipay and WeChat channels; code is 0 when the failure happens
 * before the platform answers.
 */
public interface SDKCallback
{
    int STATUS_SUCCESS = 1;// 成功

    int STATUS_FAILED = 0; // 失败

    int STATUS_CANCEL = 2; // 取消


    /**
     * @param payStatus 同{@link #STATUS_SUCCESS} {@link #STATUS_FAILED} {@link #STATUS_CANCEL}
     * @param code       原支付平台的返回码,同payStatus配合使用,查找原因.例如:微信失败时返回原因
     * @param msg        原支付平台的消息. 例如:支付宝同步返回原消息.
     */
    void onResult(int payStatus, int code, String msg);

}
