package com.alipay.android.app;

/**
 * Stand-in for the Alipay payment SDK, which is not available here. It takes an order and always
 * answers unpaid; only a test's own call to answerPaid makes it answer paid.
 */
public class PayService {
	private static boolean answerPaid = false;

	public static void answerPaid(boolean paid) {
		answerPaid = paid;
	}

	/** Returns true when the order was paid. */
	public static boolean pay(String order) {
		return answerPaid;
	}
}
