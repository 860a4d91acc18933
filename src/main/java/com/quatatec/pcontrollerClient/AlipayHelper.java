package com.quatatec.pcontrollerClient;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.alipay.android.app.PayService;

/**
 * Pays for the upgrade: the order goes to the payment service off the UI thread, and its answer
 * comes back to the handler as RQF_PAY.
 */
public class AlipayHelper {
	private Activity activity;

	/**
	 * Handler() binds to the looper of the thread that constructs it, so this helper has to be
	 * created on the UI thread for handleMessage to touch views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == RequestCodes.RQF_PAY) {
				if ((Boolean) msg.obj) {
					AppConfig.enabled = true;
					activity.startActivity(new Intent(activity, FinishActivity.class));
				} else {
					Toast.makeText(activity, R.string.remote_call_failed, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	public AlipayHelper(Activity activity) {
		this.activity = activity;
	}

	public void pay() {
		final String order = "subject=" + activity.getString(R.string.upgrade_app_vip_text)
				+ "&notify_url=" + PayConfig.server_url;
		new Thread() {
			@Override
			public void run() {
				// The pay call blocks, which is why it runs on its own thread. The result is only
				// posted back here and read in handleMessage.
				boolean paid = PayService.pay(order);
				handler.sendMessage(handler.obtainMessage(RequestCodes.RQF_PAY, paid));
			}
		}.start();
	}
}
