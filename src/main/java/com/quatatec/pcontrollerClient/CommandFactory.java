package com.quatatec.pcontrollerClient;

import android.view.MotionEvent;

/**
 * Each builder returns a flat run of tags with no enclosing root. The first tag names the event
 * type and always holds "1". Values are concatenated as given.
 */
public class CommandFactory {
	public static String buildKeyEvent(long downTime, long eventTime,
			int action, int keycode) {
		String keyEventString = "";
		String tags = "1";
		keyEventString = keyEventString + "<keyEvent>" + tags + "</keyEvent>";
		keyEventString = keyEventString + "<action>" + action + "</action>";

		keyEventString = keyEventString + "<keycode>" + keycode + "</keycode>";
		keyEventString = keyEventString + "<downTime>" + downTime
				+ "</downTime>";
		keyEventString = keyEventString + "<eventTime>" + eventTime
				+ "</eventTime>";
		return keyEventString;
	}

	/**
	 * x and y are passed through unscaled, unlike buildTouchEvent.
	 */
	public static String buildMouseEvent(long downTime, long eventTime,
			int action, float x, float y) {
		String keyEventString = "";
		String tags = "1";
		keyEventString = keyEventString + "<MouseEvent>" + tags
				+ "</MouseEvent>";
		keyEventString = keyEventString + "<action>" + action + "</action>";

		keyEventString = keyEventString + "<downTime>" + downTime
				+ "</downTime>";
		keyEventString = keyEventString + "<eventTime>" + eventTime
				+ "</eventTime>";
		keyEventString = keyEventString + "<x>" + x + "</x>";
		keyEventString = keyEventString + "<y>" + y + "</y>";
		return keyEventString;
	}

	public static String buildStringEvent(String string) {
		String keyEventString = "";
		String tags = "1";
		keyEventString = keyEventString + "<" + "StringEvent" + ">" + tags
				+ "</" + "StringEvent" + ">";

		keyEventString = keyEventString + "<" + "string" + ">" + string + "</"
				+ "string" + ">";

		return keyEventString;
	}

	public static String buildSpecialKeyEvent(String key) {
		String keyEventString = "";
		String tags = "1";
		keyEventString = keyEventString + "<" + "SpecialKeyEvent" + ">" + tags
				+ "</" + "SpecialKeyEvent" + ">";

		keyEventString = keyEventString + "<" + "key" + ">" + key + "</"
				+ "key" + ">";

		return keyEventString;
	}

	public static String buildMouseSettingEvent(String action,int value) {
		String keyEventString = "";
		String tags = "1";
		keyEventString = keyEventString + "<MouseSetting>" + tags
				+ "</MouseSetting>";

		keyEventString = keyEventString + "<action>" + action+ "</action>";

		keyEventString = keyEventString + "<value>" + value + "</value>";

		return keyEventString;
	}
	
	
	public static String buildTouchEvent(MotionEvent event, int screenWidth,int screenHeight) {
		String keyEventString = "";
		long downTime = event.getDownTime();
		long eventTime = event.getEventTime();
		// The raw action is sent, so pointer-down and pointer-up values still carry the pointer
		// index bits.
		int action = event.getAction();
		int pointerCount = event.getPointerCount();
		
		String tag = "TouchEvent";
		String tags = "1";
		keyEventString = keyEventString + "<" + tag + ">" + tags + "</" + tag
				+ ">";
		keyEventString = keyEventString + "<" + "action" + ">" + action + "</"
				+ "action" + ">";
		keyEventString = keyEventString + "<" + "downTime" + ">" + downTime
				+ "</" + "downTime" + ">";
		keyEventString = keyEventString + "<" + "eventTime" + ">" + eventTime
				+ "</" + "eventTime" + ">";
		keyEventString = keyEventString + "<" + "pointerCount" + ">"
				+ pointerCount + "</" + "pointerCount" + ">";
		// One pointerId, x, y group follows per pointer, in index order, so the receiver reads as
		// many groups as pointerCount says.
		for (int i = 0; i < pointerCount; i++) {
			int id = event.getPointerId(i);
			// coordinates are sent relative to the screen size
			float xPoint = event.getX(i);
			// Float division gives a fraction of the screen: x 540 on width 1080 gives 0.5. A
			// width of 0 gives Infinity or NaN, not an exception.
			xPoint = xPoint / screenWidth;
			float yPoint = event.getY(i);
			yPoint = yPoint / screenHeight;
			keyEventString = keyEventString + "<" + "pointerId" + ">" + id
					+ "</" + "pointerId" + ">";
			keyEventString = keyEventString + "<" + "x" + ">" + xPoint + "</"
					+ "x" + ">";
			keyEventString = keyEventString + "<" + "y" + ">" + yPoint + "</"
					+ "y" + ">";
		}
		return keyEventString;
	}
	
	public static String buildMouseFlashEvent(long downTime, long eventTime,
			int action, float x, float y) {
		String keyEventString = "";
		String tags = "1";
		keyEventString = keyEventString + "<MouseFlashEvent>" + tags
				+ "</MouseFlashEvent>";
		keyEventString = keyEventString + "<action>" + action + "</action>";

		keyEventString = keyEventString + "<downTime>" + downTime
				+ "</downTime>";
		keyEventString = keyEventString + "<eventTime>" + eventTime
				+ "</eventTime>";
		// The "+1" here is string concatenation, so the count is always "1". The pointerId is also
		// fixed at 1, and x, y are not scaled.
		keyEventString = keyEventString + "<" + "pointerCount" + ">"+1 
				+ "</" + "pointerCount" + ">";
		
			keyEventString = keyEventString + "<" + "pointerId" + ">" + 1
					+ "</" + "pointerId" + ">";
			keyEventString = keyEventString + "<" + "x" + ">" + x + "</"
					+ "x" + ">";
			keyEventString = keyEventString + "<" + "y" + ">" + y + "</"
					+ "y" + ">";
		return keyEventString;
	}
}
