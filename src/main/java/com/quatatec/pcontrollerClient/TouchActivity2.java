/*
 * Turns key-button presses, drags on two touch pads and typed text into command strings from
 * CommandFactory, and sends each one as a UDP datagram to port 2500 on the host in serverIp. The
 * UI thread only enqueues: sendCommand puts a string on messageQueue and wakes SendThread, which
 * waits on its own monitor, polls one string and sends it as one packet. serverIp starts from the
 * "IP" intent extra. The handler replaces it whenever ReceiveThread, listening on port 3200, posts
 * a new announcement. onPause and onDestroy clear the run flags, interrupt the sender and close
 * both sockets; onResume sets the flags again and builds a new SendThread. Typed text is charged
 * against a character budget kept in AppConfig unless AppConfig.enabled is set, and dialogs appear
 * when the budget runs out.
 */
package com.quatatec.pcontrollerClient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import net.youmi.android.appoffers.YoumiOffersManager;

public class TouchActivity2 extends Activity implements OnClickListener {
	private final static String TAG = "TouchActivity";
	private EditText inputText;
	private ImageButton leftPadButton;
	private ImageButton rightPadButton;
	private String serverIp = null;
	/**
	 * Last pad position seen by handlePadMove; -1 on both axes means there is no previous point,
	 * so the next move sends a zero offset.
	 */
	private float lastPadX = -1;
	private float lastPadY = -1;
	private int screenWidth, screenHeight;
	private LinearLayout panelLayout;
	/**
	 * Loop flags read by ReceiveThread and SendThread. They are checked only at the top of each
	 * loop, so a thread blocked inside the loop also needs the interrupt or socket close done in
	 * onPause and onDestroy before it stops.
	 */
	private boolean receiving = true;
	private boolean sending = true;
	private ReceiveThread receiveThread = null;
	private SendThread sendThread = null;
	private DatagramSocket receiveSocket = null;
	private DatagramSocket sendSocket = null;
	/**
	 * Announcement strings already passed to the handler, each in the form data:senderIp;
	 * ReceiveThread skips any packet whose string is already here.
	 */
	private ArrayList<String> receivedList = new ArrayList<String>();
	/**
	 * Commands waiting for SendThread; they are offered and polled only while holding the current
	 * sendThread's monitor.
	 */
	private Queue<String> messageQueue = new LinkedList<String>();
	private static final int MSG_RECEIVED = 100;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_touch);

        inputText = (EditText) findViewById(R.id.input_text);
        // Tapping the text box brings the key panel back, which also hides both pads.
        inputText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "onclick");
                showPanel();
                sendCommand(CommandFactory.buildStringEvent(""));
            }
        });

		leftPadButton = (ImageButton) findViewById(R.id.left_pad);
		rightPadButton = (ImageButton) findViewById(R.id.right_pad);
		panelLayout = (LinearLayout) findViewById(R.id.panel_layout);

		leftPadButton.setOnTouchListener(leftPadTouchListener);
		rightPadButton.setOnTouchListener(rightPadTouchListener);
		
		initButtons();
		
		showPanel();
		Intent intent=this.getIntent();
		// May be null if the extra is absent; until the handler supplies an address, sendCommand
		// drops every command.
		serverIp = intent.getStringExtra("IP");
		
		Display display = getWindowManager().getDefaultDisplay();  
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		
		startSending();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Interrupting breaks SendThread out of wait(), and closing receiveSocket makes a blocked
		// receive throw, which ends ReceiveThread; both threads then reach their finally blocks.
		receiving = false;
		sending = false;
		if (sendThread != null) {
			sendThread.interrupt();
		}
		if (receiveSocket != null) {
			receiveSocket.close();
		}
		if (sendSocket != null) {
			sendSocket.close();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Closing sendSocket frees port 2500, so the SendThread created in onResume can bind it
		// again.
		receiving = false;
		sending = false;
		if (sendThread != null) {
			sendThread.interrupt();
		}
		if (receiveSocket != null) {
			receiveSocket.close();
		}
		if (sendSocket != null) {
			sendSocket.close();
		}
	}
	
	/**
	 * Resuming sets the flags back to true and starts a fresh SendThread bound to port 2500 again.
	 * onPause interrupted the old one, which ends and closes only its own socket.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		receiving = true;
		sending = true;
		startSending();
	}
	
	/**
	 * Key buttons use the touch listener so that both press and release reach the host. Send and
	 * input use this activity's onClick, and power has separate click and long-click actions.
	 */
	public void initButtons() {
        Button sendBtn = (Button) findViewById(R.id.btn_send);
        sendBtn.setOnClickListener(this);

        ImageButton inputBtn = (ImageButton) findViewById(R.id.btn_input);
        inputBtn.setOnClickListener(this);

        ImageButton backButton = (ImageButton) findViewById(R.id.btn_back);
        backButton.setOnTouchListener(keyTouchListener);

        ImageButton homeButton = (ImageButton) findViewById(R.id.btn_home);
        homeButton.setOnTouchListener(keyTouchListener);
        
        ImageButton menuButton = (ImageButton) findViewById(R.id.btn_menu);
        menuButton.setOnTouchListener(keyTouchListener); //menu 

        Button deleteButton = (Button) findViewById(R.id.btn_delete);
        deleteButton.setOnTouchListener(keyTouchListener);

        Button downButton = (Button) findViewById(R.id.btn_down);
        downButton.setOnTouchListener(keyTouchListener);

        Button leftButton = (Button) findViewById(R.id.btn_left);
        leftButton.setOnTouchListener(keyTouchListener);

        Button nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setOnTouchListener(keyTouchListener);

        Button centerButton = (Button) findViewById(R.id.btn_center);
        centerButton.setOnTouchListener(keyTouchListener);

        Button playOrPauseButton = (Button) findViewById(R.id.btn_play_pause);
        playOrPauseButton.setOnTouchListener(keyTouchListener);

        Button prevButton = (Button) findViewById(R.id.btn_prev);
        prevButton.setOnTouchListener(keyTouchListener);

        Button rightButton = (Button) findViewById(R.id.btn_right);
        rightButton.setOnTouchListener(keyTouchListener);

        Button upButton = (Button) findViewById(R.id.btn_up);
        upButton.setOnTouchListener(keyTouchListener);

        Button volumeDownButton = (Button) findViewById(R.id.btn_volume_down);
        volumeDownButton.setOnTouchListener(keyTouchListener);

        Button enterButton = (Button) findViewById(R.id.btn_enter);
        enterButton.setOnTouchListener(keyTouchListener);

        Button volumeUpButton = (Button) findViewById(R.id.btn_volume_up);
        volumeUpButton.setOnTouchListener(keyTouchListener);

        // A short press sends sleepOrWake and a long press sends shutDown; because the long-click
        // handler returns true, the short click does not also fire.
        Button shutdownButton = (Button) findViewById(R.id.btn_power);
        shutdownButton.setOnClickListener(sleepClickListener);
        shutdownButton.setOnLongClickListener(shutDownLongClickListener);
	}
	
	/**
	 * Created on the UI thread, so messages posted by ReceiveThread are handled here on that
	 * thread, where the title and serverIp can be changed.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) { // 當有訊息發送進來時就執行裡面的方法，這裡是固定的
			switch (msg.what) {

			case MSG_RECEIVED: {
				String serverInfo = (String) msg.obj;
				receivedList.add(serverInfo);
				setTitle(serverInfo);
				// Every announcement not seen before redirects later packets, because SendThread
				// resolves serverIp again for each packet.
				serverIp = parseAddress(serverInfo);
			}
				break;
			}
		}
	}; // end of handler

	public OnClickListener sleepClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			sendCommand(CommandFactory.buildSpecialKeyEvent("sleepOrWake"));
		}
	};

	public OnLongClickListener shutDownLongClickListener = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			sendCommand(CommandFactory.buildSpecialKeyEvent("shutDown"));
			return true;
		}
	};

	public OnTouchListener keyTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only press and release are forwarded, each with its own action code, so the host
			// sees a key go down and then up; MOVE and other actions are ignored.
			if (event.getAction() == MotionEvent.ACTION_DOWN
					|| event.getAction() == MotionEvent.ACTION_UP) {
				switch (v.getId()) {
				case R.id.btn_home:
					sendCommand(CommandFactory.buildKeyEvent(event.getDownTime(),
							event.getEventTime(), event.getAction(),
							KeyEvent.KEYCODE_HOME));
					break;
				case R.id.btn_back:
					sendCommand(CommandFactory.buildKeyEvent(event.getDownTime(),
							event.getEventTime(), event.getAction(),
							KeyEvent.KEYCODE_BACK));
					break;
				case R.id.btn_menu:
					sendCommand(CommandFactory.buildKeyEvent(event.getDownTime(),
							event.getEventTime(), event.getAction(),
							KeyEvent.KEYCODE_MENU));
					break;
				case R.id.btn_delete:
					sendCommand(CommandFactory.buildKeyEvent(event.getDownTime(),
							event.getEventTime(), event.getAction(),
							KeyEvent.KEYCODE_DEL));
					break;
				case R.id.btn_down:
					sendCommand(CommandFactory.buildKeyEvent(event.getDownTime(),
							event.getEventTime(), event.getAction(),
							KeyEvent.KEYCODE_DPAD_DOWN));
					break;
				case R.id.btn_left:
					sendCommand(CommandFactory.buildKeyEvent(event.getDownTime(),
							event.getEventTime(), event.getAction(),
							KeyEvent.KEYCODE_DPAD_LEFT));
					break;
				case R.id.btn_right:
					sendCommand(CommandFactory.buildKeyEvent(event.getDownTime(),
							event.getEventTime(), event.getAction(),
							KeyEvent.KEYCODE_DPAD_RIGHT));
					break;
				case R.id.btn_up:
					sendCommand(CommandFactory.buildKeyEvent(event.getDownTime(),
							event.getEventTime(), event.getAction(),
							KeyEvent.KEYCODE_DPAD_UP));
					break;
				case R.id.btn_prev:
					sendCommand(CommandFactory.buildKeyEvent(event.getDownTime(),
							event.getEventTime(), event.getAction(),
							KeyEvent.KEYCODE_MEDIA_PREVIOUS));
					break;
				case R.id.btn_next:
					sendCommand(CommandFactory.buildKeyEvent(event.getDownTime(),
							event.getEventTime(), event.getAction(),
							KeyEvent.KEYCODE_MEDIA_NEXT));
					break;
				case R.id.btn_play_pause:
					sendCommand(CommandFactory.buildKeyEvent(event.getDownTime(),
							event.getEventTime(), event.getAction(),
							KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
					break;
				case R.id.btn_enter:
					sendCommand(CommandFactory.buildKeyEvent(event.getDownTime(),
							event.getEventTime(), event.getAction(),
							KeyEvent.KEYCODE_ENTER));
					break;
				case R.id.btn_center:
					sendCommand(CommandFactory.buildKeyEvent(event.getDownTime(),
							event.getEventTime(), event.getAction(),
							KeyEvent.KEYCODE_DPAD_CENTER));
					break;
				case R.id.btn_volume_up:
					sendCommand(CommandFactory.buildKeyEvent(event.getDownTime(),
							event.getEventTime(), event.getAction(),
							KeyEvent.KEYCODE_VOLUME_UP));
					break;
				case R.id.btn_volume_down:
					sendCommand(CommandFactory.buildKeyEvent(event.getDownTime(),
							event.getEventTime(), event.getAction(),
							KeyEvent.KEYCODE_VOLUME_DOWN));
					break;
				case R.id.btn_power:
					sendCommand(CommandFactory.buildKeyEvent(event.getDownTime(),
							event.getEventTime(), event.getAction(),
							KeyEvent.KEYCODE_POWER));
					break;
				}
			}
			// Returning false leaves the event to the button's own handling, so pressed state and
			// click listeners still work.
			return false;
		}
	};
	
	/**
	 * Offsets are passed through as given; the two pads differ only in how they compute them.
	 */
	public void sendMouseEvent(MotionEvent event, float offsetX, float offsetY) {
		sendCommand(CommandFactory.buildMouseEvent(event.getDownTime(),
				event.getEventTime(), event.getAction(),
				offsetX, offsetY));
	}

	/**
	 * Relative pad: each move sends the distance since the previous move, as a mouse does.
	 */
	View.OnTouchListener leftPadTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			switch (action) {

			case MotionEvent.ACTION_DOWN: {
				// Forgetting the last point on press and release keeps a new drag from jumping by
				// the gap between where the finger lifted and where it lands again.
				lastPadX = -1;
				lastPadY = -1;
				leftPadButton
						.setBackgroundResource(R.drawable.mouse_move_pad_background_fc);
				break;
			}

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				lastPadX = -1;
				lastPadY = -1;
				leftPadButton
						.setBackgroundResource(R.drawable.mouse_move_pad_background);
				break;
			}

			case MotionEvent.ACTION_MOVE: {
				handlePadMove(event);
			}
			}
			return false;
		}
	};

	/**
	 * Drag pad: x and y hold the point where the finger went down, and every later event sends the
	 * total offset from that point, not the step since the last event.
	 */
	View.OnTouchListener rightPadTouchListener = new View.OnTouchListener() {
		float x, y, currentx, currenty;

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN: {
				x = event.getX();
				y = event.getY();
				// The press is sent with a zero offset, and the events that follow carry offsets
				// from this origin.
				sendMouseEvent(event, 0, 0);
				rightPadButton
						.setBackgroundResource(R.drawable.mouse_move_pad_background_fc);
				break;
			}

			case MotionEvent.ACTION_UP: {
				currentx = event.getX();
				currenty = event.getY();
				// Example: a press at (40, 40) and a release at (55, 30) sends (15, -10).
				sendMouseEvent(event, currentx - x, currenty - y);
				rightPadButton
						.setBackgroundResource(R.drawable.mouse_move_pad_background);
				break;
			}

			case MotionEvent.ACTION_MOVE: {
				currentx = event.getX();
				currenty = event.getY();
				sendMouseEvent(event, currentx - x, currenty - y);
				break;
			}
			}
			return false;
		}
	};

	/**
	 * Example: last point (100, 50) and new point (112, 47) send (12, -3) and store (112, 47).
	 * With no last point, the first move sends (0, 0) and only stores its position.
	 */
	public void handlePadMove(MotionEvent event) {
		float moveX = 0;
		float moveY = 0;
		if (lastPadX != -1 && lastPadY != -1) {
			moveX = event.getX() - lastPadX;
			moveY = event.getY() - lastPadY;
		}
		lastPadX = event.getX();
		lastPadY = event.getY();
		sendCommand(CommandFactory.buildMouseEvent(event.getDownTime(),
				event.getEventTime(), event.getAction(),
				moveX, moveY));
	}

	public String parseAddress(String info) {
		int index;
		for (index = 0; index < info.length(); index++) {
			if (info.charAt(index) == ':') {
				break;
			}
		}
		String IP = info.substring(index + 1, info.length());
		return IP;
	}

	/**
	 * Binds port 3200 with broadcast enabled; if binding fails, the exception is printed and no
	 * receiver starts.
	 */
	public void startReceiving() {

		try {
			DatagramSocket ds = new DatagramSocket(3200);
			ds.setBroadcast(true);
			receiveThread = new ReceiveThread(ds);
			receiveThread.start();
		} catch (SocketException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	class ReceiveThread extends Thread {

		/**
		 * Publishes the socket through the activity field so onPause and onDestroy can close it.
		 */
		public ReceiveThread(DatagramSocket dsocket) throws Exception {
			receiveSocket = dsocket;
		}

		@Override
		public void run() {
			
			try {
				byte[] buf = new byte[8192];
				while (receiving) {
					// The two-second pause before each receive limits how often announcements are
					// taken in.
					Thread.sleep(2000);
					DatagramPacket incoming = new DatagramPacket(buf,
							buf.length);
					// Blocks until a packet arrives; a datagram longer than the 8192-byte buffer
					// is cut to the buffer length. Closing the socket from onPause or onDestroy
					// makes this call throw, which ends the loop.
					receiveSocket.receive(incoming);
					String address = incoming.getAddress().toString();
					// When no host name is held, InetAddress.toString gives a slash followed by
					// the literal, so dropping the first character leaves the bare address, such
					// as 192.168.1.5.
					String senderIp = address.substring(1);
					String data = new String(incoming.getData(), 0,
							incoming.getLength());
					data += ":" + senderIp;

					boolean isRepeat = false;
					for (int i = 0; i < receivedList.size(); i++) {
						if (receivedList.get(i).equals(data)) {
							isRepeat = true;
							break;
						}
					}
					// Only unseen strings go to the UI thread, which records them in receivedList.
					if (!isRepeat) {
						Message msg = new Message();
						msg.obj = data;
						msg.what = MSG_RECEIVED;
						handler.sendMessage(msg);
					}
				}
			} catch (Exception e) {
			} finally {
				if (receiveSocket != null) {
					receiveSocket.close();
				}
				// Nulling the field lets onPause and onDestroy skip the close.
				receiveSocket = null;
			}
		}
	}
	
	/**
	 * If port 2500 is already bound, the SendThread constructor throws, the exception is dropped
	 * and sendThread keeps its previous value.
	 */
	public void startSending() {

		try {
			sendThread = new SendThread();
			sendThread.start();
		} catch (Exception e) {
		}
	}

	class SendThread extends Thread {
		private DatagramSocket socket;

		public SendThread() throws Exception {
			// The socket is bound to local port 2500, which is also the source port of every send;
			// the activity field gives onPause and onDestroy a handle to close it.
			sendSocket = new DatagramSocket(2500);
			socket = sendSocket;
		}

		@Override
		public void run() {
			byte[] buf;
			try {
				while (sending) {
					String dataSource;

					synchronized (this) {
						while (messageQueue.isEmpty()) {
							// wait releases this thread's monitor, the same lock sendCommand takes
							// before it offers and notifies; an interrupt here throws out of the
							// loop into the finally block.
							this.wait();
						}
						// Polling happens inside the monitor, so offers from the UI thread cannot
						// interleave with this read of the LinkedList.
						dataSource = messageQueue.poll();
					}
					try {
						// getBytes encodes with the platform default charset.
						buf = dataSource.getBytes();

						// The host name is resolved for each packet, so a serverIp changed by the
						// handler applies from the next command on.
						DatagramPacket outgoing = new DatagramPacket(buf,
								buf.length, InetAddress.getByName(serverIp),
								2500);
						socket.send(outgoing);
					} catch (IOException e) {
						// A failed send loses only this command; the loop goes on with the next.
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
			} finally {
				// Only this thread's own socket: after a resume, sendSocket is the new thread's.
				if (socket != null) {
					socket.close();
				}
			}

		}
	}
	
	/**
	 * Commands are dropped, not queued, while there is no send thread or no server address.
	 */
	public void sendCommand(String command) {
		if (null == sendThread) {
			return;
		}
		if (null != serverIp) {
			// The lock and the notify target are the same object SendThread waits on, so the offer
			// cannot overlap its poll and the wake-up reaches it.
			synchronized (sendThread) {
				messageQueue.offer(command);
				sendThread.notify();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_send:
			sendInputText();
			break;
		case R.id.btn_input:
			// The input button switches between the key panel and the two pads.
			if (panelLayout.getVisibility() == View.VISIBLE) {
				hidePanel();
			} else {
				showPanel();
			}
			break;
		}
	}

	public void sendInputText() {
		String str = inputText.getText().toString();
		// Empty text sends nothing and leaves the box as it is.
		if (!str.equals("")) {
			sendWithReward(str);
			inputText.setText("");
		}
	}

	/**
	 * The panel and the two pads take turns on screen; the guard makes a repeated call do nothing.
	 */
	public void showPanel() {
		if (panelLayout.getVisibility() != View.VISIBLE) {
			panelLayout.setVisibility(View.VISIBLE);
			leftPadButton.setVisibility(View.GONE);
			rightPadButton.setVisibility(View.GONE);
		}
	}

	public void hidePanel() {
		if (panelLayout.getVisibility() == View.VISIBLE) {
			panelLayout.setVisibility(View.GONE);
			leftPadButton.setVisibility(View.VISIBLE);
			rightPadButton.setVisibility(View.VISIBLE);
		}
	}

	// 以下为付费/积分
	public void sendWithReward(String str) {
		// When AppConfig.enabled is set or no server is known, the text goes to sendCommand with
		// no charge, and with no server sendCommand then drops it.
		if (null != serverIp && !AppConfig.enabled) {
			// Each UTF-16 char of the text costs one unit of wordCount.
			int textPacketSize = str.length();
			AppConfig.savedWordCount = AppConfig
					.getPoints(this);
			// Nothing is sent when both the stored points and the remaining character budget are
			// used up.
			if (0 >= AppConfig.savedWordCount
					&& 0 >= AppConfig.wordCount) {
				// 没有积分
				showRewardsDialog(getResources().getString(
						R.string.consume_reword_dialog_txt));
			} else {
				// The charge can drive AppConfig.wordCount negative; for example 10 left and a
				// 70-character text gives -60, after which two points are spent to reach 40.
				AppConfig.wordCount -= textPacketSize;
				sendCommand(CommandFactory.buildStringEvent(str));
				// The loop stops when points reach zero, so AppConfig.wordCount may stay at or below
				// zero and the next send shows the no-points dialog.
				while (0 >= AppConfig.wordCount
						&& 0 < AppConfig.savedWordCount) {
					AppConfig.savedWordCount--;
					AppConfig.spendPoints(this, 1);
					AppConfig.wordCount += 50;
				}
				// Example: one point left, wordCount 5 and a 20-character text; wordCount drops to
				// -15, the loop spends the point to reach 35, and this dialog reports 35.
				if (0 == AppConfig.savedWordCount) {
					String rewordTxt = getResources().getString(
							R.string.show_rewords_dialog_tese)
							+ AppConfig.wordCount
							+ getResources().getString(
									R.string.show_rewords_dialog_end);
					showRewardsDialog(rewordTxt);
				}
			}
		} else {
			sendCommand(CommandFactory.buildStringEvent(str));
		}
	}

	/**
	 * Held so that the listener for the view's buttons in showRewardsDialog can dismiss the dialog
	 * they belong to.
	 */
	private AlertDialog alertDialog;

	/**
	 * rewardsText is final so the help dialog can pass it back when it reopens this one; the two
	 * dialogs hand the user back and forth with the same text.
	 */
	public void showRewardsDialog(final String rewardsText) {

		// 定义Dialog布局
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.dialog_rewards,
				(ViewGroup) findViewById(R.id.dialog_rewards_root));
		// 免费积分按钮
		Button btnOffers = (Button) layout
				.findViewById(R.id.btn_offers);

		// 当前积分
		TextView txt_current_rewords = (TextView) layout
				.findViewById(R.id.txt_current_rewords);

		// 升级购买按钮
		Button btnUpdate = (Button) layout
				.findViewById(R.id.btn_update);
		txt_current_rewords.setText(rewardsText);

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		dialog.setTitle(R.string.show_rewords_dialog_title)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setView(layout)
				.setPositiveButton(R.string.show_rewords_dialog_btn_help,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								showRewardsHelpDialog(rewardsText);
							}
						})
				.setNegativeButton(R.string.show_rewords_dialog_btn_know,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
		alertDialog = dialog.create();
		alertDialog.show();

		// These buttons live in the custom view, not in the dialog's own button bar, so the dialog
		// does not close by itself and each branch dismisses it.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btn_offers: {

					YoumiOffersManager.showOffers(TouchActivity2.this, 0);
					alertDialog.dismiss();
				}
					break;
				case R.id.btn_update: {

					showUpdateDialog();
					alertDialog.dismiss();
				}
					break;

				default: {

				}
					break;
				}
			}
		};

		btnOffers.setOnClickListener(listener);
		btnUpdate.setOnClickListener(listener);

	}

	/**
	 * The only button reopens the rewards dialog with the same text, so leaving help returns the
	 * user there.
	 */
	public void showRewardsHelpDialog(final String rewardsText) {

		// 定义Dialog布局
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater
				.inflate(R.layout.dialog_rewards_help,
						(ViewGroup) findViewById(R.id.dialog_rewards_help_root));

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		dialog.setTitle(R.string.show_rewords_help_dialog_title)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setView(layout)
				.setNegativeButton(R.string.show_rewords_dialog_btn_know,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								showRewardsDialog(rewardsText);
							}
						});

		dialog.create();
		dialog.show();

	}

	// 升级APP
	public void showUpdateDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.show_updata_app_dialog_txt);
		builder.setTitle(R.string.show_updata_app_dialog_title);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		// Paying starts the AlipayHelper flow with this activity as its context, then closes the
		// dialog.
		builder.setNegativeButton(R.string.show_updata_app_dialog_btn_pay,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {

						AlipayHelper alipay = new AlipayHelper(
								TouchActivity2.this);
						alipay.pay();
						arg0.dismiss();
					}
				});

		builder.create().show();
	}

	/**
	 * On cancel, sends a back key with a null event to the activity; this activity's onKeyDown
	 * never reads the event and finishes on back.
	 */
	static class AlixOnCancelListener implements
			DialogInterface.OnCancelListener {
		Activity mcontext;

		AlixOnCancelListener(Activity context) {
			mcontext = context;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			mcontext.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		}
	}

	/**
	 * Back finishes the activity and reports the key as handled; any other key returns false and
	 * skips the base class handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ret = true;
			BaseHelper.log("zmwzx5t9au3gfza9pypka4e2obekq0", "onKeyDown back");
            this.finish();
		}

		return ret;
	}

}
