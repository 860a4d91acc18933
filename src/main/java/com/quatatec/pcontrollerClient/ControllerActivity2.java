/*
 * Turns the six on-screen direction buttons and finger gestures into text commands built by
 * CommandFactory and sends them over UDP to a server found by listening for broadcasts. IpReceiver
 * listens on port 3200 and posts each new payload-plus-sender entry to messageHandler, which
 * records it on the main thread and sets serverIp. The touch and button code calls sendCommand,
 * which queues the command and wakes DataSender, and DataSender sends it to serverIp on port 2500.
 * Commands are dropped until a server has been found, and onDestroy clears the loop flags and
 * closes both sockets.
 */
package com.quatatec.pcontrollerClient;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

public class ControllerActivity2 extends Activity{
	
	/**
	 * Message code IpReceiver uses to tell messageHandler that a new server entry arrived.
	 */
	private static final int MSG_SERVER_FOUND = 100;
	
	Button btnUp, btnDown, btnLeft, btnRight, btnOk, btnBack;
	
	private boolean receiving = true;
	private boolean sending = true;
	private IpReceiver ipReceiver = null;
	private DataSender dataSender = null;
	private String serverIp = null;
	private DatagramSocket receiveSocket = null; //广播IP
	private DatagramSocket sendSocket = null; //发送数据
	/**
	 * Shared by the IpReceiver thread (duplicate check) and the main thread (append), so each
	 * access locks on the list itself.
	 */
	private ArrayList<String> foundAddresses = new ArrayList<String>();
	/**
	 * Guarded by the DataSender instance's monitor, which both sendCommand and DataSender.run
	 * lock.
	 */
	private Queue<String> sendQueue = new LinkedList<String>();
	/**
	 * -1 marks no previous point, so the first move of a gesture sends a zero offset.
	 */
	private float lastX = -1;
	private float lastY = -1;
	private int screenWidth;   
	private int screenHeight;
	/**
	 * True while a second finger is down; single-finger moves are not sent during that time.
	 */
	private boolean multiTouchActive = false;
	
	/**
	 * Created during activity construction on the main thread, so handleMessage and its setTitle
	 * call run on the UI thread.
	 */
	Handler messageHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_SERVER_FOUND:
				System.out.println("执行Handler");
				String serverInfo = (String)msg.obj;
				synchronized(foundAddresses) {
					foundAddresses.add(serverInfo);
				}
				setTitle(serverInfo);
				// Each new entry replaces serverIp, so the most recently found server becomes the
				// target.
				serverIp = parseServerIp(serverInfo);
				Log.e("服务器的IP地址", serverIp);
				break;
			}
			
		}
			
	};
	
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.controller);
		
		btnUp = (Button)findViewById(R.id.btn_up);
		btnDown = (Button)findViewById(R.id.btn_down);
		btnLeft = (Button)findViewById(R.id.btn_left);
		btnRight = (Button)findViewById(R.id.btn_right);
		btnOk = (Button)findViewById(R.id.btn_ok);
		btnBack = (Button)findViewById(R.id.btn_back);
		
		btnUp.setOnTouchListener(buttonTouchListener);
		btnDown.setOnTouchListener(buttonTouchListener);
		btnLeft.setOnTouchListener(buttonTouchListener);
		btnRight.setOnTouchListener(buttonTouchListener);
		btnOk.setOnTouchListener(buttonTouchListener);
		btnBack.setOnTouchListener(buttonTouchListener);
		
		Display display = getWindowManager().getDefaultDisplay();  
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		Log.e("screenX = ", screenWidth + "");
		Log.e("screenY= ", screenHeight + "");
		
		// Both threads start here, but sendCommand drops everything until the receiver's first
		// entry sets serverIp.
		startIpReceiver();
		startDataSender();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closing receiveSocket makes a blocked receive throw, and interrupt wakes DataSender's
		// wait, so both loops end through their catch blocks.
		receiving = false;
		sending = false;
		if(dataSender != null) dataSender.interrupt();
		if(receiveSocket != null) receiveSocket.close();
		if(sendSocket != null) sendSocket.close();
	}
	
	//触摸事件
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		Log.e("action =", action + "");
		
		switch(action) {
		// The action is not masked, so only the exact second-pointer values match; both send an
		// event with zero offsets.
		case MotionEvent.ACTION_POINTER_2_DOWN:
			sendTouchDown(event);
			multiTouchActive = true;
			break;
		case MotionEvent.ACTION_POINTER_2_UP:
			sendTouchUp(event);
			multiTouchActive = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if(!multiTouchActive) {
				sendTouchMove(event);
			}
			break;
		// Resetting here keeps the next gesture from jumping by the distance between the two
		// gestures.
		case MotionEvent.ACTION_UP:
			lastX = -1;
			lastY = -1;
			break;
		}
		return super.onTouchEvent(event);
	}
	
	public void sendScrollEvent(MotionEvent event) {
		// Sends fixed offsets of 200 and 200 regardless of the finger's position.
		sendCommand(CommandFactory.buildMouseEvent(
				event.getDownTime(), event.getEventTime(), MotionEvent.ACTION_MOVE, 200, 200));
	}
	
	
	public void sendTouchDown(MotionEvent event) {
		sendCommand(CommandFactory.buildMouseEvent(
				event.getDownTime(), event.getEventTime(), MotionEvent.ACTION_DOWN, 0, 0));
	}
	

	public void sendTouchUp(MotionEvent event) {
		
		sendCommand(CommandFactory.buildMouseEvent(
				event.getDownTime(), event.getEventTime(), MotionEvent.ACTION_UP, 0, 0));
	}
	
	/**
	 * Sends the change since the previous move, not an absolute position: last (100,50) and now
	 * (112.7,47.2) give (12,-2), because the int cast truncates toward zero.
	 */
	public void sendTouchMove(MotionEvent event) {
		float x, y;
		if(lastX != -1 && lastY != -1) {
			x = (int)(event.getX() - lastX);
			y = (int)(event.getY() - lastY);
		} else {
			x = y = 0;
		}
		
		lastX = event.getX();
		lastY = event.getY();
		sendCommand(CommandFactory.buildMouseEvent(
				event.getDownTime(), event.getEventTime(), event.getAction(), x, y));
	}
	
	//承载Ip的广播
	class IpReceiver extends Thread {
		
		/**
		 * Stores the socket in the outer field so onDestroy and the finally block can close it.
		 */
		public IpReceiver(DatagramSocket dsocket) throws Exception {
			receiveSocket = dsocket;
		}
		
		@Override
		public void run() {
			// Datagrams longer than 8192 bytes are cut to the buffer size.
			byte[] buffer = new byte[8192]; 
			try {
				while(receiving) {
					Thread.sleep(2000);
					DatagramPacket incoming = new DatagramPacket(buffer, buffer.length);
					receiveSocket.receive(incoming);
					// A received packet's address has no host name, so its string is "/" plus the
					// literal IP, and dropping the first character leaves the IP.
					String address = incoming.getAddress() + "";
					String senderIp = address.substring(1);
					
					String data = new String(incoming.getData(), 0, incoming.getLength());
					// The entry is payload + ":" + sender address; parseServerIp depends on this
					// layout and keeps everything after the last colon, so a colon inside the
					// payload stays out of the address.
					data = data + ":" + senderIp;
				
					// Only entries the handler has already recorded count as repeats.
					boolean isRepeat = false;
					synchronized(foundAddresses) {
						for(int i = 0; i < foundAddresses.size(); i++){
							if(foundAddresses.get(i).equals(data)){
								isRepeat = true;
								break;
							}
						}
					}
					
					if(!isRepeat){
						System.out.println("搜索到的用户：" + data);
						Message msg = new Message();
						msg.obj = data;
						msg.what = MSG_SERVER_FOUND;
						messageHandler.sendMessage(msg);
					}
				}
			} catch(Exception e) {
				System.out.println("接收IP地址的socket出错");
			} finally {
				System.out.println("关闭接收IP地址的socket");
				// Reached on every exit, including the one caused by onDestroy closing the socket.
				if(receiveSocket != null)receiveSocket.close();
				receiveSocket = null;
			}
		}
	}
	
	//发送数据类
	class DataSender extends Thread{
		
		public DataSender() throws Exception {
			// Binds local port 2500; if that fails, the exception leaves dataSender null in
			// startDataSender.
			sendSocket = new DatagramSocket(2500);
		}
		
		@Override
		public void run() {
			try {
				while(sending) {
					String dataSource;
					// Locks this thread object, which is the same object sendCommand locks as
					// dataSender; the inner loop re-checks the queue after each wake-up.
					synchronized(this) {
						while(sendQueue.isEmpty()) {
							wait();
						}
						
						// poll runs inside the lock while sendCommand offers under it, so the
						// LinkedList is never touched by two threads at once here.
						dataSource = sendQueue.poll();
					}
					try {
						byte[] data = dataSource.getBytes();
						// serverIp is read again for each packet, so a newly found server takes
						// effect from the next command on.
						DatagramPacket outgoing = new DatagramPacket(data, data.length,
								InetAddress.getByName(serverIp), 2500); 
						sendSocket.send(outgoing);
						System.out.println("发送数据到服务器");
					} catch(IOException e) {
						// A failed send loses only this command; the loop goes on with the next.
						System.out.println("发送数据到服务器的socket出错");
					}
				}
			} catch(Exception e) {
				System.out.println("发送数据到服务器的socket出错");
			} finally {
				if(sendSocket != null) sendSocket.close();
			}
		}
	}
	
	
	public void startIpReceiver() {
		try {
			// Broadcast is enabled so the socket on port 3200 can receive broadcast datagrams.
			DatagramSocket ds = new DatagramSocket(3200);
			ds.setBroadcast(true);
			ipReceiver = new IpReceiver(ds);
			ipReceiver.start();
		} catch(SocketException se) {
			System.out.println("接收IP的Socket错了");
			se.printStackTrace();
		} catch(Exception e) {
			System.out.println("接收IP的Socket错了");
			e.printStackTrace();
		}
	}
	
	public void startDataSender() {
		try {
			// Any exception is swallowed, and dataSender then stays null.
			dataSender = new DataSender();
			dataSender.start();
		} catch(Exception e) {
		}
	}
	
	public String parseServerIp(String data) {
		int i = data.length() - 1;
		while(i >= 0) {
			if(data.charAt(i) == ':') {
				break;
			}
			i--;
		}
		String ip = data.substring(i + 1, data.length());
		return ip;
	}
	
	public void sendCommand(String data) {
		if(dataSender == null) {
			return;
		}
		if(serverIp != null) {
			// Locks the same object the sender waits on; if startDataSender failed, dataSender is
			// null and the return above dropped the command.
			synchronized(dataSender) {
				sendQueue.offer(data);
				dataSender.notify();
			}
		}
	}
	
	

	/**
	 * Only press and release on the six known button ids send a key event; returning false leaves
	 * the touch unconsumed, so the button still handles it as usual.
	 */
	public View.OnTouchListener buttonTouchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			String command = null;
			if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
				switch(v.getId()) {
				case R.id.btn_up: //up
					command = CommandFactory.buildKeyEvent(
							event.getDownTime(), event.getEventTime(), event.getAction(), KeyEvent.KEYCODE_DPAD_UP);
					sendCommand(command);
					break;
				case R.id.btn_down: //down
					command = CommandFactory.buildKeyEvent(
							event.getDownTime(), event.getEventTime(), event.getAction(), KeyEvent.KEYCODE_DPAD_DOWN);
					sendCommand(command);
					break;
				case R.id.btn_left: //left
					command = CommandFactory.buildKeyEvent(
							event.getDownTime(), event.getEventTime(), event.getAction(), KeyEvent.KEYCODE_DPAD_LEFT);
					sendCommand(command);
					break;
				case R.id.btn_right: //right
					command = CommandFactory.buildKeyEvent(
							event.getDownTime(), event.getEventTime(), event.getAction(), KeyEvent.KEYCODE_DPAD_RIGHT);
					sendCommand(command);
					break;
				case R.id.btn_ok: //ok
					command = CommandFactory.buildKeyEvent(
							event.getDownTime(), event.getEventTime(), event.getAction(), KeyEvent.KEYCODE_DPAD_CENTER);
					sendCommand(command);
					break;
				case R.id.btn_back: //back
					command = CommandFactory.buildKeyEvent(
							event.getDownTime(), event.getEventTime(), event.getAction(), KeyEvent.KEYCODE_BACK);
					sendCommand(command);
					break;
				}
			}
			return false;
		}
	};

}
