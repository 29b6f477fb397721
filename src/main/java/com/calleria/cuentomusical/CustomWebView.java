/*
 * Extends WebView so that every touch event is first copied to an optional GestureDetector and
 * then handled by the WebView as usual. The detector is attached after construction through
 * setGestureDetector.
 */
package com.calleria.cuentomusical;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

/** Navegador que pasa sus toques al detector de gestos */
public class CustomWebView extends WebView {

	/** detector de gestos que recibe los toques */
	GestureDetector detector;

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param detector
	 *            detector de gestos que recibirá los toques
	 */
	public void setGestureDetector(GestureDetector detector) {
		this.detector = detector;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Until a detector is set, touches go only to the WebView.
		if (detector != null)
			detector.onTouchEvent(event);
		// The detector's result is ignored, so the WebView always gets the event too and keeps its
		// own scrolling and link handling alongside gesture detection.
		return super.onTouchEvent(event);
	}
}
