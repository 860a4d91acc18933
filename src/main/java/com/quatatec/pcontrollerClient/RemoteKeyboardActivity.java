/*
 * Turns button touches into text commands and sends them over UDP to a server address. The address
 * comes from the starting intent under "IP" or is learned from broadcast packets. Touch handlers
 * build a command with CommandFactory and pass it to sendData, which queues it and wakes the send
 * thread. That thread sends each queued string to port 2500 of serverIp. Without a given address,
 * a receive thread listens on port 3200 and posts each new sender to the UI-thread handler, which
 * sets serverIp; onDestroy stops both threads.
 */
package com.quatatec.pcontrollerClient;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

public class RemoteKeyboardActivity extends Activity {

	private Button btnUp, btnDown, btnLeft, btnRight, btnOk, btnBack, btnSend;
	private EditText inputText;
	
	private static final int MSG_SERVER_IP = 100;
	/**
	 * Null until set from the intent or by the handler; sendData drops every command while it is
	 * null.
	 */
	private String serverIp = null;
	
	/**
	 * Loop flags for the two threads, cleared only in onDestroy.
	 */
	private boolean receiving = true;
	private boolean sending = true;
	private ReceiveAddressThread receiveThread = null;
	private SendThread sendThread = null;

	private DatagramSocket receiveSocket = null;
	private DatagramSocket sendSocket = null;

	/**
	 * Every "name:ip" string the handler has accepted; the receive thread reads it to skip
	 * repeats, and both threads lock on the list itself.
	 */
	private ArrayList<String> foundUsers = new ArrayList<String>();
	/**
	 * Commands waiting to be sent; guarded by the sendThread monitor rather than by the queue.
	 */
	private Queue<String> messageQueue = new LinkedList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.keyboard);
		serverIp = getIntent().getStringExtra("IP");
		// With no address passed in, discovery starts so the handler can fill serverIp later.
		if (serverIp == null)
			startReceiveThread();
		
		//启动发送数据线程
		startSendThread();

		btnUp = (Button) this.findViewById(R.id.btn_up);
		btnDown = (Button) this.findViewById(R.id.btn_down);
		btnLeft = (Button) this.findViewById(R.id.btn_left);
		btnRight = (Button) this.findViewById(R.id.btn_right);
		btnOk = (Button) this.findViewById(R.id.btn_ok);
		btnBack = (Button) this.findViewById(R.id.btn_back);
		btnSend = (Button) this.findViewById(R.id.btn_send);
		inputText = (EditText) this.findViewById(R.id.edit_input);
		
		btnUp.setOnTouchListener(touchListener);
		btnDown.setOnTouchListener(touchListener);
		btnLeft.setOnTouchListener(touchListener);
		btnRight.setOnTouchListener(touchListener);
		btnOk.setOnTouchListener(touchListener);
		btnBack.setOnTouchListener(touchListener);
		btnSend.setOnTouchListener(touchListener);
	}
	
	// 处理消息队列
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// The handler is created during field setup on the main thread, so it uses the main
			// looper and this runs on the UI thread, where setTitle belongs.
			switch (msg.what) {
			case MSG_SERVER_IP: {
				System.out.println("执行Handler");
				String user = (String) msg.obj;
				synchronized (foundUsers) {
					foundUsers.add(user);
				}
				setTitle(user);
				serverIp = extractAddress(user);
				Log.e("服务器的IP地址", serverIp);
				break;
			}
			default:
				break;
			}
		}
	};
	
	public View.OnTouchListener touchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			String msg;
			
			// Only press and release become commands; moves and cancels are ignored, and returning
			// false leaves the button's own touch handling in place.
			if(event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_UP)
				return false;
			
			switch (v.getId()) {
			case R.id.btn_up:{
				// Press and release each send one key event with the same down time, so one tap
				// sends two commands.
				msg = CommandFactory.buildKeyEvent(
						event.getDownTime(), event.getEventTime(), event.getAction(), KeyEvent.KEYCODE_DPAD_UP);
				sendData(msg);
				break;
			}
			case R.id.btn_down:{
				msg = CommandFactory.buildKeyEvent(
						event.getDownTime(), event.getEventTime(), event.getAction(), KeyEvent.KEYCODE_DPAD_DOWN);
				sendData(msg);
				break;
			}
			case R.id.btn_left:{
				msg = CommandFactory.buildKeyEvent(
						event.getDownTime(), event.getEventTime(), event.getAction(), KeyEvent.KEYCODE_DPAD_LEFT);
				sendData(msg);
				break;
			}
			case R.id.btn_right:{
				msg = CommandFactory.buildKeyEvent(
						event.getDownTime(), event.getEventTime(), event.getAction(), KeyEvent.KEYCODE_DPAD_RIGHT);
				sendData(msg);
				break;
			}
			case R.id.btn_ok:{
				msg = CommandFactory.buildKeyEvent(
						event.getDownTime(), event.getEventTime(), event.getAction(), KeyEvent.KEYCODE_DPAD_CENTER);
				sendData(msg);
				break;
			}
			case R.id.btn_back:{
				msg = CommandFactory.buildKeyEvent(
						event.getDownTime(), event.getEventTime(), event.getAction(), KeyEvent.KEYCODE_BACK);
				sendData(msg);
				break;
			}
			case R.id.btn_send:{
				// Text goes once per tap, on the press only; the field is cleared before the
				// command is sent.
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					Log.e("keyboard", "button_send_string");
					String text = inputText.getText().toString();
					Log.e("keyboard", "text_input="+text);
					inputText.setText("");
					msg = CommandFactory.buildStringEvent(text);
					sendData(msg);
				}
				break;
			}
			default:
				break;
			}
			
			return false;
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the flags stops the loops. Closing the sockets makes a blocked receive or send
		// throw, so the threads leave through their finally blocks.
		// Interrupting the send thread ends its wait.
		receiving = false;
		sending = false;
		if (sendThread != null)
			sendThread.interrupt();
		if (receiveSocket != null)
			receiveSocket.close();
		if (sendSocket != null)
			sendSocket.close();
	}
	
	// 返回 "名称:IP" 中冒号之后的部分
	public String extractAddress(String user) {
		int i = user.length() - 1;
		for (; i >= 0; i--) {
			if (user.charAt(i) == ':')
				break;
		}

		String address = user.substring(i + 1, user.length());
		return address;
	}
	
	public void startReceiveThread() {
		try {
			// The thread's constructor stores this socket in the receiveSocket field, which
			// onDestroy closes; if port 3200 cannot be bound, no discovery runs.
			DatagramSocket receiveSocket = new DatagramSocket(3200);
			receiveSocket.setBroadcast(true);
			receiveThread = new ReceiveAddressThread(receiveSocket);
			receiveThread.start();
		} catch (SocketException e) {
			System.out.println("接收IP的Socket错了");
			e.printStackTrace();
		} catch (Exception e) {
			System.out.println("接收IP的Socket错了");
			e.printStackTrace();
		}
	}
	
	public void startSendThread(){
		try {
			// The constructor binds local port 2500; if that throws, sendThread stays null.
			sendThread = new SendThread();
			sendThread.start();
			Log.e("keyboardActivity", "start sendData");
		} catch (Exception e) {
			Log.e("startSendDataThread", "error");
		}
	}
	
	public void sendData(String data){
		// Dropped too while startSendThread could not bind the port.
		if (sendThread == null)
			return;
		if(serverIp != null){
			// Offering and notifying under the monitor the send thread waits on means a command
			// queued between its empty check and its wait is not missed.
			synchronized (sendThread) {
				messageQueue.offer(data);
				sendThread.notify();
			}
		}
	}

	class SendThread extends Thread {
		public SendThread() throws Exception {
			sendSocket = new DatagramSocket(2500);
		}

		@Override
		public void run() {
			try {
				while (sending) {
					String message;
					synchronized (this) {
						// The empty check is repeated after each wakeup; sending is not read while
						// waiting, so only the interrupt from onDestroy ends a wait, through the
						// outer catch.
						while (messageQueue.isEmpty()) {
							this.wait();
						}
						// The lock is released before the network send, so sendData never waits on
						// I/O.
						message = messageQueue.poll();
					}
					try {
						byte[] sendBuf = message.getBytes();
						DatagramPacket sendPacket = new DatagramPacket(sendBuf, sendBuf.length,
								InetAddress.getByName(serverIp), 2500);
						sendSocket.send(sendPacket);
						System.out.println("发送数据到服务器");
					} catch (IOException e) {
						// A failed send loses only this message; the loop goes on with the next.
						System.out.println("发送数据到服务器的socket出错");
					}
				}
			} catch (Exception e) {
				System.out.println("发送数据到服务器的socket出错");
			} finally {
				if (sendSocket != null)
					sendSocket.close();
			}
		}
	}

	class ReceiveAddressThread extends Thread {
		public ReceiveAddressThread(DatagramSocket socket) throws Exception {
			receiveSocket = socket;
		}

		@Override
		public void run() {

			byte buf[] = new byte[8192];

			try {
				while (receiving) {
					// Each pass pauses 2 seconds before blocking in receive.
					Thread.sleep(2000);
					DatagramPacket receivePacket = new DatagramPacket(buf, buf.length);
					receiveSocket.receive(receivePacket);

					String ip = receivePacket.getAddress().toString();
					ip = ip.substring(1);
					String user = new String(receivePacket.getData(), 0, receivePacket.getLength());
					user += ":" + ip;

					boolean isRepeat = false;
					synchronized (foundUsers) {
						// Only strings the handler has already added count as repeats.
						for (int i = 0; i < foundUsers.size(); i++) {
							if (foundUsers.get(i).equals(user)) {
								isRepeat = true;
								break;
							}
						}
					}
					if (isRepeat)
						continue;
					System.out.println("搜索到的用户：" + user);
					Message msg = new Message();
					msg.obj = user;
					msg.what = MSG_SERVER_IP;
					// Handing the string to the handler moves the list update and title change
					// onto the UI thread.
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				System.out.println("接收IP地址的socket出错");
			} finally {
				System.out.println("关闭接收IP地址的socket");
				if (receiveSocket != null) {
					receiveSocket.close();
				}
				// Set to null after closing, so onDestroy skips it if it runs later.
				receiveSocket = null;
			}

		}

	}

}
