/*
 * Turns quick single-finger horizontal swipes on the WebView into calls to the page's JavaScript.
 * A swipe to the left calls siguiente(), and a swipe to the right calls anterior().
 */
package com.calleria.cuentomusical;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

/** Implementación de un detector de gestos por extensión de SimpleOnGestureListener */
public class CustomeGestureDetector extends GestureDetector.SimpleOnGestureListener {

	/**
	 * The WebView that receives the JavaScript calls; it is set once, in the constructor.
	 */
	WebView navegador;

	/**
	 * @param navegador
	 *            referencia al navegador
	 */
	public CustomeGestureDetector(WebView navegador) {
		this.navegador = navegador;
	}

	/**
	 * A fling counts only when the finger travels more than 100 pixels horizontally and the
	 * horizontal speed is above 800; for example, going from x=500 to x=350 with velocityX -1200
	 * gives 150 > 100 and calls siguiente(). Returning true tells the GestureDetector that the
	 * fling was consumed.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// indicador de si se ha desplazado
		boolean desplazado = false;
		// solo si no se tocan con más de un dedo
		if (e1 != null && e2 != null && e1.getPointerCount() <= 1
				&& e2.getPointerCount() <= 1) {
			// If loadUrl throws, the exception is swallowed before desplazado is set, so the fling
			// is reported as not consumed.
			try {
				// desplazado hacia la izquierda
				if (e1.getX() - e2.getX() > 100
						&& Math.abs(velocityX) > 800) {
					navegador.loadUrl("javascript:siguiente()");
					// desplazado a la izquierda
					desplazado = true;
				}
				// desplazado hacia la derecha
				else if (e2.getX() - e1.getX() > 100
						&& Math.abs(velocityX) > 800) {
					navegador.loadUrl("javascript:anterior()");
					// desplazado a la derecha
					desplazado = true;
				}
			} catch (Exception e) {
			}
		}
		return desplazado;
	}
}
