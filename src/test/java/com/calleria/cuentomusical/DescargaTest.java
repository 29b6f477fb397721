/*
 * Runs MainActivity.descarga under Robolectric against a real local HTTP server started from
 * Tienda, with the wifi state faked per test. Each test sets the wifi state, asks for a zip URL,
 * then drains the main looper and waits for the activity's background thread hilo. It then checks
 * the javascript:muestra_error(n) URL the WebView ends on, together with the files and book list
 * left in the external files folder. The tests assert these codes: 0 after a completed download, 1
 * when the user declines on a non-wifi connection, 2 for a book the store lacks, and 3 for a
 * malformed URL.
 */
package com.calleria.cuentomusical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tienda.Tienda;

@RunWith(RobolectricTestRunner.class)
public class DescargaTest {

	HttpServer tienda;
	String direccion;
	MainActivity actividad;
	File carpeta;

	@Before
	public void arranca() throws Exception {
		// Port 0 lets the server pick a free port, so direccion is built from the port it actually
		// got.
		tienda = Tienda.arranca(0);
		direccion = "http://localhost:" + tienda.getAddress().getPort() + "/";
		actividad = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Downloaded books and libros.json are expected in this folder.
		carpeta = actividad.getExternalFilesDir(null);
	}

	@After
	public void para() {
		// A zero delay frees the port at once, before the next test starts its own server.
		tienda.stop(0);
	}

	void wifi(boolean conectado) {
		ConnectivityManager conexiones = (ConnectivityManager) actividad
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = conexiones.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Only the shadow's status changes; the test without wifi expects this to make descarga
		// ask before downloading.
		shadowOf(wifi).setConnectionStatus(conectado ? NetworkInfo.State.CONNECTED
				: NetworkInfo.State.DISCONNECTED);
	}

	/** descarga como lo pide la página de la tienda y espera a que acabe */
	void descarga(String zip) throws Exception {
		actividad.descarga("2", "El reloj que cantaba", "musical", zip);
		termina();
	}

	/**
	 * The first idle runs work already posted to the main thread, which may start hilo. The join
	 * waits up to 20 s for the download thread. The second idle runs whatever that thread posted
	 * back, such as the final WebView URL.
	 */
	void termina() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		if (actividad.hilo != null)
			actividad.hilo.join(20000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void conWifiDescargaYAnadeElLibro() throws Exception {
		wifi(true);
		descarga(direccion + "libro2.zip");
		assertEquals("javascript:muestra_error(0)", actividad.navegador.getUrl());
		assertTrue(new File(carpeta, "libro2/libro2.html").exists());
		assertTrue(new File(carpeta, "libro2/escena1.mp3").exists());
		// The zip itself must be removed once it has been extracted.
		assertFalse(new File(carpeta, "libro2.zip").exists());
		JSONArray libros = new JSONObject(actividad.libros_actuales()).getJSONArray("libros");
		// Two books are expected: the built-in book with id "0" and the downloaded one.
		assertEquals(2, libros.length());
		assertEquals("0", libros.getJSONObject(0).getString("id"));
		String ruta = "file://" + carpeta + "/libro2/";
		assertEquals(ruta + "portada2.jpg", libros.getJSONObject(1).getString("portada"));
		assertEquals(ruta + "libro2.html", libros.getJSONObject(1).getString("url"));
	}

	@Test
	public void sinWifiPreguntaAntes() throws Exception {
		wifi(false);
		descarga(direccion + "libro2.zip");
		assertTrue(actividad.alert.isShowing());
		// Declining must report code 1, start no thread and close the dialog.
		actividad.alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		termina();
		assertEquals("javascript:muestra_error(1)", actividad.navegador.getUrl());
		assertNull(actividad.hilo);
		assertFalse(actividad.alert.isShowing());

		// The same activity is reused, so a second request shows the dialog again, and accepting
		// it completes the download.
		descarga(direccion + "libro2.zip");
		actividad.alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		termina();
		assertEquals("javascript:muestra_error(0)", actividad.navegador.getUrl());
		assertTrue(new File(carpeta, "libro2/libro2.html").exists());
	}

	@Test
	public void unaDireccionMalaOUnLibroQueFaltaDanSuError() throws Exception {
		wifi(true);
		// A malformed URL gives code 3. The missing libro9 gets a 404 from the server and gives
		// code 2, and neither adds a book.
		descarga("esto no es una url");
		assertEquals("javascript:muestra_error(3)", actividad.navegador.getUrl());
		descarga(direccion + "libro9.zip");
		assertEquals("javascript:muestra_error(2)", actividad.navegador.getUrl());
		assertEquals(1, new JSONObject(actividad.libros_actuales()).getJSONArray("libros").length());
	}
}
