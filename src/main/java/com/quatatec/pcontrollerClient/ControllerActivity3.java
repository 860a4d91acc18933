/*
 * Discovers controllable devices on the local network and launches control screens for the one the
 * user picks. A background thread listens for UDP datagrams on port 3200 and appends each sender's
 * address to the text. It posts the result to messageHandler on the UI thread, which records the
 * IP and shows the device-selection button. A repeating refreshTask checks every five seconds
 * whether the phone has a local IP and switches between the Wi-Fi settings and open-control
 * buttons. The listening flag and udpSocket are shared between the lifecycle methods and the
 * thread, and closing the socket is what stops a blocked receive. On start it also loads
 * preference-backed AppConfig values and may add an ad banner; onDestroy writes the values back.
 */
package com.quatatec.pcontrollerClient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import net.youmi.android.AdManager;
import net.youmi.android.AdView;
import net.youmi.android.appoffers.YoumiOffersManager;

public class ControllerActivity3 extends Activity {
	protected static final String TAG = "namxm7k1j5wnhjrb4vrs7vaiqguavq";

	/**
	 * Message code the listener thread sends for a new sender; handleMessage acts on no other
	 * value.
	 */
	private static final int MSG_DEVICE_FOUND = 100;

	private TextView ipTextView;
	private Button selectDeviceButton;
	private Button openControlButton;
	private Button wifiSettingsButton;
	private ImageButton shortcutButton;
	private ImageButton homeButton;
	private ImageButton imageButton;
	private TextView statusTextView;

	/**
	 * Stays null until the first device is heard or a saved value is restored;
	 * openActivityForDevice will not launch a screen while it is null.
	 */
	private String selectedIp = null;
	/**
	 * The listener thread reads this once per loop pass; onPause and onDestroy clear it, and
	 * onResume sets it again before starting a new thread.
	 */
	private boolean listening = true;
	private UdpListenerThread udpListener = null;
	private DatagramSocket udpSocket = null;
	/**
	 * Both the listener thread's scan and the handler's add synchronize on this list; its order is
	 * the order shown in the selection dialog.
	 */
	private ArrayList<String> deviceIps = new ArrayList<String>();
	private NetworkHelper networkHelper = new NetworkHelper();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t65eizxiuqyvwyraui6nl6jrso6uus);

		// onResume also calls startUdpListener, so each resume binds a new socket.
		startUdpListener();

		// create modes list grid
		GridView gridview = (GridView) findViewById(R.id.no0t7crbn3ellwtb8g6m0hf1acl1jg);
		ModeAdapter itemsAdapter = new ModeAdapter(this);
		gridview.setAdapter(itemsAdapter);
		gridview.setOnItemClickListener(gridItemClickListener);

		wifiSettingsButton = (Button) findViewById(R.id.wvu20gsmdmgh8pssy261ertk5ds7ko);
		wifiSettingsButton.setOnClickListener(buttonClickListener);

		selectDeviceButton = (Button) findViewById(R.id.bi6ya1kk2kmq7s5524wefpx6ctc6p2);
		selectDeviceButton.setOnClickListener(buttonClickListener);

		openControlButton = (Button) findViewById(R.id.lvhyfenqxmejkwvv5vn2nq8r0iogd2);
		openControlButton.setOnClickListener(buttonClickListener);

		statusTextView = (TextView) findViewById(R.id.ngs3e799v2c1qma5brprjg7yd4a79t);
		ipTextView = (TextView) findViewById(R.id.bc6v48apkx8m2bw1ceup7169q6t5ug);

		// The first refresh runs after 2 seconds; the task then reschedules itself every 5
		// seconds.
		refreshHandler.postDelayed(refreshTask, 2000);
		initPrefsAndOffers();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.listening = false;
		if (this.udpSocket != null) {
			this.udpSocket.close();
		}
		// refreshTask reposts itself on every run, so without this removal it would keep running
		// after the activity is gone.
		refreshHandler.removeCallbacks(refreshTask);
		// Persists the AppConfig values that initPrefsAndOffers loaded.
		saveAppState();

	}

	@Override
	protected void onResume() {
		super.onResume();

		this.listening = true;
		startUdpListener();
	}

	@Override
	protected void onPause() {
		super.onPause();

		this.listening = false;
		if (this.udpSocket != null) {
			this.udpSocket.close();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Only the selected IP is restored; deviceIps starts empty again, so the restored IP may
		// not appear in the selection dialog.
		selectedIp = savedInstanceState.getString("IP");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("IP", selectedIp);
		super.onSaveInstanceState(outState);
	}

	Handler refreshHandler = new Handler();
	Runnable refreshTask = new Runnable() {
		public void run() {
			// A non-null local IP is taken to mean the phone is on a network; null shows the "no
			// Wi-Fi" text and the settings button.
			String localIp = NetworkHelper.getLocalIpAddress();
			if (localIp != null) {
				statusTextView.setText(localIp);

				if (selectedIp != null) {
					ipTextView.setText(selectedIp);
				} else {
					ipTextView.setText(R.string.not_link_to_device);
				}

				// The swap only runs while the settings button is still showing, so later passes
				// leave alone the buttons that messageHandler has set.
				if (wifiSettingsButton.getVisibility() != Button.GONE) {
					wifiSettingsButton.setVisibility(Button.GONE);
					openControlButton.setVisibility(Button.VISIBLE);
				}
			} else {
				statusTextView.setText(R.string.not_open_wifi_network);
				wifiSettingsButton.setVisibility(Button.VISIBLE);
				openControlButton.setVisibility(Button.GONE);
			}
			// Reposted on both branches, so polling continues until onDestroy removes it.
			refreshHandler.postDelayed(this, 5*1000);
		}
	};

	/**
	 * Created during field initialization on the UI thread, so handleMessage runs there and may
	 * touch views.
	 */
	Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DEVICE_FOUND:
				String str = (String) msg.obj;
				String ip = parseIpFromMessage(str);

				// The first device heard becomes the selection automatically; later ones only join
				// the list.
				if (selectedIp == null) {
					selectedIp = ip;
				}

				synchronized (deviceIps) {
					deviceIps.add(ip);
				}

				// Once any device is known, the select-device button takes the place of the
				// open-control button.
				if (deviceIps.size() >= 1) {
					selectDeviceButton.setVisibility(Button.VISIBLE);
					openControlButton.setVisibility(Button.GONE);
				} else {
					selectDeviceButton.setVisibility(Button.GONE);
					openControlButton.setVisibility(Button.VISIBLE);
				}

				break;
			}
		}
	};

	public View.OnClickListener buttonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.wvu20gsmdmgh8pssy261ertk5ds7ko:
				// Opens the launcher activity of the system settings package; nothing happens if
				// no intent is found.
				Intent intent = getLaunchIntent(ControllerActivity3.this,
						"com.android.settings");
				if (intent != null) {
					startActivity(intent);
				}
				break;
			case R.id.bi6ya1kk2kmq7s5524wefpx6ctc6p2:
				showDeviceSelectDialog();
				break;
			case R.id.lvhyfenqxmejkwvv5vn2nq8r0iogd2:
				// Starts ControlActivity without the "IP" extra that grid position 2 passes.
				Intent newIntent = new Intent(ControllerActivity3.this, ControlActivity.class);
				startActivity(newIntent);
				break;
			}
		}
	};

	/**
	 * Positions 0, 1 and 2 map to the three control screens, and any other position is ignored.
	 */
	AdapterView.OnItemClickListener gridItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			Log.e(TAG, "onItemClick:" + position);

			switch (position) {
			case 0:
				openActivityForDevice(TouchActivity.class);
				break;
			case 1:
				openActivityForDevice(TouchActivity2.class);
				break;
			case 2:
				openActivityForDevice(ControlActivity.class);
				break;
			}
		}
	};

	private void showDeviceSelectDialog() {
		AlertDialog.Builder listDia = new AlertDialog.Builder(this);
		listDia.setTitle(R.string.select_device_dialog_title);
		int totalnum = deviceIps.size();
		// The labels are copied in list order, so the dialog's "which" index matches the same
		// index in deviceIps.
		String[] str = new String[totalnum];
		for (int i = 0; i < totalnum; i++) {
			str[i] = deviceIps.get(i);
		}

		listDia.setItems(str, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Log.e(TAG, "" + which);
				// Reads the list at click time, not from the copied array.
				selectedIp = deviceIps.get(which);
				ipTextView.setText(selectedIp);
			}
		});

		listDia.create().show();
	}

	public void openActivityForDevice(Class activityClass) {
		if (selectedIp != null) {
			Intent intent = new Intent(ControllerActivity3.this, activityClass);
			intent.putExtra("IP", selectedIp);
			startActivity(intent);
		} else {
			showNotDeviceDialog();
		}
	}

	/**
	 * Builds an explicit launcher intent for the first launcher activity of the package, or
	 * returns null when the package is not installed.
	 */
	public Intent getLaunchIntent(Context context, String targetPackageName) {
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo pi = packageManager.getPackageInfo(targetPackageName, 0);
			Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
			resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			// Limiting the query to the package means queryIntentActivities only returns that
			// package's launcher activities.
			resolveIntent.setPackage(pi.packageName);
			List<ResolveInfo> apps = packageManager.queryIntentActivities(
					resolveIntent, 0);
			ResolveInfo ri = apps.iterator().next();
			if (ri != null) {
				String packageName = ri.activityInfo.packageName;
				String className = ri.activityInfo.name;

				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				ComponentName cn = new ComponentName(packageName, className);
				intent.setComponent(cn);
				return intent;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// do nothing
		}

		return null;
	}

	public String parseIpFromMessage(String str) {
		int i;
		// Stops at the last ':', the one put before the sender's address, so a colon in the payload
		// stays out of it. With no colon at all, i ends at -1 and the result is the whole text.
		for (i = str.length() - 1; i >= 0; i--) {
			if (str.charAt(i) == ':') {
				break;
			}
		}
		String ip = str.substring(i + 1, str.length());

		return ip;
	}

	/**
	 * Binds port 3200 with broadcast enabled. If binding fails, for example because the port is
	 * still held, the error is printed and no thread starts, so no devices are heard until a later
	 * start succeeds.
	 */
	public void startUdpListener() {
		try {
			// 创建socket 并指定port
			DatagramSocket ds = new DatagramSocket(3200);
			ds.setBroadcast(true);

			udpListener = new UdpListenerThread(ds);
			udpListener.start();
		} catch (SocketException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取UDP发过来的消息的线程
	 * 
	 */
	class UdpListenerThread extends Thread {
		private DatagramSocket ownSocket;

		public UdpListenerThread(DatagramSocket ds) throws Exception {
			// The thread also keeps its own socket field, beside the activity's
			// udpSocket, which onPause, onDestroy and this thread's finally block all close.
			udpSocket = ds;
			// After a resume, udpSocket holds the next thread's socket.
			ownSocket = ds;
		}

		@Override
		public void run() {
			// One buffer is reused for each receive; a datagram longer than 8192 bytes is
			// truncated to this size.
			byte[] buf = new byte[8192];
			try {
				for (;;) {
					if (!listening) {
						break;
					}

					// Paces the loop to at most one datagram every two seconds; the listening
					// check runs only between receives.
					sleep(2000);

					// 得到一个数据包 并放到buf里
					DatagramPacket dp = new DatagramPacket(buf, buf.length);
					// Blocks until a datagram arrives; closing the socket from onPause or onDestroy
					// makes it throw, which is how the loop ends while it is waiting.
					ownSocket.receive(dp);

					String addr = dp.getAddress().toString();

					// strip the leading '/' of the sender address
					addr = addr.substring(1);
					// Uses only the received length, so leftover bytes from an earlier, longer
					// datagram are not included.
					String str = new String(dp.getData(), 0, dp.getLength());
					// The sender address goes after the last-added colon so parseIpFromMessage can
					// take it back from behind the last ':' in the text.
					str = str + ":" + addr;

					// Matches against the bare sender address, the same string the handler later
					// extracts, so a known device is not posted again.
					boolean already = false;
					synchronized (deviceIps) {
						for (int i = 0; i < deviceIps.size(); i++) {
							String ip = deviceIps.get(i);

							if (ip.equals(addr)) {
								already = true;
								break;
							}
						}
					}

					if (!already) {
						Message msg = new Message();
						// The message carries the whole text, and messageHandler parses the IP
						// back out of it.
						msg.obj = str;
						msg.what = MSG_DEVICE_FOUND;
						messageHandler.sendMessage(msg);
					}
				}
			} catch (Exception e) {
				// any error ends the listener
			} finally {
				ownSocket.close();

				// After this, onPause and onDestroy see null and skip close(); a later start makes
				// and stores a new socket.
				// A socket that a later start already stored stays.
				if (udpSocket == ownSocket) {
					udpSocket = null;
				}
			}
		}
	}
	
	/**
	 * A missing first-run flag counts as a first run. Defaults are then written once and
	 * AppConfig.addPoints grants 5 points, and afterwards the stored values are read back into
	 * AppConfig's static fields. initAdView must run after this load.
	 */
	public void initPrefsAndOffers() {
		// 初始化有米服务
		YoumiOffersManager.init(this, "YOUR_YOUMI_APP_ID", "YOUR_YOUMI_APP_SECRET");

		// 初始化应用设置
		SharedPreferences prefs = getSharedPreferences(
				"svv4lto2j6yr6enifq7stgpmwi6cxm", Context.MODE_PRIVATE);

		// After the commit below the flag reads false, so this block runs only on the first launch
		// of a given preferences file.
		if (prefs.getBoolean("dh6p2175p65tosh9vrij5w2o55t0fg", true)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("dh6p2175p65tosh9vrij5w2o55t0fg", false);
			editor.putBoolean("yx10p4i12a6l3vi2vhur12575ysgaz", false);
			editor.putLong("mr781dnaqnkvkvzo3kwwrg26o9uwcz", 5L);
			AppConfig.addPoints(this, 5);
			editor.putString("device.android.e4bdxcxf7qjq4655vc7f9j8zoup1a7", "00000");
			editor.putLong("b8g6mgnz7gq277849ggcm5elpkcm7p", 0L);
			editor.commit();
		}

		// 从SharedPreferences读取值
		prefs = getSharedPreferences("svv4lto2j6yr6enifq7stgpmwi6cxm",
				Context.MODE_PRIVATE);
		AppConfig.enabled = prefs.getBoolean("yx10p4i12a6l3vi2vhur12575ysgaz", false);
		AppConfig.savedWordCount = prefs.getLong("mr781dnaqnkvkvzo3kwwrg26o9uwcz",
				5L);
		AppConfig.savedWordCount = AppConfig.getPoints(this);
		AppConfig.wordCount = prefs.getLong("b8g6mgnz7gq277849ggcm5elpkcm7p", 0L);

		// 初始化广告条配置
		initAdView();
	}

	/**
	 * 初始化广告条配置
	 */
	public void initAdView() {
		// 初始化广告条配置
		AdManager.init(this, "YOUR_YOUMI_APP_ID", "YOUR_YOUMI_APP_SECRET", 30, false);

		// 获得广告条容器，将广告条addView到容器中
		LinearLayout layout = (LinearLayout) findViewById(R.id.adViewLayout);

		// Depends on initPrefsAndOffers having loaded AppConfig.enabled from prefs first.
		if (!AppConfig.enabled) {
			// 将广告条控件添加到容器中
			layout.addView(new AdView(this), new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * Writes the three AppConfig values under the same keys initPrefsAndOffers reads, so they
	 * carry over to the next start; commit writes synchronously.
	 */
	public void saveAppState() {
		SharedPreferences prefs = getSharedPreferences("svv4lto2j6yr6enifq7stgpmwi6cxm", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("yx10p4i12a6l3vi2vhur12575ysgaz", AppConfig.enabled);
		editor.putLong("mr781dnaqnkvkvzo3kwwrg26o9uwcz", AppConfig.savedWordCount);
		editor.putLong("b8g6mgnz7gq277849ggcm5elpkcm7p", AppConfig.wordCount);
		editor.commit();
	}

	/**
	 * Shown when a control screen is chosen before any device is selected; its single button only
	 * dismisses it.
	 */
	public void showNotDeviceDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.not_device_dialog_wait);
		builder.setTitle(R.string.not_device_dialog_title);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setNegativeButton(R.string.not_device_dialog_btn_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.create().show();
	}

	/**
	 * Kept so onOptionsItemSelected can recognise the settings entry by reference.
	 */
	MenuItem settingsItem;
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item == this.settingsItem) {
			Intent intent = new Intent();
			intent.setClass(this, SettingsActivity.class);
			intent.putExtra("IP", selectedIp);
			startActivity(intent);
		}
		// Returns false for every item, including the handled settings entry.
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Group 0, item id 0, order 0; the item is matched by reference, not by this id.
		settingsItem = menu.add(0, 0, 0, R.string.mouse_setting);
		settingsItem.setIcon(android.R.drawable.ic_menu_preferences);
		return true;
	}
}
