package com.quatatec.pcontrollerClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alipay.android.app.PayService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 13 to 18 on TouchActivity and 19 to 24 on TouchActivity2. */
@RunWith(RobolectricTestRunner.class)
public class TouchScreensTest {
	/** Key codes in the order of Screen.keys: home, menu, back, del, d-pad, media, volume, enter. */
	private static final int[] CODES = {3, 82, 4, 67, 19, 23, 21, 20, 22, 88, 85, 87, 25, 24, 66};

	/**
	 * View ids of one screen, filled from the views array by fixed position, plus its key ids in
	 * the order of CODES.
	 */
	private static final class Screen {
		final Class<? extends Activity> type;
		final boolean panelAtStart;
		final int input, send, toggle, leftPad, rightPad, panel, power, balance, offers, update;
		final int[] keys;

		/**
		 * views must hold ten ids in the order input, send, toggle, left pad, right pad, panel,
		 * power, balance, offers, update; keys must line up with CODES one to one.
		 */
		Screen(Class<? extends Activity> type, boolean panelAtStart, int[] views, int... keys) {
			this.type = type;
			this.panelAtStart = panelAtStart;
			input = views[0];
			send = views[1];
			toggle = views[2];
			leftPad = views[3];
			rightPad = views[4];
			panel = views[5];
			power = views[6];
			balance = views[7];
			offers = views[8];
			update = views[9];
			this.keys = keys;
		}
	}

	private static final Screen TOUCH = new Screen(TouchActivity.class, false, new int[] {
			R.id.ialvclq6ab3ozn67ivi24v3na59dxj, R.id.tuewil567ff4mcxd1u87uu80lj5vq9,
			R.id.botppchk2p6n61h5bryw3cy9x3x6bd, R.id.uxsaq8dsfrm4v48kgfrqyosvqlvkbh,
			R.id.srdwo4c62w0heo7ngca5qqwwasl2fg, R.id.qor7voriteceuznx5r0unboygn4lzc,
			R.id.ly4i7qnsxw6ukus5smrn1la7xp31p5, R.id.aq4k10txtwp9j79q1k21hwrrkto0un,
			R.id.lvy5dokz04hejqktgfnracwtglbai4, R.id.g28sgrsmj3cxan17o6wqz9kjmdc1jh},
			R.id.lz1sjyjek8eg7y60cu9ls2pyzu77zd, R.id.k7hv4hm26v9dffibds4g1l82sz8p01,
			R.id.uv79arutuoqvpudztkf3cxwb8m1syw, R.id.c9mligdq8nvgn7jp9u567yxty0bzdj,
			R.id.kx6qizoyx821qqt4u3myd1xoo0skoc, R.id.es87hqwb2neuva0n3dhuqbut2gvmve,
			R.id.fcl1u2mlf0wr34oxzrpgjkcnrf0tzv, R.id.rae0wi9teluvc0j2ww3liq3bjccyrw,
			R.id.dutjugnwpatmo6cownm13n4lknqyy1, R.id.ddrotmgr37g9ipmnhh99dtcilr3a7f,
			R.id.m0iz3b6qwb82b7po4rtjofa5d4g45t, R.id.hbebz69sj3fthtfkfxi0wybibknyr4,
			R.id.vukmfrvo7d4p5cs03aqskhxuckfr81, R.id.u4y71ig0pm4k5nv7hv7r5tuoy75a3v,
			R.id.brb9u5gqceu7677bv55rzfsjayny9k);

	/**
	 * Unlike TOUCH, this screen shows the key panel at start.
	 */
	private static final Screen TOUCH2 = new Screen(TouchActivity2.class, true, new int[] {
			R.id.input_text, R.id.btn_send, R.id.btn_input, R.id.left_pad, R.id.right_pad,
			R.id.panel_layout, R.id.btn_power, R.id.txt_current_rewords, R.id.btn_offers, R.id.btn_update},
			R.id.btn_home, R.id.btn_menu, R.id.btn_back, R.id.btn_delete, R.id.btn_up, R.id.btn_center,
			R.id.btn_left, R.id.btn_down, R.id.btn_right, R.id.btn_prev, R.id.btn_play_pause, R.id.btn_next,
			R.id.btn_volume_down, R.id.btn_volume_up, R.id.btn_enter);

	private ActivityController<? extends Activity> controller;
	private Activity a;

	@Before
	public void resetState() {
		AppConfig.enabled = false;
		AppConfig.wordCount = 0;
		AppConfig.savedWordCount = 0;
	}

	@After
	public void destroyScreen() {
		// Reset first so a test that set the payment answer to paid does not leave it for the next
		// test.
		PayService.answerPaid(false);
		controller.pause().stop().destroy();
	}

	private void start(Screen s) {
		controller = Robolectric.buildActivity(s.type, new Intent().putExtra("IP", "127.0.0.1")).setup();
		a = controller.get();
	}

	private String sent() throws Exception {
		return Udp.next(a, "sendSocket");
	}

	private void showPads(Screen s, boolean pads) {
		// Panel and pads show in turn, so the toggle is clicked only when the panel's state is the
		// opposite of what is wanted: visible while pads are wanted, or hidden while they are not.
		if ((a.findViewById(s.panel).getVisibility() == View.VISIBLE) == pads) {
			a.findViewById(s.toggle).performClick();
		}
	}

	private void sendText(Screen s, String text) {
		EditText field = a.findViewById(s.input);
		field.setText(text);
		a.findViewById(s.send).performClick();
		// Every send empties the field, whether or not the text went out.
		assertEquals("", field.getText().toString());
	}

	private String dialogText(Screen s) {
		return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(s.balance)).getText().toString();
	}

	/**
	 * Resource id of the drawable behind the pad's background, used to tell the focused look from
	 * the idle one.
	 */
	private int backgroundOf(int pad) {
		return shadowOf(a.findViewById(pad).getBackground()).getCreatedFromResId();
	}

	private void pads(Screen s) throws Exception {
		start(s);
		showPads(s, true);
		View left = a.findViewById(s.leftPad);
		// On the left pad a move sends the offset from the last point, so 5,5 to 5,5 gives 0,0 and
		// then 15,10 gives 10,5; down and up only swap the background.
		Udp.touch(left, MotionEvent.ACTION_DOWN, 5, 5);
		assertEquals(R.drawable.mouse_move_pad_background_fc, backgroundOf(s.leftPad));
		Udp.touch(left, MotionEvent.ACTION_MOVE, 5, 5);
		assertEquals(Udp.mouse("MouseEvent", 2, 0, 0), sent());
		Udp.touch(left, MotionEvent.ACTION_MOVE, 15, 10);
		assertEquals(Udp.mouse("MouseEvent", 2, 10, 5), sent());
		Udp.touch(left, MotionEvent.ACTION_UP, 15, 10);
		assertEquals(R.drawable.mouse_move_pad_background, backgroundOf(s.leftPad));

		View right = a.findViewById(s.rightPad);
		// On the right pad, down sends a press and offsets are taken from the down point: 25,40
		// minus 10,10 gives 15,30. Up sends a release with 30,50 minus 10,10, which is 20,40, not
		// the 5,10 an offset from the last move would give.
		Udp.touch(right, MotionEvent.ACTION_DOWN, 10, 10);
		assertEquals(Udp.mouse("MouseEvent", 0, 0, 0), sent());
		assertEquals(R.drawable.mouse_move_pad_background_fc, backgroundOf(s.rightPad));
		Udp.touch(right, MotionEvent.ACTION_MOVE, 25, 40);
		assertEquals(Udp.mouse("MouseEvent", 2, 15, 30), sent());
		Udp.touch(right, MotionEvent.ACTION_UP, 30, 50);
		assertEquals(Udp.mouse("MouseEvent", 1, 20, 40), sent());
		assertEquals(R.drawable.mouse_move_pad_background, backgroundOf(s.rightPad));
	}

	private void keys(Screen s) throws Exception {
		start(s);
		showPads(s, false);
		// Each key sends a down event (action 0) with its code from CODES; only the first key,
		// home, is also checked for its release on up.
		for (int i = 0; i < s.keys.length; i++) {
			Udp.touch(a.findViewById(s.keys[i]), MotionEvent.ACTION_DOWN, 1, 1);
			assertEquals(Udp.key(0, CODES[i]), sent());
		}
		Udp.touch(a.findViewById(s.keys[0]), MotionEvent.ACTION_UP, 1, 1);
		assertEquals(Udp.key(1, CODES[0]), sent());
		// A click on power sends sleepOrWake, a long click shutDown.
		a.findViewById(s.power).performClick();
		assertEquals("<SpecialKeyEvent>1</SpecialKeyEvent><key>sleepOrWake</key>", sent());
		a.findViewById(s.power).performLongClick();
		assertEquals("<SpecialKeyEvent>1</SpecialKeyEvent><key>shutDown</key>", sent());
	}

	private void toggle(Screen s) throws Exception {
		start(s);
		View panel = a.findViewById(s.panel);
		View left = a.findViewById(s.leftPad);
		View right = a.findViewById(s.rightPad);
		// Three rounds check the starting layout, the switched one and the starting one again,
		// clicking the toggle after each check.
		for (boolean shown : new boolean[] {s.panelAtStart, !s.panelAtStart, s.panelAtStart}) {
			assertEquals(shown ? View.VISIBLE : View.GONE, panel.getVisibility());
			assertEquals(shown ? View.GONE : View.VISIBLE, left.getVisibility());
			assertEquals(shown ? View.GONE : View.VISIBLE, right.getVisibility());
			a.findViewById(s.toggle).performClick();
		}
		showPads(s, true);
		// Clicking the input field while the pads show brings the panel back and sends an empty
		// string.
		a.findViewById(s.input).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(View.GONE, left.getVisibility());
		assertEquals("<StringEvent>1</StringEvent><string></string>", sent());
	}

	private void metering(Screen s) throws Exception {
		start(s);
		sendText(s, "hi");
		// Unpaid with no points, nothing arrives within 500 ms and the balance text says points
		// are needed.
		assertNull(Udp.next(a, "sendSocket", 500));
		assertEquals(a.getString(R.string.consume_reword_dialog_txt), dialogText(s));

		// One point buys 50 characters; it is spent when the characters left run out.
		AppConfig.addPoints(a, 1);
		// Sending "hello" (5 characters) spends the point for 50 characters, leaving 45 in
		// wordCount and 0 points; "abc" then takes 45 down to 42 without needing a new point.
		sendText(s, "hello");
		assertEquals("<StringEvent>1</StringEvent><string>hello</string>", sent());
		assertEquals(45, AppConfig.wordCount);
		assertEquals(0, AppConfig.getPoints(a));
		assertTrue(dialogText(s).contains("45"));
		sendText(s, "abc");
		assertEquals("<StringEvent>1</StringEvent><string>abc</string>", sent());
		assertEquals(42, AppConfig.wordCount);

		AppConfig.enabled = true;
		AppConfig.wordCount = 0;
		// Once paid, text is sent without touching wordCount, which stays 0.
		sendText(s, "paid");
		assertEquals("<StringEvent>1</StringEvent><string>paid</string>", sent());
		assertEquals(0, AppConfig.wordCount);
	}

	private AlertDialog clickDialog(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		Udp.idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Opens the no-points dialog, then the update dialog from it, and takes the update dialog's
	 * negative button, which the rewards test shows starts the payment.
	 */
	private void pay(Screen s) {
		sendText(s, "hi");
		ShadowAlertDialog.getLatestAlertDialog().findViewById(s.update).performClick();
		assertEquals(a.getString(R.string.show_updata_app_dialog_txt),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
	}

	private void rewards(Screen s) throws Exception {
		start(s);
		sendText(s, "hi");
		String noPoints = a.getString(R.string.consume_reword_dialog_txt);
		// The positive button opens a help dialog, whose negative button comes back to the
		// no-points dialog.
		AlertDialog help = clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(a.getString(R.string.show_rewords_help_dialog_title), shadowOf(help).getTitle().toString());
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(noPoints, dialogText(s));
		AlertDialog rewards = ShadowAlertDialog.getLatestAlertDialog();
		// Offers closes the dialog and shows the offers toast without adding points.
		rewards.findViewById(s.offers).performClick();
		assertFalse(rewards.isShowing());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Offers wall"));
		assertEquals(0, AppConfig.getPoints(a));

		pay(s);
		// The payment answer arrives from another thread, hence the wait; when not paid, the
		// failure toast shows, enabled stays false and no screen is started.
		Udp.await(() -> a.getString(R.string.remote_call_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(AppConfig.enabled);
		assertNull(shadowOf(a).getNextStartedActivity());

		// With the answer set to paid, the same steps start FinishActivity and set enabled.
		PayService.answerPaid(true);
		pay(s);
		Udp.await(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(FinishActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(AppConfig.enabled);
	}

	private void back(Screen s) {
		start(s);
		// The back key is consumed and finishes the screen.
		assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(a.isFinishing());
	}

	/**
	 * Each check runs once per screen.
	 */
	@Test public void touchPadsSendMovesAndOffsets() throws Exception { pads(TOUCH); }
	@Test public void touchKeysSendKeyEventsAndPower() throws Exception { keys(TOUCH); }
	@Test public void touchToggleAndFieldSwitchPadsAndPanel() throws Exception { toggle(TOUCH); }
	@Test public void touchTextIsMeteredUnlessPaid() throws Exception { metering(TOUCH); }
	@Test public void touchRewardsDialogsOffersAndPayment() throws Exception { rewards(TOUCH); }
	@Test public void touchBackCloses() { back(TOUCH); }

	@Test public void touch2PadsSendMovesAndOffsets() throws Exception { pads(TOUCH2); }
	@Test public void touch2KeysSendKeyEventsAndPower() throws Exception { keys(TOUCH2); }
	@Test public void touch2ToggleAndFieldSwitchPadsAndPanel() throws Exception { toggle(TOUCH2); }
	@Test public void touch2TextIsMeteredUnlessPaid() throws Exception { metering(TOUCH2); }
	@Test public void touch2RewardsDialogsOffersAndPayment() throws Exception { rewards(TOUCH2); }
	@Test public void touch2BackCloses() { back(TOUCH2); }
}
