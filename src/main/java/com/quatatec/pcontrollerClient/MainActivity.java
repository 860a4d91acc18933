/*
 * Listens on UDP port 3200 for broadcast packets, appends the sender's address to each payload,
 * and compares the result with strings already seen. Unmatched strings are posted to the UI
 * thread, which records them, shows them as the title and keeps their address part for the three
 * remote-control screens. A listener thread starts on create and again on each resume. Pause and
 * destroy clear the flag and close the socket so a blocked receive ends. The listener and the
 * handler share the discovered list, guarded by synchronizing on it.
 */
package com.quatatec.pcontrollerClient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;

public class MainActivity extends Activity
{
	/**
	 * Message code the listener uses to post a newly seen payload to the handler.
	 */
	private static final int MSG_IP_FOUND = 100;
	
	private ImageButton controllerButton;
	private ImageButton keyboardButton;
	private ImageButton touchButton;
	/**
	 * Address part of the latest discovery; stays null until one arrives and is passed as the "IP"
	 * extra as is.
	 */
	private String serverIp = null;
	
	/**
	 * Read by the listener only between receives, so closing the socket is what ends a wait
	 * already in progress.
	 */
	private boolean listening = true;
	private UdpListenerThread listenerThread = null;
	private DatagramSocket socket = null;
	/**
	 * Payloads already seen, each with ":" and the sender address appended; read by the listener
	 * and written by the handler, both under its lock.
	 */
	private ArrayList<String> discoveredHosts = new ArrayList<String>();

	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case MSG_IP_FOUND:
				{
					System.out.println("执行Handler");
					String serverInfo = (String)msg.obj;
					synchronized (discoveredHosts)
					{
						discoveredHosts.add(serverInfo);
					}
			 		setTitle(serverInfo);//设置APP标题
					serverIp = parseIp(serverInfo);
					Log.e("服务器的IP地址", serverIp);
					break;
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		startListening();
		controllerButton = (ImageButton) findViewById(R.id.controllerButton);
		controllerButton.setOnClickListener(buttonClickListener);
		keyboardButton = (ImageButton) findViewById(R.id.keyboardButton);
		keyboardButton.setOnClickListener(buttonClickListener);
		touchButton = (ImageButton)findViewById(R.id.touchButton);
		touchButton.setOnClickListener(buttonClickListener);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		listening = false;
		if (socket != null)
		{
			socket.close();
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		listening = true;
		startListening();
	}
	
	// Port 3200 is freed on pause, before a screen opened from here binds it to find the PC.
	@Override
	protected void onPause()
	{
		super.onPause();
		listening = false;
		if (socket != null)
		{
			socket.close();
		}
	}
	
	/** Returns the part after the last ':' (the sender's address). */
	public String parseIp(String data)
	{
		// With no ':' the scan ends at -1 and the whole string is returned.
		int length = data.length(),i = length - 1;
		while(i>=0)
		{
			if(data.charAt(i) ==':')
			{
				break;
			}
			i--;
		}
		String ip = data.substring(i+1,data.length());
		return ip;
	}
	
	public void startListening()
	{
		try
		{
			// Binding the fixed port fails with SocketException while another socket holds it; the
			// error is only printed and no thread starts.
			DatagramSocket ds = new DatagramSocket(3200);
			ds.setBroadcast(true);
			listenerThread = new UdpListenerThread(ds);
			listenerThread.start();
		}
 		catch (SocketException e1)
		{
			System.out.println("接收IP的Socket错了");
			e1.printStackTrace();
		}
		catch (Exception e)
		{
			System.out.println("接收IP的Socket错了");
			e.printStackTrace();
		}
	}

	class UdpListenerThread extends Thread
	{
		private DatagramSocket ownSocket;

		public UdpListenerThread(DatagramSocket dsocket) throws Exception
		{
			// Constructor stores the socket in the activity field, so onPause and onDestroy can
			// close it and unblock receive.
			socket = dsocket;
			// The thread keeps its own reference: after a resume the field holds the next one's.
			ownSocket = dsocket;
		}

		@Override
		public void run()
		{
			byte[] buffer = new byte[8192];
			boolean isRepeat = false;
			try 
			{				
				while (listening)
				{				
					// The pause comes before each receive, so the loop takes at most one packet
					// every two seconds while others wait in the socket buffer.
					Thread.sleep(2000);		
					DatagramPacket incoming = new DatagramPacket(buffer, buffer.length);

					ownSocket.receive(incoming);
					// A received address has no host name, so toString gives "/a.b.c.d" and
					// substring(1) drops the slash.
					String address = incoming.getAddress().toString();
					String senderIp = address.substring(1);

					// Only the received length is decoded, with the default charset, because the
					// 8192-byte buffer is reused.
					String data = new String(incoming.getData(), 0, incoming
							.getLength());
		        			data=data+":"+senderIp;
					isRepeat = false;
					synchronized (discoveredHosts)
					{
						// Matching is on the whole string, so the same payload from another
						// address counts as new.
						for (int i = 0; i < discoveredHosts.size(); i++)
						{
							if (discoveredHosts.get(i).equals(data))
							{
								isRepeat = true;
								break;
							}										
						}
					}

					if (!isRepeat)
					{
						System.out.println("搜索到的用户：" + data);
            
						Message msg = new Message();
						msg.obj = data;
						msg.what = MSG_IP_FOUND;
						handler.sendMessage(msg);
					}
				}
			} catch (Exception e)
			{
				System.out.println("MainActivity 接收IP地址的socket出错");
			} finally
			{
				System.out.println("MainActivity 关闭接收IP地址的socket");
				ownSocket.close();
				// Clearing socket here lets a later startListening bind port 3200 again; a bind
				// while the old socket is still open fails with SocketException.
				// A socket that a later startListening already stored stays.
				if (socket == ownSocket)
				{
					socket = null;
				}
			}
		}

	}
	
	public View.OnClickListener buttonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Each screen gets the current serverIp, which is null if nothing has been discovered
			// yet.
			switch (v.getId())
			{
			case R.id.controllerButton:
				{
					Intent intent = new Intent(MainActivity.this,
							ControllerActivity.class);
					intent.putExtra("IP", serverIp);
					startActivity(intent);
					break;
				}
			case R.id.keyboardButton:
				{
					Intent in = new Intent(MainActivity.this,
							RemoteKeyboardActivity.class);
					in.putExtra("IP", serverIp);
					startActivity(in);
					break;
				}
			case R.id.touchButton:
				{
					Intent intent2 = new Intent(MainActivity.this,
							TouchActivity.class);
					intent2.putExtra("IP", serverIp);
					startActivity(intent2);
					break;
				}
			}
		}
	};
}
