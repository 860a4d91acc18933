package com.quatatec.pcontrollerClient;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Not part of the suite (its name matches no test pattern): the README runs it by hand, with
 * mvn -B test -Dtest=ServerRun, against a PC server. It starts the home screen as the launcher
 * does, waits for the first PC it finds, opens the mouse screen for it and presses Home there.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerRun {
	@Test
	public void homeScreenFindsServerAndMouseScreenSendsHome() throws Exception {
		ActivityController<ControllerActivity3> home = Robolectric.buildActivity(ControllerActivity3.class).setup();
		ControllerActivity3 a = home.get();
		// Waits until the device selector shows, which happens once a PC has answered.
		Udp.await(() -> a.findViewById(R.id.bi6ya1kk2kmq7s5524wefpx6ctc6p2).getVisibility() == View.VISIBLE);
		// Gives posted label updates up to five seconds of looper time before they are printed.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		System.out.println("home screen: " + ((TextView) a.findViewById(R.id.ngs3e799v2c1qma5brprjg7yd4a79t)).getText()
				+ ", device " + ((TextView) a.findViewById(R.id.bc6v48apkx8m2bw1ceup7169q6t5ug)).getText());

		((GridView) a.findViewById(R.id.no0t7crbn3ellwtb8g6m0hf1acl1jg)).performItemClick(null, 0, 0);
		Intent intent = shadowOf(a).getNextStartedActivity();
		// Paused, then the mouse screen is set up, then stopped, as Android orders a screen
		// change.
		home.pause();
		ActivityController<TouchActivity> mouse = Robolectric.buildActivity(TouchActivity.class, intent).setup();
		home.stop();
		// The first key of the mouse screen, which sends Home (key code 3).
		View homeKey = mouse.get().findViewById(R.id.lz1sjyjek8eg7y60cu9ls2pyzu77zd);
		Udp.touch(homeKey, MotionEvent.ACTION_DOWN, 1, 1);
		Udp.touch(homeKey, MotionEvent.ACTION_UP, 1, 1);
		System.out.println("mouse screen sent Home to " + intent.getStringExtra("IP"));
		// Gives the sender time to send both events before the screen is destroyed.
		Thread.sleep(500);
		mouse.pause().stop().destroy();
		// The home screen was already paused and stopped, so only destroy is left.
		home.destroy();
	}
}
