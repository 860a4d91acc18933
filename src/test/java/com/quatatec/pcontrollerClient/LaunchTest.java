/*
 * Starts each of three launcher screens and checks that one of its own views is in the inflated
 * layout.
 */
package com.quatatec.pcontrollerClient;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/**
	 * The finally block tears the screen down even when the view is missing, so a failed check
	 * does not leave it running into the next launch.
	 */
	private void launch(Class<? extends Activity> launcher, int viewId) {
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher).setup();
		try {
			assertNotNull(controller.get().findViewById(viewId));
		} finally {
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void launchersShowTheirScreens() {
		launch(ControllerActivity3.class, R.id.no0t7crbn3ellwtb8g6m0hf1acl1jg);
		launch(MainActivity.class, R.id.touchButton);
		launch(ControllerActivity2.class, R.id.btn_ok);
	}
}
