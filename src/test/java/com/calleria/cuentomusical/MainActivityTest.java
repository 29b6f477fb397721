/*
 * Drives MainActivity under Robolectric through its WebView, its WebViewClient, touch events, the
 * back key and the activity lifecycle. It checks which URL the WebView ends on and which music
 * track plays. The static field anterior_musica and a fake media player setup are reset before
 * each test, so tests don't depend on each other's playback.
 */
package com.calleria.cuentomusical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static final String CAPITULO = "file:///android_asset/libro1_capitulo2.html";

	ActivityController<MainActivity> controlador;
	MainActivity actividad;

	@Before
	public void arranca() {
		// The field is static and outlives each activity within the same JVM, so it is cleared to
		// keep one test's track from leaking into the next.
		MainActivity.anterior_musica = null;
		// Every data source reports 1000 ms of duration and no preparation delay, so players
		// created by the activity can be prepared and started.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		controlador = Robolectric.buildActivity(MainActivity.class).setup();
		actividad = controlador.get();
	}

	/** entra en una página como lo hace el navegador */
	void entra(String url) {
		actividad.navegador.loadUrl(url);
		// Robolectric's WebView does not call the client when a URL is loaded, so onPageStarted is
		// invoked here by hand to trigger the activity's page handling.
		WebViewClient cliente = shadowOf(actividad.navegador).getWebViewClient();
		cliente.onPageStarted(actividad.navegador, url, null);
	}

	@Test
	public void abreElEstanteConElPrimerLibro() throws Exception {
		assertEquals("file:///android_asset/index.html", actividad.navegador.getUrl());
		assertTrue((actividad.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		File json = new File(actividad.getExternalFilesDir(null), "libros.json");
		JSONObject libro = new JSONObject(new String(Files.readAllBytes(json.toPath())))
				.getJSONArray("libros").getJSONObject(0);
		assertEquals("0", libro.getString("id"));
		assertEquals("file:///android_asset/libro1.html", libro.getString("url"));
		assertEquals(libro.toString(), new JSONObject(actividad.libros_actuales())
				.getJSONArray("libros").getJSONObject(0).toString());
		assertTrue(actividad.onCreateOptionsMenu(new RoboMenu(actividad)));
	}

	@Test
	public void elCapituloGuardaSuPaginaYTocaSuMusica() {
		entra("file:///android_asset/libro1.html");
		// Opening the book's first page sets escena5 as the track, and ultimoCapitulo then reopens
		// that same page.
		assertEquals("file:///android_asset/escena5.mp3", MainActivity.anterior_musica);
		actividad.ultimoCapitulo();
		assertEquals("file:///android_asset/libro1.html", actividad.navegador.getUrl());

		entra(CAPITULO);
		assertEquals("file:///android_asset/escena2.mp3", MainActivity.anterior_musica);
		assertTrue(actividad.player.isPlaying());
		// After leaving for the shelf, ultimoCapitulo must come back to the stored chapter.
		actividad.navega("file:///android_asset/index.html");
		actividad.ultimoCapitulo();
		assertEquals(CAPITULO, actividad.navegador.getUrl());

		// un capítulo sin su música no llega a empezarla
		ShadowMediaPlayer.setCreateListener((reproductor, sombra) -> sombra
				.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
		entra("file:///android_asset/libro1_capitulo3.html");
		assertFalse(actividad.player.isPlaying());
	}

	@Test
	public void deslizarPasaLaPagina() {
		// A move from x=400 to x=100 turns the page forward, and the reverse move turns it back.
		desliza(400, 100);
		assertEquals("javascript:siguiente()", actividad.navegador.getUrl());
		desliza(100, 400);
		assertEquals("javascript:anterior()", actividad.navegador.getUrl());
	}

	void desliza(float desde, float hasta) {
		long t = SystemClock.uptimeMillis();
		// All three events share down time t, and the finger covers 300 px in 20 ms (about 15 px
		// per ms), with the MOVE at the midpoint after 10 ms.
		toca(t, MotionEvent.ACTION_DOWN, desde, t);
		toca(t, MotionEvent.ACTION_MOVE, (desde + hasta) / 2, t + 10);
		toca(t, MotionEvent.ACTION_UP, hasta, t + 20);
	}

	void toca(long inicio, int accion, float x, long t) {
		// The arguments are downTime, eventTime, action, x, a fixed y of 200 and metaState 0.
		// After dispatch the event is recycled back to the pool.
		MotionEvent evento = MotionEvent.obtain(inicio, t, accion, x, 200, 0);
		actividad.navegador.dispatchTouchEvent(evento);
		evento.recycle();
	}

	@Test
	public void atrasSaleSoloDelEstante() {
		entra(CAPITULO);
		// On a chapter, back is handed to the page's atras() and the activity stays open. Only on
		// the shelf page does back finish the activity.
		actividad.onBackPressed();
		assertEquals("javascript:atras()", actividad.navegador.getUrl());
		assertFalse(actividad.isFinishing());
		actividad.navega("file:///android_asset/index.html");
		actividad.onBackPressed();
		assertTrue(actividad.isFinishing());
	}

	@Test
	public void laMusicaSeParaYVuelve() {
		entra(CAPITULO);
		// musica(0) stops playback. musica(1) replaces the player with a new one playing the same
		// remembered track, and the old one is released into the END state.
		actividad.musica(0);
		assertFalse(actividad.player.isPlaying());
		MediaPlayer parado = actividad.player;
		actividad.musica(1);
		assertTrue(actividad.player.isPlaying());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(parado).getState());
		assertEquals("file:///android_asset/escena2.mp3", MainActivity.anterior_musica);
		// Pausing and stopping the activity must stop playback.
		controlador.pause().stop();
		assertFalse(actividad.player.isPlaying());
	}
}
