/*
 * Turns touches, button presses and typed text into command strings and sends each one as a UDP
 * datagram to a server on port 2500. The server address comes from the intent's "IP" extra.
 * Failing that, a receiver thread listens for broadcasts on port 3200 and posts each new packet to
 * uiHandler, which stores it and takes the text after its last ':' as serverIp. UI callbacks call
 * enqueue, which offers to the shared messageQueue and wakes SendThread; that thread drains the
 * queue one datagram at a time. Nothing is queued until both sendThread and serverIp exist, so
 * earlier events are dropped.
 */
package com.quatatec.pcontrollerClient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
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

public class TouchActivity extends Activity  implements android.view.View.OnClickListener {
	/**
	 * Message.what tag that UdpReceiveThread sets and uiHandler matches, telling the handler that
	 * msg.obj is a received packet string.
	 */
	private static final int MSG_RECEIVED = 0x64; // UDP获得的服务IP地址
	/**
	 * Destination of every datagram. It stays null until the intent extra or the first handled
	 * broadcast sets it, and enqueue drops all data while it is null. It is written on the UI
	 * thread and read by SendThread.
	 */
	private String serverIp = null;
	/**
	 * lastX and lastY both at -1 mean the left pad has no previous point, so handlePadMove then
	 * sends a zero move.
	 */
	private float lastX = -1;
	private float lastY = -1;
	/**
	 * Loop conditions for UdpReceiveThread and SendThread; onDestroy clears both.
	 */
	private boolean receiving = true;
	private boolean sending = true;
	private UdpReceiveThread receiveThread = null;
	private SendThread sendThread = null;
	private EditText messageInput;
	private LinearLayout panelLayout;
	private ImageButton leftPad;private ImageButton rightPad;
	private MenuItem mStopApp;
	private int screenWidth;
	private int screenHeight;
	private AlertDialog alertDialog;
	private static final String TAG = "TouchActivity";
	
	/**
	 * Set by the UdpReceiveThread constructor and set to null in that thread's finally block.
	 */
	private DatagramSocket receiveSocket = null;
	/**
	 * Bound to local port 2500 by startSender and used by SendThread for every send.
	 */
	private DatagramSocket sendSocket = null;
	//用于存储接收到的UDP地址 
	private ArrayList<String> receivedMessages = new ArrayList<String>();
	//消息发送队列
	private Queue<String> messageQueue = new LinkedList<String>();


	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		 setContentView(R.layout.cxmc3o882x8gduka83h8y4o2axzlc1);
		 	messageInput = (EditText) findViewById(R.id.ialvclq6ab3ozn67ivi24v3na59dxj);
			messageInput.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					showPanel();
					// A tap on the field also sends a string event built from empty text; like any
					// enqueue, it is dropped until serverIp is known.
					enqueue(CommandFactory.buildStringEvent(""));
				}
			});
			
			leftPad = (ImageButton) findViewById(R.id.uxsaq8dsfrm4v48kgfrqyosvqlvkbh);
			rightPad = (ImageButton) findViewById(R.id.srdwo4c62w0heo7ngca5qqwwasl2fg);
			
			panelLayout = (LinearLayout) findViewById(R.id.qor7voriteceuznx5r0unboygn4lzc);
			
			leftPad.setOnTouchListener(leftPadTouchListener);
			rightPad.setOnTouchListener(rightPadTouchListener);
			
			bindButtons();  
			// An IP passed in by the launching activity skips discovery; the broadcast listener
			// starts only when the extra is absent.
			serverIp = getIntent().getStringExtra("IP"); 
			if (serverIp == null) {
				startReceiver();
			}
			
			Display display = getWindowManager().getDefaultDisplay(); 
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
			//获取手机宽高
			startSender();

			
	 }

	 @Override
	 protected void onDestroy() {
			super.onDestroy();
			// Clearing the flags stops both loops after their current pass. Closing the sockets
			// breaks any blocked receive() or send(), which then end their threads through the
			// exception path.
			// Interrupting the sender ends its wait().
			receiving = false;
			sending = false;
			if(sendThread != null){
				sendThread.interrupt();
			}
			if(receiveSocket != null){
				receiveSocket.close();
			}
			if(sendSocket != null){
				sendSocket.close();
			}
		}  
	 
	 public void bindButtons(){
			Button btnMouseLeft = (Button) findViewById(R.id.tuewil567ff4mcxd1u87uu80lj5vq9);
			btnMouseLeft.setOnClickListener(this);
			ImageButton btnPanelToggle = (ImageButton) findViewById(R.id.botppchk2p6n61h5bryw3cy9x3x6bd);
			btnPanelToggle.setOnClickListener(this);
			
			ImageButton btnKeyBack = (ImageButton) findViewById(R.id.uv79arutuoqvpudztkf3cxwb8m1syw);
			btnKeyBack.setOnTouchListener(keyTouchListener);
	        ImageButton btnKeyHome = (ImageButton) findViewById(R.id.lz1sjyjek8eg7y60cu9ls2pyzu77zd);
	        btnKeyHome.setOnTouchListener(keyTouchListener);
	        ImageButton btnKeyMenu = (ImageButton) findViewById(R.id.k7hv4hm26v9dffibds4g1l82sz8p01);
	        btnKeyMenu.setOnTouchListener(keyTouchListener);
	        Button btnKeyDel = (Button) findViewById(R.id.c9mligdq8nvgn7jp9u567yxty0bzdj);
	        btnKeyDel.setOnTouchListener(keyTouchListener);
	        Button btnKeyDown = (Button) findViewById(R.id.rae0wi9teluvc0j2ww3liq3bjccyrw);
	        btnKeyDown.setOnTouchListener(keyTouchListener);
	        Button btnKeyLeft = (Button) findViewById(R.id.fcl1u2mlf0wr34oxzrpgjkcnrf0tzv);
	        btnKeyLeft.setOnTouchListener(keyTouchListener);
	        Button btnKeyNext = (Button) findViewById(R.id.hbebz69sj3fthtfkfxi0wybibknyr4);
	        btnKeyNext.setOnTouchListener(keyTouchListener);
	        Button btnKeyCenter = (Button) findViewById(R.id.es87hqwb2neuva0n3dhuqbut2gvmve);
	        btnKeyCenter.setOnTouchListener(keyTouchListener);
	        Button btnKeyPlayPause = (Button) findViewById(R.id.m0iz3b6qwb82b7po4rtjofa5d4g45t);
	        btnKeyPlayPause.setOnTouchListener(keyTouchListener);
	        Button btnKeyPrev = (Button) findViewById(R.id.ddrotmgr37g9ipmnhh99dtcilr3a7f);
	        btnKeyPrev.setOnTouchListener(keyTouchListener);
	        Button btnKeyRight = (Button) findViewById(R.id.dutjugnwpatmo6cownm13n4lknqyy1);
	        btnKeyRight.setOnTouchListener(keyTouchListener);
	        Button btnKeyUp = (Button) findViewById(R.id.kx6qizoyx821qqt4u3myd1xoo0skoc);
	        btnKeyUp.setOnTouchListener(keyTouchListener);
	        Button btnKeyVolumeDown = (Button) findViewById(R.id.vukmfrvo7d4p5cs03aqskhxuckfr81);
	        btnKeyVolumeDown.setOnTouchListener(keyTouchListener);
	        Button btnKeyEnter = (Button) findViewById(R.id.brb9u5gqceu7677bv55rzfsjayny9k);
	        btnKeyEnter.setOnTouchListener(keyTouchListener);
	        Button btnKeyVolumeUp = (Button) findViewById(R.id.u4y71ig0pm4k5nv7hv7r5tuoy75a3v);
	        btnKeyVolumeUp.setOnTouchListener(keyTouchListener);
	        Button btnSleep = (Button) findViewById(R.id.ly4i7qnsxw6ukus5smrn1la7xp31p5);
	        btnSleep.setOnClickListener(sleepClickListener);
	        btnSleep.setOnLongClickListener(shutdownLongClickListener);
	 }

	  /**
	   * Passes x and y through unchanged, so the caller decides whether they are offsets; the
	   * right pad passes offsets from its press point.
	   */
	  public void sendMouseEvent(MotionEvent event, float x, float y){
		  enqueue(CommandFactory.buildMouseEvent(event.getDownTime(), event.getEventTime(), event.getAction(), x, y));
	  }
	  /**
	   * Sends the change since the previous MOVE on the left pad. Example: after DOWN resets lastX
	   * and lastY, a MOVE at (100,200) sends (0,0); a next MOVE at (112,195) sends (12,-5).
	   */
	  public void handlePadMove(MotionEvent event){
			float xd = 0;
			float yd = 0;
			
			if(lastX != -1 && lastY != -1){
				xd = event.getX() - lastX;
				yd = event.getY() - lastY;
			}
			
			lastX = event.getX();
			lastY = event.getY();
			enqueue(CommandFactory.buildMouseEvent(event.getDownTime(), event.getEventTime(), event.getAction(), xd, yd));
	  }
		public  String parseIp(String data){
			// 分析数据包，获取IP地址
			int i = data.length() - 1;
			String serverIp;
			while ((i >= 0) && data.charAt(i) != ':') {
				i--;
			}
			serverIp = data.substring(i + 1, data.length());
			return serverIp;
		}

		// 开启UDP数据包监听
		public void startReceiver() {
			// If binding port 3200 fails, the exception is only printed and no thread starts, so
			// serverIp stays null and enqueue drops everything.
			try {
				// DatagramSocket监听3200端口
				DatagramSocket ds = new DatagramSocket(3200);
				// 接收广播数据包
				ds.setBroadcast(true);

				receiveThread = new UdpReceiveThread(ds);
				receiveThread.start();
			} catch (SocketException e1) {
				e1.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		// 开启UDP数据包发送
		public void startSender() {
			try {
				// The null check reuses an existing socket instead of binding port 2500 again. On
				// the first call from onCreate, a bind failure skips thread creation, so
				// sendThread stays null and enqueue returns at once.
				if (sendSocket == null) {
					sendSocket = new DatagramSocket(2500);
				}

				sendThread = new SendThread();
				sendThread.start();
			} catch (Exception e) {

			}
	}
		/**
		 * Offering and notifying while holding sendThread's monitor means a message offered
		 * between the sender's isEmpty check and its wait() cannot be missed, because the sender
		 * holds that monitor until wait() releases it.
		 */
		public void enqueue(String data){
			if(sendThread == null){
				return;
			}
			if(serverIp != null){
				synchronized(sendThread){
					messageQueue.offer(data);	
					sendThread.notify();
				}
			}
		}

	@Override
	public void onClick(View v) {
		// Handles the two views that bindButtons registers with this activity: one sends the typed
		// text, the other toggles the panel.
		switch(v.getId()){
			case R.id.tuewil567ff4mcxd1u87uu80lj5vq9:
				sendInput();
				break;
			case R.id.botppchk2p6n61h5bryw3cy9x3x6bd:
				if(panelLayout.getVisibility() == View.VISIBLE){
					hidePanel();
				}else{
					showPanel();
				}
				break;
		}
	}
	
	/**
	 * Empty input sends nothing and leaves the field alone. Otherwise the field is cleared after
	 * sendText, even when sendText only showed a dialog instead of sending.
	 */
	public void sendInput(){
		String str = messageInput.getText().toString();
		if(!str.equals("")){
			sendText(str);
			messageInput.setText("");
		}
	}
	/**
	 * showPanel and hidePanel swap visibility between the panel and both pads; each does nothing
	 * when the panel is already in the requested state.
	 */
	public void showPanel(){
		if(panelLayout.getVisibility() != View.VISIBLE){
			panelLayout.setVisibility(LinearLayout.VISIBLE);
			leftPad.setVisibility(ImageButton.GONE);
			rightPad.setVisibility(ImageButton.GONE);
		}
	}
	public void hidePanel(){
		if(panelLayout.getVisibility() == View.VISIBLE){
			panelLayout.setVisibility(LinearLayout.GONE);
			leftPad.setVisibility(ImageButton.VISIBLE);
			rightPad.setVisibility(ImageButton.VISIBLE);
		}
	}
	/**
	 * Text is sent without charge when serverIp is null or AppConfig.enabled is true. Otherwise
	 * wordCount is the remaining allowance and savedWordCount is the stored points, re-read
	 * through AppConfig.getPoints on each call. When both are at or below zero, only the dialog
	 * appears and nothing is sent.
	 */
	public void sendText(String str){
		if(serverIp == null || AppConfig.enabled){
			enqueue(CommandFactory.buildStringEvent(str));
		}else{
			int textLength = str.length();
			AppConfig.savedWordCount = AppConfig.getPoints(this);
			if(AppConfig.savedWordCount <= 0 && AppConfig.wordCount <= 0){
				showRewardDialog(getResources().getString(R.string.consume_reword_dialog_txt));
			}else{
				AppConfig.wordCount -= textLength;
				enqueue(CommandFactory.buildStringEvent(str));
				// Spends one point at a time, adding 50 to wordCount each time, until wordCount is
				// positive or the points run out. Example: with wordCount 10, 3 points and 70
				// characters, wordCount goes to -60, then -10, then 40, leaving 1 point.
				while(AppConfig.wordCount <= 0 && AppConfig.savedWordCount > 0){
						AppConfig.savedWordCount--;
						AppConfig.spendPoints(this, 1);
						AppConfig.wordCount += 50;
				}
				// When the points reach exactly zero, the dialog reports the remaining wordCount;
				// the text has already been sent by then.
				if(AppConfig.savedWordCount == 0){
					showRewardDialog(getResources().getString(R.string.show_rewords_dialog_tese) + AppConfig.wordCount + getResources().getString(R.string.show_rewords_dialog_end));
				}
			}

		}

	}
	/**
	 * The help button opens the help dialog with the same message, and that dialog's button
	 * reopens this one, so the two can alternate. The buttons inside the inflated layout act
	 * through the listener set after show().
	 */
	public void showRewardDialog(final String message){
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.dp2z0tbt8reo1ffxn528ws10h5k5ln,  (ViewGroup)findViewById(R.id.gdjc8c2mu438dxr6f4m5x7swalkbms));
		Button btnGetReward = (Button) layout.findViewById(R.id.lvy5dokz04hejqktgfnracwtglbai4);
		TextView txtCurrentRewords = (TextView) layout.findViewById(R.id.aq4k10txtwp9j79q1k21hwrrkto0un);
		Button btnUpdate = (Button) layout.findViewById(R.id.g28sgrsmj3cxan17o6wqz9kjmdc1jh);
		txtCurrentRewords.setText(message);
		AlertDialog.Builder dialog=new AlertDialog.Builder(this);  
		dialog.setTitle(R.string.show_rewords_dialog_title)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setView(layout)
		.setPositiveButton(R.string.show_rewords_dialog_btn_help,
		new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			showRewardHelpDialog(message); 
		}
		})
		.setNegativeButton(R.string.show_rewords_dialog_btn_know,
		new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) { 
		}
		});  
		// Kept in a field because the layout-button listener below runs after this method returns
		// and must dismiss this dialog; each call overwrites the field.
		alertDialog = dialog.create();
		alertDialog.show();
		
		// Both IDs in the switch are the buttons fetched from layout above. Each opens its next
		// screen and then dismisses the reward dialog.
		View.OnClickListener listener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				switch(v.getId()){
					case R.id.lvy5dokz04hejqktgfnracwtglbai4:
						// 显示广告墙
						YoumiOffersManager.showOffers(TouchActivity.this, 0);
						alertDialog.dismiss();
						break;
					case R.id.g28sgrsmj3cxan17o6wqz9kjmdc1jh:
						showUpdateDialog();
						alertDialog.dismiss();
						break;
				} 
			}
		};
		btnGetReward.setOnClickListener(listener);
		btnUpdate.setOnClickListener(listener);
	}
	public void showRewardHelpDialog(final String message){
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.l0vktdgq1nnfv4nl976ibdlw79pl4l,  (ViewGroup)findViewById(R.id.bu5nu8ghz54zvolqpcc09a01aa4s88));
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.show_rewords_help_dialog_title)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setView(layout)
		.setNegativeButton(R.string.show_rewords_dialog_btn_know,
		new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			showRewardDialog(message);
		}
		});
		dialog.create();
		dialog.show();
	}
	/**
	 * Single-button dialog whose button starts a payment through the helper class and then
	 * dismisses the dialog.
	 */
	public void showUpdateDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.show_updata_app_dialog_txt);
		builder.setTitle(R.string.show_updata_app_dialog_title);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setNegativeButton(R.string.show_updata_app_dialog_btn_pay, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface arg0, int arg1)
			{
				AlipayHelper alipay = new AlipayHelper(TouchActivity.this);
				alipay.pay();
				arg0.dismiss();
			}
			
		});
		builder.create().show();
	}
	/**
	 * Only the back key is handled: it finishes the activity, whose onDestroy then stops the
	 * threads. All other keys return false without calling the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) { //如果是返回键,退出程序
				BaseHelper.log("w5zlbgxznoiu7gxmp5rd8bqi3nedbt","onKeyDown back");
				finish();
				result = true;
		}
		return result;
	}
	
    /*
     * 单击发送休眠/唤醒命令
     */
	public android.view.View.OnClickListener sleepClickListener =
   		new android.view.View.OnClickListener(){
    		public void onClick(View v) {
    			// Sends a named special-key command rather than a key code.
    			enqueue(CommandFactory.buildSpecialKeyEvent("sleepOrWake"));
    		}
    };
    /*
     * 长按发送关机命令
     */
	public android.view.View.OnLongClickListener shutdownLongClickListener = 
			new android.view.View.OnLongClickListener(){
    		public boolean onLongClick(View v) {
    			// Returning true consumes the long press, so the button does not also fire its
    			// click and send the sleep command afterwards.
    			enqueue(CommandFactory.buildSpecialKeyEvent("shutDown"));		
    			return true;
    		}
    };
    /**
     * Forwards only DOWN and UP, each with the touch's own down and event times, so the server
     * gets a press and a release per touch; MOVE and CANCEL are ignored. Returning false lets the
     * view's own touch handling run too.
     */
    public android.view.View.OnTouchListener keyTouchListener = new android.view.View.OnTouchListener(){
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if(event.getAction() == MotionEvent.ACTION_DOWN ||  event.getAction() == MotionEvent.ACTION_UP){
				switch(v.getId()){
					// The constants here are bound by view ID; bindButtons names each button
					// after the key it sends.
					case R.id.lz1sjyjek8eg7y60cu9ls2pyzu77zd:
						enqueue(CommandFactory.buildKeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(), KeyEvent.KEYCODE_HOME));
						break;
					case R.id.k7hv4hm26v9dffibds4g1l82sz8p01:
						enqueue(CommandFactory.buildKeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(), KeyEvent.KEYCODE_MENU)); 
						break;
					case R.id.uv79arutuoqvpudztkf3cxwb8m1syw:
						enqueue(CommandFactory.buildKeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(), KeyEvent.KEYCODE_BACK));
						break;
					case R.id.c9mligdq8nvgn7jp9u567yxty0bzdj:
						enqueue(CommandFactory.buildKeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(), KeyEvent.KEYCODE_DEL));
						break;
					case R.id.kx6qizoyx821qqt4u3myd1xoo0skoc:
						enqueue(CommandFactory.buildKeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(), KeyEvent.KEYCODE_DPAD_UP));
						break;
					case R.id.es87hqwb2neuva0n3dhuqbut2gvmve:
						enqueue(CommandFactory.buildKeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(), KeyEvent.KEYCODE_DPAD_CENTER));
						break;
					case R.id.fcl1u2mlf0wr34oxzrpgjkcnrf0tzv:
						enqueue(CommandFactory.buildKeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(), KeyEvent.KEYCODE_DPAD_LEFT));
						break;
					case R.id.rae0wi9teluvc0j2ww3liq3bjccyrw:
						enqueue(CommandFactory.buildKeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(), KeyEvent.KEYCODE_DPAD_DOWN));
						break;
					case R.id.dutjugnwpatmo6cownm13n4lknqyy1:
						enqueue(CommandFactory.buildKeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(), KeyEvent.KEYCODE_DPAD_RIGHT));
						break;
					case R.id.ddrotmgr37g9ipmnhh99dtcilr3a7f:
						enqueue(CommandFactory.buildKeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(), KeyEvent.KEYCODE_MEDIA_PREVIOUS));
						break;
					case R.id.m0iz3b6qwb82b7po4rtjofa5d4g45t:
						enqueue(CommandFactory.buildKeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(), KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
						break;
					case R.id.hbebz69sj3fthtfkfxi0wybibknyr4:
						enqueue(CommandFactory.buildKeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(), KeyEvent.KEYCODE_MEDIA_NEXT));
						break;
					case R.id.vukmfrvo7d4p5cs03aqskhxuckfr81:
						enqueue(CommandFactory.buildKeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(), KeyEvent.KEYCODE_VOLUME_DOWN));
						break;
					case R.id.u4y71ig0pm4k5nv7hv7r5tuoy75a3v:
						enqueue(CommandFactory.buildKeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(), KeyEvent.KEYCODE_VOLUME_UP));
						break;
					case R.id.brb9u5gqceu7677bv55rzfsjayny9k:
						enqueue(CommandFactory.buildKeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(), KeyEvent.KEYCODE_ENTER));
						break;	
					case R.id.ly4i7qnsxw6ukus5smrn1la7xp31p5:
						enqueue(CommandFactory.buildKeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(), KeyEvent.KEYCODE_POWER));
						break;
				}
			}
			return false;
		}

    };
	/*
	 * 左侧触摸板:按下/抬起时重置位置并切换背景,移动时发送相对位移
	 */
	android.view.View.OnTouchListener leftPadTouchListener = new android.view.View.OnTouchListener(){
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			switch(action){
				case MotionEvent.ACTION_DOWN:
					// Resetting on DOWN makes the first MOVE of a new stroke send zero rather than
					// a jump from where the previous stroke ended.
					lastX = -1;
					lastY = -1;
					leftPad.setBackgroundResource(R.drawable.mouse_move_pad_background_fc);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					lastX = -1;
					lastY = -1;
					leftPad.setBackgroundResource(R.drawable.mouse_move_pad_background);
					break;
				case MotionEvent.ACTION_MOVE:
					handlePadMove(event);
					break;
			}
			// Returning false lets the ImageButton's own onTouchEvent run as well.
			return false;
		}
	};
	/*
	 * 右侧触摸板:发送相对于按下点的位移
	 */
	android.view.View.OnTouchListener rightPadTouchListener = new android.view.View.OnTouchListener(){
		// The press point (x, y) and the latest point live in the listener object and persist
		// between touches.
		float currentx;
		float currenty;
		float x;
		float y;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			switch(action){
				case MotionEvent.ACTION_DOWN:
					x = event.getX();
					y = event.getY();
					// DOWN sends a zero offset. Each MOVE and the UP then send the total offset
					// from the press point, not the step since the last event. Example: a press at
					// (50,80), then moves to (60,70) and (65,70), send (10,-10) and then (15,-10).
					sendMouseEvent(event, 0, 0);
					rightPad.setBackgroundResource(R.drawable.mouse_move_pad_background_fc);
					break;
				case MotionEvent.ACTION_UP:
					currentx = event.getX();
					currenty = event.getY();
					sendMouseEvent(event, currentx - x, currenty - y);
					rightPad.setBackgroundResource(R.drawable.mouse_move_pad_background);
					break;
				case MotionEvent.ACTION_MOVE:
					currentx = event.getX();
					currenty = event.getY();
					sendMouseEvent(event, currentx - x, currenty - y);
					break;
			}
			return false;
		}
	};
	/*
	 * 基于UDP消息的接收线程
	 */
	class UdpReceiveThread extends Thread {
		
		/**
		 * Only publishes the socket in the outer receiveSocket field, where onDestroy can close
		 * it.
		 */
		public UdpReceiveThread(DatagramSocket ds) throws Exception {
			receiveSocket = ds;
		}

		public void run() {
			// One 8192-byte buffer is reused for every packet; a longer datagram is cut to this
			// length.
			byte[] message = new byte[8192];
			try {
				while (receiving) {
					// Each pass sleeps two seconds before the blocking receive, so packets are
					// read one per pass, at least two seconds apart.
					Thread.sleep(2000);
					// 建立UDP接受包
					DatagramPacket dgp = new DatagramPacket(message,message.length);
					// 接受UDP包
					receiveSocket.receive(dgp);

					String address = dgp.getAddress().toString();
					// For an address taken from a received packet, InetAddress.toString() has the
					// form "/a.b.c.d", so substring(1) drops the leading '/'.
					String ip = address.substring(1);
					// 解析接收到包的字节
					String data = new String(dgp.getData(), 0, dgp.getLength());
					// The sender's address is appended after the last ':' so that parseIp can
					// split on that last ':', even when the payload has a ':' of its own.
					data = data + ":" + ip;
					// The scan holds receivedMessages' lock because uiHandler adds to the same
					// list on the UI thread. A packet whose text and sender match a stored entry
					// is not posted again.
					boolean isRepeat = false;
					synchronized (receivedMessages) {
						for (int i = 0; i < receivedMessages.size(); i++) {
							if (receivedMessages.get(i).equals(data)) {
								isRepeat = true;
							}
						}
					}
					if (!isRepeat) {
						Message msg = new Message();
						msg.obj = data;
						msg.what = MSG_RECEIVED;
						uiHandler.sendMessage(msg);
					}
				}
			} catch (Exception e) {

			} finally {
				// Reached after any exception, including the SocketException that onDestroy's
				// close() raises in receive(); the catch above swallows it silently.
				if(receiveSocket != null){
					receiveSocket.close();
				}
				receiveSocket = null;
			}

		}
	}
	/*
	 * 基于UDP消息的发送线程
	 */
	class SendThread extends Thread {
		public SendThread() throws Exception {

		}

		/**
		 * Each pass takes one string under the lock, then sends it outside the lock, so enqueue
		 * never waits on network I/O. The destination is looked up from serverIp on each send, to
		 * port 2500.
		 */
		public void run() {
			try {
				while (sending) {
					// The lock and wait are on this thread object, the same monitor enqueue()
					// synchronizes on before notify(). The poll() runs under that lock too, so it
					// never touches the queue while enqueue() offers to it.
					String dataSource;
					synchronized (this) {
						while(messageQueue.isEmpty()){
							// The loop re-checks the queue after every wake-up. onDestroy's
							// interrupt raises InterruptedException here, and the outer catch ends
							// the thread.
							this.wait();
						}
						dataSource = messageQueue.poll();
					}
					try {
						byte[] data = dataSource.getBytes();

						DatagramPacket dgp = new DatagramPacket(data, data.length,
								InetAddress.getByName(serverIp), 2500);
						sendSocket.send(dgp);
					} catch (IOException e) {
						// A failed send loses only this message; the loop goes on with the next.
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
			} finally {
				// Also runs when the outer catch ends the loop.
				if (sendSocket != null) {
					sendSocket.close();
				}
			}
		}
	}
	
	
	/*
	 * UI主线程处理
	 */
	Handler uiHandler = new Handler() {
		// The handler is created in a field initializer while the activity is constructed, so this
		// runs on the UI thread. Each new packet is recorded for the duplicate check and shown as
		// the title. serverIp is then set to the text after the packet's last ':', the sender
		// address appended by the receive thread, so a later distinct packet replaces the server.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_RECEIVED:
				System.out.println("执行Handler");
				String data = (String) msg.obj;
				synchronized (receivedMessages) {
					receivedMessages.add(data);
				}
				TouchActivity.this.setTitle(data);
				serverIp = parseIp(data);

				break;
			}
		}
	};

	// 对话框取消时按返回键处理
	static class AlixOnCancelListener implements DialogInterface.OnCancelListener {
		Activity mcontext;
		   
		AlixOnCancelListener(Activity context) {
		     mcontext = context;    
		}
		   
		/**
		 * Treats cancelling a dialog as a back press with a null event; for a TouchActivity, that
		 * finishes the activity.
		 */
		public void onCancel(DialogInterface dialog) {
		     mcontext.onKeyDown(KeyEvent.KEYCODE_BACK, null); 
		}
	}
}
