/*
 * Starts the remote-control screens directly with an optional "IP" extra and checks the commands
 * they send. Each gesture, key or dialog choice is made on the screen, then Udp.next is asked for
 * the next command through the screen's socket field, and the text is compared whole or by its
 * ends. Screens started without an address are fed a PC announcement and must show it as name:ip
 * in the title before sending. Further tests cover each sender thread ending on destroy and
 * screens carrying on when port 2500 is already bound.
 */
package com.quatatec.pcontrollerClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 7 to 12, 25 and 26: the other remote screens. */
@RunWith(RobolectricTestRunner.class)
public class RemoteScreensTest {
	/**
	 * Every screen started here is destroyed after the test; tests that destroy one early remove
	 * it from the list first.
	 */
	private final List<ActivityController<?>> built = new ArrayList<>();

	@After
	public void destroyScreens() {
		for (ActivityController<?> c : built) {
			c.pause().stop().destroy();
		}
	}

	/**
	 * Leaving ip null starts the screen with no device, as when it is opened before discovery.
	 */
	private <T extends Activity> T start(Class<T> type, String ip) {
		Intent intent = new Intent();
		if (ip != null) {
			intent.putExtra("IP", ip);
		}
		ActivityController<T> c = Robolectric.buildActivity(type, intent);
		built.add(c);
		return c.setup().get();
	}

	@Test
	public void mainActivityFindsThePcAndOpensEachScreenWithIt() throws Exception {
		MainActivity a = start(MainActivity.class, null);
		// Stopped and resumed at once: the first listener ends, and the one started on resume finds the PC.
		Thread first = ReflectionHelpers.getField(a, "listenerThread");
		built.get(0).pause().stop().restart().resume();
		// Waits up to five seconds for the listener from the first start to end after the stop.
		first.join(5000);
		assertFalse(first.isAlive());
		Udp.announce("office-pc", "127.0.0.1");
		Udp.await(() -> "office-pc:127.0.0.1".equals(String.valueOf(a.getTitle())));
		// The three buttons map by index to the three screens, each handed the discovered
		// 127.0.0.1.
		int[] buttons = {R.id.controllerButton, R.id.keyboardButton, R.id.touchButton};
		Class<?>[] screens = {ControllerActivity.class, RemoteKeyboardActivity.class, TouchActivity.class};
		for (int i = 0; i < buttons.length; i++) {
			a.findViewById(buttons[i]).performClick();
			Intent intent = shadowOf(a).getNextStartedActivity();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			assertEquals("127.0.0.1", intent.getStringExtra("IP"));
		}
	}

	@Test
	public void mainButtonsBeforeDiscoveryOpenScreensThatFindThePcThemselves() throws Exception {
		int[] buttons = {R.id.controllerButton, R.id.keyboardButton, R.id.touchButton};
		int[] backKeys = {R.id.back_button, R.id.btn_back, R.id.uv79arutuoqvpudztkf3cxwb8m1syw};
		for (int i = 0; i < buttons.length; i++) {
			ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
			built.add(main);
			main.get().findViewById(buttons[i]).performClick();
			Intent intent = shadowOf(main.get()).getNextStartedActivity();
			// Before any PC is found the button passes no IP, so the opened screen must discover
			// one itself.
			assertNull(intent.getStringExtra("IP"));
			// Main is paused before the new screen is set up and stopped after, in the order
			// Android switches activities.
			main.pause();
			// The class is taken from the started intent, so the loop checks whichever screen each
			// button really opens.
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
			built.add(screen);
			main.stop();
			Udp.announce("office-pc", "127.0.0.1");
			Udp.await(() -> "office-pc:127.0.0.1".equals(String.valueOf(screen.get().getTitle())));
			// A back-key touch on each screen must send key code 4 with action 0, showing the
			// screen sends once it has found an address.
			Udp.touch(screen.get().findViewById(backKeys[i]), MotionEvent.ACTION_DOWN, 1, 1);
			assertEquals(Udp.key(0, 4), Udp.next(screen.get(), "sendSocket"));
			// Each round tears its screens down and clears the list, so the next round's
			// announcement is heard by a fresh screen and @After has nothing left to destroy
			// twice.
			destroyScreens();
			built.clear();
		}
	}

	@Test
	public void controllerSendsMouseMovesClicksKeysAndScroll() throws Exception {
		ControllerActivity a = start(ControllerActivity.class, "127.0.0.1");
		int width = a.getWindowManager().getDefaultDisplay().getWidth();
		int height = a.getWindowManager().getDefaultDisplay().getHeight();
		// A first move at the origin sends zero offsets; the move to a tenth of the width and a
		// fifth of the height is then expected as offsets 50 and 100.
		a.onTouchEvent(Udp.event(MotionEvent.ACTION_MOVE, 0, 0));
		assertEquals(Udp.mouse("MouseEvent", 2, 0, 0), Udp.next(a, "sendSocket"));
		a.onTouchEvent(Udp.event(MotionEvent.ACTION_MOVE, width / 10f, height / 5f));
		assertEquals(Udp.mouse("MouseEvent", 2, 50, 100), Udp.next(a, "sendSocket"));

		View left = a.findViewById(R.id.left_button);
		// The left button sends a press (action 0) on down and a release (1) on up, both with zero
		// offsets.
		Udp.touch(left, MotionEvent.ACTION_DOWN, 1, 1);
		assertEquals(Udp.mouse("MouseEvent", 0, 0, 0), Udp.next(a, "sendSocket"));
		Udp.touch(left, MotionEvent.ACTION_UP, 1, 1);
		assertEquals(Udp.mouse("MouseEvent", 1, 0, 0), Udp.next(a, "sendSocket"));
		int[] keys = {R.id.back_button, R.id.home_button, R.id.menu_button};
		// Back, home and menu send their Android key codes 4, 3 and 82 on touch down.
		int[] codes = {4, 3, 82};
		for (int i = 0; i < keys.length; i++) {
			Udp.touch(a.findViewById(keys[i]), MotionEvent.ACTION_DOWN, 1, 1);
			assertEquals(Udp.key(0, codes[i]), Udp.next(a, "sendSocket"));
		}

		View scroll = a.findViewById(R.id.scroll_button);
		Udp.touch(scroll, MotionEvent.ACTION_DOWN, 0, 0);
		String down = Udp.next(a, "sendSocket");
		// The scroll button is sent as a one-pointer MouseFlashEvent; only its start and end are
		// checked, leaving the timing fields in between free.
		assertTrue(down, down.startsWith("<MouseFlashEvent>1</MouseFlashEvent><action>0</action>"));
		assertTrue(down, down.endsWith("<pointerCount>1</pointerCount><pointerId>1</pointerId><x>0.0</x><y>0.0</y>"));
		// Dragged half the (even) screen height: the offset sent is twice that fraction.
		Udp.touch(scroll, MotionEvent.ACTION_MOVE, 0, height / 2);
		String move = Udp.next(a, "sendSocket");
		assertTrue(move, move.endsWith("<x>0.0</x><y>1.0</y>"));
	}

	@Test
	public void controllerKeyboardButtonOpensKeyboardAndCloses() {
		ControllerActivity a = start(ControllerActivity.class, "127.0.0.1");
		// The keyboard button acts on touch up: it opens the keyboard for the same IP and finishes
		// this screen.
		Udp.touch(a.findViewById(R.id.keyboard_button), MotionEvent.ACTION_UP, 1, 1);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(RemoteKeyboardActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("127.0.0.1", intent.getStringExtra("IP"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void dpadRemoteFindsThePcAndSendsKeysMovesAndPresses() throws Exception {
		ControllerActivity2 a = start(ControllerActivity2.class, null);
		Udp.announce("office-pc", "127.0.0.1");
		Udp.await(() -> "office-pc:127.0.0.1".equals(String.valueOf(a.getTitle())));
		int[] keys = {R.id.btn_up, R.id.btn_down, R.id.btn_left, R.id.btn_right, R.id.btn_ok, R.id.btn_back};
		// Android key codes for up, down, left, right, center and back; OK also sends a release
		// (action 1) on touch up.
		int[] codes = {19, 20, 21, 22, 23, 4};
		for (int i = 0; i < keys.length; i++) {
			Udp.touch(a.findViewById(keys[i]), MotionEvent.ACTION_DOWN, 1, 1);
			assertEquals(Udp.key(0, codes[i]), Udp.next(a, "sendSocket"));
		}
		Udp.touch(a.findViewById(R.id.btn_ok), MotionEvent.ACTION_UP, 1, 1);
		assertEquals(Udp.key(1, 23), Udp.next(a, "sendSocket"));

		// The first move only sets the start point. From 10.7,20 to 13.2,15 the expected offsets
		// are 2 and -5, so the float difference is truncated (2.5 gives 2); truncating each
		// coordinate first would give 13 - 10 = 3.
		a.onTouchEvent(Udp.event(MotionEvent.ACTION_MOVE, 10.7f, 20));
		assertEquals(Udp.mouse("MouseEvent", 2, 0, 0), Udp.next(a, "sendSocket"));
		a.onTouchEvent(Udp.event(MotionEvent.ACTION_MOVE, 13.2f, 15));
		assertEquals(Udp.mouse("MouseEvent", 2, 2, -5), Udp.next(a, "sendSocket"));
		// A second pointer going down and up sends a press (0) and a release (1) instead of a
		// move.
		a.onTouchEvent(Udp.event(MotionEvent.ACTION_POINTER_2_DOWN, 13, 15));
		assertEquals(Udp.mouse("MouseEvent", 0, 0, 0), Udp.next(a, "sendSocket"));
		a.onTouchEvent(Udp.event(MotionEvent.ACTION_POINTER_2_UP, 13, 15));
		assertEquals(Udp.mouse("MouseEvent", 1, 0, 0), Udp.next(a, "sendSocket"));
	}

	@Test
	public void touchScreenSendsEachPointerAsScreenFraction() throws Exception {
		ControlActivity a = start(ControlActivity.class, "127.0.0.1");
		int width = a.getWindowManager().getDefaultDisplay().getWidth();
		int height = a.getWindowManager().getDefaultDisplay().getHeight();
		// Two pointers at halves and quarters of the screen; the expected command carries the
		// event's action 2, down time 100 and event time 200, then each pointer's id and its
		// position as a fraction of width and height.
		MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		ids[0].id = 0;
		ids[1].id = 1;
		at[0].x = width / 2f;
		at[0].y = height / 4f;
		at[1].x = width / 4f;
		at[1].y = height / 2f;
		a.onTouchEvent(MotionEvent.obtain(100, 200, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		assertEquals("<TouchEvent>1</TouchEvent><action>2</action><downTime>100</downTime><eventTime>200</eventTime>"
				+ "<pointerCount>2</pointerCount><pointerId>0</pointerId><x>0.5</x><y>0.25</y>"
				+ "<pointerId>1</pointerId><x>0.25</x><y>0.5</y>", Udp.next(a, "sendSocket"));
	}

	@Test
	public void keyboardSendsKeysAndTextThenClearsTheField() throws Exception {
		RemoteKeyboardActivity a = start(RemoteKeyboardActivity.class, "127.0.0.1");
		int[] keys = {R.id.btn_up, R.id.btn_down, R.id.btn_left, R.id.btn_right, R.id.btn_ok, R.id.btn_back};
		int[] codes = {19, 20, 21, 22, 23, 4};
		// Each key sends a down (0) and an up (1) with the same code.
		for (int i = 0; i < keys.length; i++) {
			Udp.touch(a.findViewById(keys[i]), MotionEvent.ACTION_DOWN, 1, 1);
			assertEquals(Udp.key(0, codes[i]), Udp.next(a, "sendSocket"));
			Udp.touch(a.findViewById(keys[i]), MotionEvent.ACTION_UP, 1, 1);
			assertEquals(Udp.key(1, codes[i]), Udp.next(a, "sendSocket"));
		}
		EditText field = a.findViewById(R.id.edit_input);
		field.setText("hello pc");
		// Send transmits the field's text as a StringEvent and then empties the field.
		Udp.touch(a.findViewById(R.id.btn_send), MotionEvent.ACTION_DOWN, 1, 1);
		assertEquals("<StringEvent>1</StringEvent><string>hello pc</string>", Udp.next(a, "sendSocket"));
		assertEquals("", field.getText().toString());
	}

	@Test
	public void settingsSendMouseSizeSpeedAndType() throws Exception {
		SettingsActivity a = start(SettingsActivity.class, "127.0.0.1");
		// The settings list is the first child of the content view; row 0 sets zoom, row 1 speed
		// and row 2 stype.
		ListView list = (ListView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		String[] actions = {"zoom", "speed", "stype"};
		// Each choice index maps to the value sent for its row, so speed choice 3 sends 90. These
		// commands are read through the field named socket, not sendSocket.
		int[][] values = {{10, 20, 30, 40, 60}, {20, 40, 60, 90, 120}, {0, 1, 2}};
		for (int row = 0; row < actions.length; row++) {
			for (int choice = 0; choice < values[row].length; choice++) {
				list.performItemClick(null, row, row);
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
				assertEquals("<MouseSetting>1</MouseSetting><action>" + actions[row] + "</action><value>"
						+ values[row][choice] + "</value>", Udp.next(a, "socket"));
			}
		}
	}

	@Test
	public void eachSenderEndsWhenItsScreenCloses() throws Exception {
		List<Class<? extends Activity>> screens = Arrays.asList(ControlActivity.class, ControllerActivity.class,
				ControllerActivity2.class, RemoteKeyboardActivity.class, SettingsActivity.class, TouchActivity.class,
				TouchActivity2.class);
		// Names of the sender-thread fields, matching screens by index.
		String[] senders = {"senderThread", "sendThread", "dataSender", "sendThread", "senderThread", "sendThread", "sendThread"};
		for (int i = 0; i < senders.length; i++) {
			Thread sender = ReflectionHelpers.getField(start(screens.get(i), "127.0.0.1"), senders[i]);
			// Polls up to 200 times at 10 ms each, two seconds in all, until the sender is
			// waiting, so the destroy reaches a thread already blocked rather than one still
			// starting.
			for (int wait = 0; wait < 200 && sender.getState() != Thread.State.WAITING; wait++) {
				Thread.sleep(10);
			}
			built.remove(0).pause().stop().destroy();
			// Gives the sender two seconds to end once its screen is destroyed; the failure
			// message names the screen.
			sender.join(2000);
			assertFalse(screens.get(i).getSimpleName(), sender.isAlive());
		}
	}

	@Test
	public void screensWhoseSendPortIsTakenDropCommandsWithoutCrashing() throws Exception {
		// Port 2500 is bound here first, and each screen below is driven once while it is held;
		// the test only needs none of them to throw.
		try (DatagramSocket taken = new DatagramSocket(2500)) {
			start(ControlActivity.class, "127.0.0.1").onTouchEvent(Udp.event(MotionEvent.ACTION_MOVE, 1, 1));
			start(ControllerActivity.class, "127.0.0.1").onTouchEvent(Udp.event(MotionEvent.ACTION_MOVE, 1, 1));
			Udp.touch(start(RemoteKeyboardActivity.class, "127.0.0.1").findViewById(R.id.btn_up), MotionEvent.ACTION_DOWN, 1, 1);
			Udp.touch(start(TouchActivity.class, "127.0.0.1").findViewById(R.id.uv79arutuoqvpudztkf3cxwb8m1syw),
					MotionEvent.ACTION_DOWN, 1, 1);
			SettingsActivity settings = start(SettingsActivity.class, "127.0.0.1");
			((ListView) ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 0, 0);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		}
	}

	@Test
	public void finishScreenClosesOnOk() {
		FinishActivity a = start(FinishActivity.class, null);
		// OK closes the finish screen.
		a.findViewById(R.id.button_ok).performClick();
		assertTrue(a.isFinishing());
	}
}
