/*
 * Turns touch input into text commands sent over UDP to a server, and listens for UDP datagrams
 * that announce servers. A receiver thread on port 3200 reads a datagram about every two seconds,
 * appends the sender's IP, and posts unseen entries to the UI handler, which records them, shows
 * them in the title and retargets serverIp. Touch events pass through sendCommand into a shared
 * queue that the sender thread drains with wait/notify, sending each command to serverIp on port
 * 2500. onDestroy clears both flags and closes the sockets so the thread loops can end.
 */
package com.quatatec.pcontrollerClient;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.MotionEvent;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

public class ControlActivity extends Activity {

	// message types
	private static final int MSG_UPDATE = 100;
	
	private int screenWidth;
	private int screenHeight;

	// server ip address
	private String serverIp = null;

	// threads' flag
	private boolean receiving = true;
	private boolean sending = true;

	// threads
	private ReceiverThread receiverThread = null;
	private SenderThread senderThread = null;

	// sockets
	private DatagramSocket receiveSocket = null;
	private DatagramSocket sendSocket = null;

	// all incoming messages
	private ArrayList<String> receivedMessages = new ArrayList<String>();

	// command queue that cached all the commands waiting to be sent
	private Queue<String> sendQueue = new LinkedList<String>();

	// extract the ip, i.e. the part after the last ':' of a text info
	public String extractIp(String data) {
		int i = data.length() - 1;
		while (!(i < 0 || data.charAt(i) == ':')) {
			i--;
		}

		String ip = data.substring(i + 1, data.length());
		return ip;
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE:
				String serverInfo = (String) msg.obj;
				// The handler runs on the main thread while the receiver thread scans this list,
				// so both sides lock it.
				synchronized (receivedMessages) {
					receivedMessages.add(serverInfo);
				}
				setTitle(serverInfo);
				// Each newly seen announcement replaces the target, overriding the IP passed in
				// the intent.
				serverIp = extractIp(serverInfo);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.control);
		serverIp = getIntent().getStringExtra("IP");
		
		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		
		startReceiver();
		startSender();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The flags alone cannot stop threads blocked in wait() or receive(). interrupt() makes
		// the sender's wait throw, and closing the receive socket makes a blocked receive throw,
		// which ends both loops.
		receiving = false;
		sending = false;
		if (senderThread != null) {
			senderThread.interrupt();
		}
		if (receiveSocket != null) {
			receiveSocket.close();
		}
		if (sendSocket != null) {
			sendSocket.close();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		sendCommand(CommandFactory.buildTouchEvent(event, screenWidth, screenHeight));
		return super.onTouchEvent(event);
	}

	class ReceiverThread extends Thread {
		public ReceiverThread(DatagramSocket dsocket) throws Exception {
			receiveSocket = dsocket;
		}

		@Override
		public void run() {
			byte[] buffer = new byte[8192];
			try {
				while (receiving) {
					// Throttles reading to at most one datagram per two seconds.
					Thread.sleep(2000);
					DatagramPacket incoming = new DatagramPacket(buffer,
							buffer.length);
					receiveSocket.receive(incoming);
					String address = incoming.getAddress().toString();
					// Drops the leading '/' of the "/a.b.c.d" text form.
					String senderIp = address.substring(1);
					String data = new String(incoming.getData(), 0,
							incoming.getLength());
					// The ":ip" suffix lets extractIp recover the sender, and it makes the same
					// payload from two hosts count as distinct.
					data = data + ":" + senderIp;
					// repeat detection, if source is already existed in the queue
					boolean isRepeat = false;
					synchronized (receivedMessages) {
						for (int i=0; i<receivedMessages.size(); i++){
							if (receivedMessages.get(i).equals(data)){
								isRepeat = true;
							}
						}
					}
					if (!isRepeat){
						Message msg = new Message();
						msg.obj = data;
						msg.what = MSG_UPDATE;
						handler.sendMessage(msg);						
					}
				}
			} catch (Exception e) {
				if (receiveSocket != null) {
					receiveSocket.close();
				}
				receiveSocket = null;
			} finally {
				if (receiveSocket != null) {
					receiveSocket.close();
				}
				receiveSocket = null;
			}
		}

	}

	class SenderThread extends Thread {
		public SenderThread() throws Exception {
			// Binds local port 2500; if binding fails, the constructor throws and startSender
			// leaves senderThread null.
			sendSocket = new DatagramSocket(2500);
		}

		@Override
		public void run() {
			try {
				while (sending) {

					// loop until there is something to send
					String dataSource;
					// This is the same monitor that sendCommand locks, so offer and poll never
					// overlap, and its notify wakes this wait.
					synchronized (this) {
						// Looping rather than testing once guards against spurious wakeups.
						while (sendQueue.isEmpty()) {
							wait();
						}
						dataSource = sendQueue.poll();
					}

					// send a command
					try {
						byte[] data = dataSource.getBytes();

						// set destination address and port
						final DatagramPacket outgoing = new DatagramPacket(data,
								data.length, InetAddress.getByName(serverIp), 2500);
						sendSocket.send(outgoing);
					} catch (IOException e) {
						// a failed send loses only this command
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				if (sendSocket != null) {
					sendSocket.close();
				}
			} finally {
				if (sendSocket != null) {
					sendSocket.close();
				}
			}
		}

	}

	public void startReceiver() {
		DatagramSocket server;
		try {
			server = new DatagramSocket(3200);
			// Broadcast is enabled so that announcements sent to the broadcast address can be
			// received.
			server.setBroadcast(true);
			receiverThread = new ReceiverThread(server);
			receiverThread.start();
		} catch (SocketException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * start a thread to send commands
	 */
	public void startSender() {
		try {
			senderThread = new SenderThread();
			senderThread.start();
		} catch (Exception e) {
		}
	}
	/**
	 * add command to queue and wake the sender thread
	 * @param data command text to send
	 */
	public void sendCommand(final String data){
		// dropped while the sender could not bind its port
		if (senderThread == null) {
			return;
		}
		// Commands issued before any server IP is known are discarded rather than queued.
		if (serverIp != null){
			synchronized (senderThread) {
				sendQueue.offer(data);
				senderThread.notify();
			}
		}
	}
}
