package com.quatatec.pcontrollerClient;

/**
 * 请求码
 */
public final class RequestCodes {

    // 请求码起始值
    public static final int BASE_ID = 0;

    // 支付
    public final static int RQF_PAY = BASE_ID + 1;

    // 安装检查
    public final static int RQF_INSTALL_CHECK = BASE_ID + 2;
}
