/*
 * Drives the home screen under Robolectric. Each test builds it with home(), optionally from a
 * saved bundle carrying an "IP" device. It then clicks grid cells, buttons, dialogs and the menu,
 * and checks which activity is started and with what extra. Discovery tests feed PC announcements
 * through Udp and wait on the screen's own state. AppConfig's static flags are reset before each
 * test, and every screen built is kept in built so it is torn down afterwards, unless a test tears
 * it down early and removes it.
 */
package com.quatatec.pcontrollerClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.youmi.android.AdView;
import net.youmi.android.appoffers.YoumiPointsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1 to 6: the home screen ControllerActivity3. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * Name of the preferences file the home screen writes its first-run flag, word count and paid
	 * flag into; the test reads it back directly rather than through the activity.
	 */
	private static final String PREFS = "svv4lto2j6yr6enifq7stgpmwi6cxm";
	/**
	 * Screens still alive; destroyScreens ends each one after the test, so a test that destroys
	 * one itself removes it first to avoid a second destroy.
	 */
	private final List<ActivityController<?>> built = new ArrayList<>();

	/**
	 * AppConfig keeps paid state and word counts in static fields that outlive a single test, so
	 * they go back to unpaid and zero first.
	 */
	@Before
	public void resetState() {
		AppConfig.enabled = false;
		AppConfig.wordCount = 0;
		AppConfig.savedWordCount = 0;
	}

	@After
	public void destroyScreens() {
		for (ActivityController<?> c : built) {
			c.pause().stop().destroy();
		}
	}

	/**
	 * A null bundle starts fresh; a bundle gives setup a saved state to restore, which is how a
	 * known device IP is handed in without discovery.
	 */
	private ControllerActivity3 home(Bundle saved) {
		ActivityController<ControllerActivity3> c = Robolectric.buildActivity(ControllerActivity3.class);
		built.add(c);
		return saved == null ? c.setup().get() : c.setup(saved).get();
	}

	private Bundle savedIp(String ip) {
		Bundle saved = new Bundle();
		saved.putString("IP", ip);
		return saved;
	}

	private View view(ControllerActivity3 a, int id) {
		return a.findViewById(id);
	}

	/**
	 * Clicks a cell of the mode grid, passing the position as the item id too, and returns the
	 * activity it started, or null when the click started none.
	 */
	private Intent clickGrid(ControllerActivity3 a, int position) {
		GridView grid = (GridView) view(a, R.id.no0t7crbn3ellwtb8g6m0hf1acl1jg);
		grid.performItemClick(null, position, position);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void wifiStatusShowsLocalAddressOrNoWifi() {
		ControllerActivity3 a = home(null);
		// Lets the main looper run two seconds of posted work so the Wi-Fi status is filled in
		// before it is read.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		TextView status = (TextView) view(a, R.id.ngs3e799v2c1qma5brprjg7yd4a79t);
		TextView ip = (TextView) view(a, R.id.bc6v48apkx8m2bw1ceup7169q6t5ug);
		View wifi = view(a, R.id.wvu20gsmdmgh8pssy261ertk5ds7ko);
		View open = view(a, R.id.lvhyfenqxmejkwvv5vn2nq8r0iogd2);
		// The expected status depends on the machine running the test, so the branch follows what
		// getLocalIpAddress finds. An address means that address is shown, with no device yet and
		// the open button visible; null means the no-Wi-Fi text and the settings button.
		String local = NetworkHelper.getLocalIpAddress();
		if (local != null) {
			assertFalse(local.startsWith("127."));
			assertEquals(local, status.getText().toString());
			assertEquals(a.getString(R.string.not_link_to_device), ip.getText().toString());
			assertEquals(View.GONE, wifi.getVisibility());
			assertEquals(View.VISIBLE, open.getVisibility());
		} else {
			assertEquals(a.getString(R.string.not_open_wifi_network), status.getText().toString());
			assertEquals(View.VISIBLE, wifi.getVisibility());
			assertEquals(View.GONE, open.getVisibility());
		}

		// The settings button opens com.android.settings only when it is installed.
		wifi.performClick();
		// With no settings package installed the click starts nothing; after the package and a
		// launcher resolve entry are registered, the same click starts that component.
		assertNull(shadowOf(a).getNextStartedActivity());
		PackageInfo settings = new PackageInfo();
		settings.packageName = "com.android.settings";
		shadowOf(a.getPackageManager()).installPackage(settings);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.android.settings");
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.android.settings";
		info.activityInfo.name = "com.android.settings.Settings";
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(launcher, info);
		wifi.performClick();
		assertEquals(new ComponentName("com.android.settings", "com.android.settings.Settings"),
				shadowOf(a).getNextStartedActivity().getComponent());
	}

	@Test
	public void discoveryTakesFirstPcAndSelectListsEachOnce() throws Exception {
		ControllerActivity3 a = home(null);
		// The first PC is announced twice, so a list of two after waiting shows that a repeated
		// address is kept once.
		Udp.announce("office-pc", "127.0.0.1");
		Udp.announce("office-pc", "127.0.0.1");
		Udp.announce("den-pc", "127.0.0.2");
		List<String> found = ReflectionHelpers.getField(a, "deviceIps");
		Udp.await(() -> found.size() == 2);
		assertEquals(View.VISIBLE, view(a, R.id.bi6ya1kk2kmq7s5524wefpx6ctc6p2).getVisibility());
		assertEquals(View.GONE, view(a, R.id.lvhyfenqxmejkwvv5vn2nq8r0iogd2).getVisibility());
		assertEquals("127.0.0.1", clickGrid(a, 0).getStringExtra("IP"));

		view(a, R.id.bi6ya1kk2kmq7s5524wefpx6ctc6p2).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ShadowAlertDialog shadow = shadowOf(dialog);
		assertArrayEquals(new CharSequence[] {"127.0.0.1", "127.0.0.2"}, shadow.getItems());
		shadow.clickOnItem(1);
		assertEquals("127.0.0.2", ((TextView) view(a, R.id.bc6v48apkx8m2bw1ceup7169q6t5ug)).getText().toString());
		assertEquals("127.0.0.2", clickGrid(a, 0).getStringExtra("IP"));
	}

	@Test
	public void modeGridOpensEachModeWithTheDeviceOrSaysNoDevice() {
		ControllerActivity3 none = home(null);
		// With no device the grid starts nothing and explains in a dialog instead.
		assertNull(clickGrid(none, 0));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(none.getString(R.string.not_device_dialog_wait), shadowOf(dialog).getMessage().toString());
		// Destroyed and removed from built now so the @After pass does not destroy it again.
		built.remove(0).pause().stop().destroy();

		ControllerActivity3 a = home(savedIp("127.0.0.1"));
		// Grid positions 0, 1 and 2 map to these screens in this order, each given the restored
		// IP.
		Class<?>[] modes = {TouchActivity.class, TouchActivity2.class, ControlActivity.class};
		for (int i = 0; i < modes.length; i++) {
			Intent intent = clickGrid(a, i);
			assertEquals(modes[i].getName(), intent.getComponent().getClassName());
			assertEquals("127.0.0.1", intent.getStringExtra("IP"));
		}
	}

	@Test
	public void openControlStartsControlActivityThatFindsThePc() throws Exception {
		ActivityController<ControllerActivity3> home = Robolectric.buildActivity(ControllerActivity3.class).setup();
		built.add(home);
		home.get().findViewById(R.id.lvhyfenqxmejkwvv5vn2nq8r0iogd2).performClick();
		Intent intent = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(ControlActivity.class.getName(), intent.getComponent().getClassName());

		// Home is paused before the control screen is set up and stopped after, the order Android
		// uses when one activity opens another.
		home.pause();
		ActivityController<ControlActivity> control = Robolectric.buildActivity(ControlActivity.class, intent).setup();
		built.add(control);
		home.stop();
		Udp.announce("office-pc", "127.0.0.1");
		// The control screen was opened without a device, so a title reading name:ip shows it
		// found the PC by itself.
		Udp.await(() -> "office-pc:127.0.0.1".equals(String.valueOf(control.get().getTitle())));
	}

	@Test
	public void menuItemOpensSettingsWithTheDevice() {
		ControllerActivity3 a = home(savedIp("127.0.0.1"));
		android.view.Menu menu = shadowOf(a).getOptionsMenu();
		// Item 0 of the options menu opens settings for the current device.
		a.onOptionsItemSelected(menu.getItem(0));
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("127.0.0.1", intent.getStringExtra("IP"));
	}

	@Test
	public void firstRunWritesPrefsAwardsFivePointsAndShowsBannerUnlessPaid() {
		ControllerActivity3 a = home(null);
		SharedPreferences prefs = a.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// The default true is returned only when the key is missing, so reading false proves the
		// first run wrote the flag.
		assertFalse(prefs.getBoolean("dh6p2175p65tosh9vrij5w2o55t0fg", true));
		assertEquals(5, YoumiPointsManager.queryPoints(a));
		LinearLayout banner = (LinearLayout) view(a, R.id.adViewLayout);
		// A single AdView child means the unpaid banner is in place.
		assertEquals(1, banner.getChildCount());
		assertTrue(banner.getChildAt(0) instanceof AdView);
		// The banner is a strip below the mode grid, which keeps room for its three modes.
		ShadowLooper.idleMainLooper();
		GridView grid = (GridView) view(a, R.id.no0t7crbn3ellwtb8g6m0hf1acl1jg);
		assertTrue(grid.getHeight() > 0);
		assertEquals(3, grid.getChildCount());

		// State is saved on destroy; the next start awards nothing more and, once paid, shows no ad.
		AppConfig.wordCount = 42;
		AppConfig.enabled = true;
		built.remove(0).pause().stop().destroy();
		// The 42 comes back as a long under its own key and the paid flag as true, both read
		// straight from the preferences file.
		assertEquals(42L, prefs.getLong("b8g6mgnz7gq277849ggcm5elpkcm7p", 0L));
		assertTrue(prefs.getBoolean("yx10p4i12a6l3vi2vhur12575ysgaz", false));
		ControllerActivity3 again = home(null);
		assertEquals(5, YoumiPointsManager.queryPoints(again));
		assertEquals(0, ((LinearLayout) view(again, R.id.adViewLayout)).getChildCount());
	}
}
