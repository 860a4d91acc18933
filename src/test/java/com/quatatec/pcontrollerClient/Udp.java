package com.quatatec.pcontrollerClient;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.function.BooleanSupplier;

import org.robolectric.util.ReflectionHelpers;

/** Test helper: reads what a screen sends, announces a PC, touches views, waits for the UI thread. */
final class Udp {
	/**
	 * A screen given the IP 127.0.0.1 sends from its own socket bound to port 2500 to port 2500,
	 * so each datagram lands in that same socket; this reads the next one, or null after waitMs.
	 */
	static String next(Object screen, String socketField, int waitMs) throws Exception {
		// The screen must already have opened this socket; the field is read by reflection because
		// it is private.
		DatagramSocket socket = ReflectionHelpers.getField(screen, socketField);
		// The timeout stays on the screen's socket after this returns.
		socket.setSoTimeout(waitMs);
		// A datagram longer than 8192 bytes is cut to 8192.
		DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);
		try {
			socket.receive(packet);
		} catch (SocketTimeoutException e) {
			return null;
		}
		return new String(packet.getData(), 0, packet.getLength());
	}

	static String next(Object screen, String socketField) throws Exception {
		return next(screen, socketField, 5000);
	}

	/** Announces a PC named name, as the PC-side server does, from the loopback address from. */
	static void announce(String name, String from) throws Exception {
		try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName(from))) {
			byte[] data = name.getBytes();
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 3200));
		}
	}

	/** Runs the main looper until done holds; discovery reads a datagram only every 2 s. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// 150 rounds of 100 ms give about 15 s, which covers several 2 s discovery reads.
		for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checks once more, so a condition first met on the last idle still passes.
		assertTrue(done.getAsBoolean());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static MotionEvent event(int action, float x, float y) {
		// Times 100 and 200 must match the downTime and eventTime that mouse and key expect.
		return MotionEvent.obtain(100, 200, action, x, y, 0);
	}

	static void touch(View view, int action, float x, float y) {
		view.dispatchTouchEvent(event(action, x, y));
	}

	static String mouse(String type, int action, float x, float y) {
		// Floats print as Java writes them: 10f gives "10.0".
		return "<" + type + ">1</" + type + "><action>" + action + "</action><downTime>100</downTime>"
				+ "<eventTime>200</eventTime><x>" + x + "</x><y>" + y + "</y>";
	}

	static String key(int action, int keycode) {
		return "<keyEvent>1</keyEvent><action>" + action + "</action><keycode>" + keycode
				+ "</keycode><downTime>100</downTime><eventTime>200</eventTime>";
	}
}
