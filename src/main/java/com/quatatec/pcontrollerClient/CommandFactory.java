/*
 * Turns input events into text messages made of flat XML-style elements with no enclosing root.
 * Each builder starts with a marker element named for the event kind and holding 1, then appends
 * that kind's fields in a fixed order, so the first tag identifies the kind. Values go in through
 * plain string concatenation, with nothing escaped.
 */
package com.quatatec.pcontrollerClient;

import android.view.MotionEvent;

public class CommandFactory {
	/**
	 * For downTime 10, eventTime 20, action 0 and keycode 66 this yields
	 * <keyEvent>1</keyEvent><action>0</action><keycode>66</keycode><downTime>10</downTime><eventTime>20</eventTime>;
	 * this marker alone starts with a lower-case letter.
	 */
	public static String buildKeyEvent(long downTime, long eventTime,
			int action, int keycode) {
		String eventString = "";
		String tags = "1";
		eventString = eventString + "<keyEvent>" + tags + "</keyEvent>";
		eventString = eventString + "<action>" + action + "</action>";

		eventString = eventString + "<keycode>" + keycode + "</keycode>";
		eventString = eventString + "<downTime>" + downTime
				+ "</downTime>";
		eventString = eventString + "<eventTime>" + eventTime
				+ "</eventTime>";
		return eventString;
	}

	/**
	 * Coordinates are written as given, in Java float form such as 3.0, with no scaling by screen
	 * size.
	 */
	public static String buildMouseEvent(long downTime, long eventTime,
			int action, float x, float y) {
		String eventString = "";
		String tags = "1";
		eventString = eventString + "<MouseEvent>" + tags
				+ "</MouseEvent>";
		eventString = eventString + "<action>" + action + "</action>";

		eventString = eventString + "<downTime>" + downTime
				+ "</downTime>";
		eventString = eventString + "<eventTime>" + eventTime
				+ "</eventTime>";
		eventString = eventString + "<x>" + x + "</x>";
		eventString = eventString + "<y>" + y + "</y>";
		return eventString;
	}

	/**
	 * The argument is inserted verbatim; a null argument becomes the text null.
	 */
	public static String buildStringEvent(String string) {
		String eventString = "";
		String tags = "1";
		eventString = eventString + "<" + "StringEvent" + ">" + tags
				+ "</" + "StringEvent" + ">";

		eventString = eventString + "<" + "string" + ">" + string + "</"
				+ "string" + ">";

		return eventString;
	}

	public static String buildSpecialKeyEvent(String key) {
		String eventString = "";
		String tags = "1";
		eventString = eventString + "<" + "SpecialKeyEvent" + ">" + tags
				+ "</" + "SpecialKeyEvent" + ">";

		eventString = eventString + "<" + "key" + ">" + key + "</"
				+ "key" + ">";

		return eventString;
	}

	public static String buildMouseSettingEvent(String action,int value) {
		String eventString = "";
		String tags = "1";
		eventString = eventString + "<MouseSetting>" + tags
				+ "</MouseSetting>";

		eventString = eventString + "<action>" + action+ "</action>";

		eventString = eventString + "<value>" + value + "</value>";

		return eventString;
	}
	
	
	/**
	 * Reads the times, action and pointer count from the MotionEvent, then writes one pointerId,
	 * x, y triple per pointer in index order. getAction() is the raw value, so for a secondary
	 * pointer going down or up it also carries the pointer index bits.
	 */
	public static String buildTouchEvent(MotionEvent event, int screenWidth,int screenHeight) {
		String eventString = "";
		long downTime = event.getDownTime();
		long eventTime = event.getEventTime();
		int action = event.getAction();
		int pointerCount = event.getPointerCount();
		
		String tag = "TouchEvent";
		String tags = "1";
		eventString = eventString + "<" + tag + ">" + tags + "</" + tag
				+ ">";
		eventString = eventString + "<" + "action" + ">" + action + "</"
				+ "action" + ">";
		eventString = eventString + "<" + "downTime" + ">" + downTime
				+ "</" + "downTime" + ">";
		eventString = eventString + "<" + "eventTime" + ">" + eventTime
				+ "</" + "eventTime" + ">";
		eventString = eventString + "<" + "pointerCount" + ">"
				+ pointerCount + "</" + "pointerCount" + ">";
		for (int i = 0; i < pointerCount; i++) {
			int id = event.getPointerId(i);
			// coordinates are sent relative to the screen size
			float xPoint = event.getX(i);
			// Dividing by the screen size gives a fraction, e.g. x 540 on a width of 1080 becomes
			// 0.5; a width of zero yields Infinity or NaN rather than an exception.
			xPoint = xPoint / screenWidth;
			float yPoint = event.getY(i);
			yPoint = yPoint / screenHeight;
			eventString = eventString + "<" + "pointerId" + ">" + id
					+ "</" + "pointerId" + ">";
			eventString = eventString + "<" + "x" + ">" + xPoint + "</"
					+ "x" + ">";
			eventString = eventString + "<" + "y" + ">" + yPoint + "</"
					+ "y" + ">";
		}
		return eventString;
	}
	
	/**
	 * Uses the touch message layout with pointerCount and pointerId both fixed at 1; x and y are
	 * written unscaled, as passed.
	 */
	public static String buildMouseFlashEvent(long downTime, long eventTime,
			int action, float x, float y) {
		String eventString = "";
		String tags = "1";
		eventString = eventString + "<MouseFlashEvent>" + tags
				+ "</MouseFlashEvent>";
		eventString = eventString + "<action>" + action + "</action>";

		eventString = eventString + "<downTime>" + downTime
				+ "</downTime>";
		eventString = eventString + "<eventTime>" + eventTime
				+ "</eventTime>";
		// Because the left operand is already a String, +1 appends the character 1 rather than
		// adding.
		eventString = eventString + "<" + "pointerCount" + ">"+1 
				+ "</" + "pointerCount" + ">";
		
			eventString = eventString + "<" + "pointerId" + ">" + 1
					+ "</" + "pointerId" + ">";
			eventString = eventString + "<" + "x" + ">" + x + "</"
					+ "x" + ">";
			eventString = eventString + "<" + "y" + ">" + y + "</"
					+ "y" + ">";
		return eventString;
	}
}
