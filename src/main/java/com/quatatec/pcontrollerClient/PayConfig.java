/*
 * Holds one public static constant, a fixed HTTPS server URL.
 */
package com.quatatec.pcontrollerClient;

/**
 * 支付配置类
 */
public class PayConfig {
    
    public static final String server_url = "https://msp.alipay.com/x.htm";
    
}
