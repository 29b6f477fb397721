/*
 * Shows storybook HTML pages in a WebView, plays a background track for each chapter and lets the
 * page download new books. The page calls into Java through the methods exposed as "Android". The
 * WebViewClient picks the music each time a page starts loading. A download is prepared by
 * descarga, runs on the thread built by creaHilo and then calls descargaDefinitiva. Dialogs are
 * shown and hidden by sending integer codes in msg.arg1 to handler. The book catalogue is
 * libros.json in the app's external files folder, and each download result goes back to the page
 * as a numeric code through muestra_error.
 */
package com.calleria.cuentomusical;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	/** dialogo para mostrar la espera de la descarga */
	ProgressDialog pDialog;
	/** dialogo para mostrar la confirmación de descarga por conexión de datos */
	AlertDialog.Builder builder;
	/**
	 * Built in onCreate from builder once both buttons are set. It is shown for handler code 0 and
	 * dismissed for code 1.
	 */
	AlertDialog alert;
	/** la actividad actual de la app */
	Activity act;
	/** el navegador */
	CustomWebView navegador;
	/** ayuda con los mensajes entre hilos */
	Handler handler;
	/** hilo de descarga */
	Thread hilo;
	/** referencia al reproductor de audio */
	MediaPlayer player = null;
	/** última música reproducida */
	static String anterior_musica = null;
	/** referencia a las preferencias permanentes de la aplicación */
	SharedPreferences settings;
	/** nombre de las preferencias permanentes */
	public static final String PREFS_NAME = "PREFERENCIAS";

	/** parámetros de descarga. Se actualizan en el método descarga */
	private String id, nombre, version, direccion;
	/**
	 * Result code passed to muestra_error: 0 success, 1 mobile-data download declined, 2 I/O
	 * error, 3 malformed URL, 4 JSON error, 5 any other exception. It is written from the download
	 * thread and from the UI thread.
	 */
	private volatile int devuelve;

	/** Al crear la aplicación */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// para evitar que la pantalla se apague
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_main);

		// acceso a las preferencias
		settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		act = this;

		/** ayuda para la comunicación entre hilos */
		handler = new Handler() {
			// al recibir un mensaje
			public void handleMessage(Message msg) {
				// dispatchMessage calls handleMessage directly on the sender's thread, so the hop
				// through runOnUiThread is what lets the download thread and the JavaScript bridge
				// touch the dialogs.
				super.handleMessage(msg);
				act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The codes are 0 show the alert, 1 dismiss it, 2 show the progress
						// dialog, 3 dismiss it and 4 clear its message; any other code is ignored.
						switch (msg.arg1) {
						// acción general
						case 0:
							// mostrar alerta
							alert.show();
							break;
						case 1:
							// ocultar alerta
							alert.dismiss();
							break;
						case 2:
							// mostrar diálogo de progreso
							pDialog.show();
							break;
						case 3:
							// ocultar diálogo de progreso
							pDialog.dismiss();
							break;
						case 4:
							// modificar mensaje en el diálogo de progreso
							pDialog.setMessage("");
							break;
						default:
							break;
						}
					}
				});
			}
		};

		// Creación del diálogo de avisos de descarga
		builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setMessage("Va a descargarlo a través de la conexión de datos de su proveedor.\r\n"
				+ "¿Desea continuar?");
		// Accepting hides the alert and then starts a new download thread that uses the parameters
		// descarga stored earlier.
		builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// ocultar diálogo
				Message mesg = handler.obtainMessage();
				// OCULTAR_MENSAJE
				mesg.arg1 = 1;
				handler.dispatchMessage(mesg);
				// lanzar la descarga
				creaHilo();
				hilo.start();
			}
		});
		// Declining never creates a download thread; the page is only told code 1.
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// decir que se ha rechazado la descarga por conexión de datos
				devuelve = 1;
				navegador.loadUrl("javascript:muestra_error(" + devuelve + ")");
				// ocultar diálogo
				Message mesg = handler.obtainMessage();
				mesg.arg1 = 1;
				handler.dispatchMessage(mesg);
			}
		});
		alert = builder.create();

		// Creación del diálogo de progreso
		pDialog = new ProgressDialog(this);
		// Horizontal, non-indeterminate style lets setMax and setProgress in descargaDefinitiva
		// draw a bar counted in bytes. Being non-cancelable keeps it on screen until code 3
		// arrives.
		pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pDialog.setCancelable(false);
		pDialog.setIndeterminate(false);

		// en el caso de que no se haya creado el fichero de libros, crearlo
		File file = new File(getExternalFilesDir(null), "libros.json");
		// On first run, a catalogue with one bundled book is written, so libros_actuales finds a
		// "libros" array that descargaDefinitiva can append to. Failures are only logged.
		if (!file.exists()) {
			try {
				file.createNewFile();
				PrintStream ps = new PrintStream(file);
				// por defecto, contiene al menos el primer libro
				ps.println("{\"libros\":["
						+ "{\"id\":\"0\", "
						+ "\"nombre\":\"La caja de música olvidada\", "
						+ "\"version\":\"musical\", "
						+ "\"portada\":\"file:///android_asset/portada1.jpg\", "
						+ "\"url\":\"file:///android_asset/libro1.html\"}"
						+ "]}");
				ps.close();
			} catch (Exception ex) {
				Log.w("ExternalStorage", ex);
			}
		}

		// navegador
		navegador = findViewById(R.id.webView1);
		// activar javascript
		navegador.getSettings().setJavaScriptEnabled(true);
		// interfaz para el javascript
		navegador.addJavascriptInterface(this, "Android");
		// detector de gestos
		navegador.setGestureDetector(new GestureDetector(
				new CustomeGestureDetector(navegador)));
		// prioridad alta (para que carguen lo antes posible)
		navegador.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		navegador.setWebViewClient(new WebViewClient() {
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// si se está entrando en un capítulo
				if (url.contains("_capitulo")) {
					Log.e("url inicio", url);
					// guardar como el último capítulo visto
					SharedPreferences.Editor editor = settings.edit();
					// ultimoCapitulo reloads this URL later; commit writes it synchronously.
					editor.putString("ultimo_capitulo", url);
					editor.commit();

					// extraer el número de capítulo
					int numero = Integer.parseInt(url.substring(
							url.indexOf("_capitulo") + 9, url.lastIndexOf('.')));
					// cambiar la música
					tocaMusica(url.substring(0, url.lastIndexOf("/") + 1)
							+ "escena" + numero + ".mp3");
				} else
					// por defecto, la música de selección
					tocaMusica("file:///android_asset/escena5.mp3");
			}

			// Passing true also clears the disk cache, and this happens after every page load.
			public void onPageFinished(WebView view, String url) {
				Log.e("url fin", url);
				super.onPageFinished(view, url);
				// limpiar la caché
				view.clearCache(true);
			}
		});
		// cargar la web inicial
		navegador.loadUrl("file:///android_asset/index.html");
	}

	/** crea el menú */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/** al pulsar el botón atrás */
	@Override
	public void onBackPressed() {
		// si está en la primera página...
		if (navegador.getUrl().endsWith("index.html"))
			// salir de la actividad
			super.onBackPressed();
		else
			// si no, carga la página anterior
			navegador.loadUrl("javascript:atras()");
	}

	/** al perderse la app, se detiene la música */
	@Override
	public void onStop() {
		// The player is stopped but not released; when the same chapter is shown again, tocaMusica
		// finds it not playing and builds a new one through empieza_musica.
		if (player != null && player.isPlaying())
			player.stop();
		super.onStop();
	}

	/**
	 * navega a una URL (puede ser en local o en web)
	 * 
	 * @param url
	 *            URL destino
	 */
	@JavascriptInterface
	public void navega(final String url) {
		// Calls from JavaScript do not arrive on the UI thread, and the WebView must be driven
		// from it. descargaDefinitiva also uses this method to run "javascript:" URLs from its own
		// thread.
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				navegador.loadUrl(url);
			}
		});
	}

	/**
	 * Detiene o vuelve a empezar la música según la acción
	 * 
	 * @param accion
	 *            0 para detener, 1 para empezar
	 */
	@JavascriptInterface
	public void musica(int accion) {
		// Nothing happens while no player exists yet, and any accion other than 0 or 1 is ignored.
		if (player != null) {
			if (accion == 0) {
				// stop
				if (player.isPlaying()) {
					player.stop();
				}
			} else if (accion == 1) {
				// start
				if (!player.isPlaying()) {
					act.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Only chapter pages restart music here; the track is rebuilt from the
							// current URL in the same way onPageStarted does it.
							String url = navegador.getUrl();
							if (url.contains("_capitulo")) {
								int numero = Integer.parseInt(url.substring(url
										.indexOf("_capitulo") + 9, url.lastIndexOf('.')));
								tocaMusica(url.substring(0, url.lastIndexOf("/") + 1)
										+ "escena" + numero + ".mp3");
							}
						}
					});
				}
			}
		}
	}

	/** navega al último capítulo visto */
	@JavascriptInterface
	public void ultimoCapitulo() {
		// null means no chapter has been opened yet, and then nothing is loaded.
		String ultimo_capitulo = settings.getString("ultimo_capitulo", null);
		if (ultimo_capitulo != null) {
			navega(ultimo_capitulo);
		}
	}

	/**
	 * lista los libros actuales
	 * 
	 * @return json con la lista de libros
	 */
	@JavascriptInterface
	public String libros_actuales() {
		File file = new File(getExternalFilesDir(null), "libros.json");
		StringBuilder sb = new StringBuilder(512);
		// The file is read one char at a time with the platform default charset. On an
		// IOException, whatever was read so far is returned, which may be an empty string.
		try {
			Reader r = new FileReader(file);
			int c = 0;
			while ((c = r.read()) != -1) {
				sb.append((char) c);
			}
			r.close();
		} catch (IOException e) {
			// el fichero se crea en el onCreate si no existe
		}
		return sb.toString();
	}

	/**
	 * Descarga de un libro nuevo de la web. Si se navega con wifi, empieza la
	 * descarga. Si no, avisa con un dialogo y si se acepta, se empieza la
	 * descarga.
	 * 
	 * @param id
	 *            identificador del libro
	 * @param nombre
	 *            nombre del libro para mostrar en el progressdialog
	 * @param version
	 *            descripción de la versión del libro
	 * @param direccion
	 *            URL del zip que contiene todo el libro
	 */
	@JavascriptInterface
	public void descarga(String id, String nombre, String version,
			String direccion) {
		// resetear el valor de devolución
		devuelve = 0;
		// actualizar los datos de descarga
		this.id = id;
		// These are stored in fields because the download thread reads them later. A new call made
		// before that thread finishes replaces them.
		this.nombre = nombre;
		this.version = version;
		this.direccion = direccion;

		// comprobar si el usuario está conectado por wifi
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Only a connected Wi-Fi network starts the download at once; otherwise the alert asks
		// first, and its buttons decide.
		if (!mWifi.isConnected()) {
			// aviso de descarga por datos
			Message mesg = handler.obtainMessage();
			// MOSTRAR_MENSAJE
			mesg.arg1 = 0;
			handler.dispatchMessage(mesg);
		} else {
			// descarga
			creaHilo();
			hilo.start();
		}
	}

	/**
	 * Descarga el libro, llamado desde el hilo de descarga
	 */
	public void descargaDefinitiva() {
		try {
			URL url = new URL(direccion);
			HttpURLConnection urlConnection = (HttpURLConnection) url
					.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(false);
			// Connecting and each read wait at most 10 seconds before an IOException reaches the
			// code 2 branch.
			urlConnection.setConnectTimeout(10000);
			urlConnection.setReadTimeout(10000);

			urlConnection.connect();

			// nombre del fichero a partir de la URL
			String nombre_libro = direccion.substring(
					direccion.lastIndexOf('/') + 1, direccion.length());
			// guardar el fichero en la carpeta externa de la aplicación
			File file = new File(getExternalFilesDir(null), nombre_libro);
			// nombre_libro is the last path segment of the URL, for example ".../libro2.zip" gives
			// "libro2.zip", and the zip is saved under that name in the external files folder.
			InputStream inputStream = urlConnection.getInputStream();
			FileOutputStream fileOutput = new FileOutputStream(file);
			// tamaño del fichero a descargar (para la barra de progreso)
			int totalSize = urlConnection.getContentLength();
			int downloadedSize = 0;

			// ajustar el progressdialog
			pDialog.setMessage("Descargando " + nombre);
			// The bar's maximum is the size the server reports, and the loop below advances it by
			// the bytes written.
			pDialog.setMax(totalSize);
			// MOSTRAR_BARRA_PROGRESO
			Message mesg = handler.obtainMessage();
			mesg.arg1 = 2;
			handler.dispatchMessage(mesg);

			// el buffer es de 1MB
			byte[] buffer = new byte[1048576];
			// The loop reads up to 1 MiB per call and stops once read returns -1 at the end of the
			// stream.
			int bufferLength = 0;

			// realizar la descarga
			while ((bufferLength = inputStream.read(buffer)) > 0) {
				fileOutput.write(buffer, 0, bufferLength);
				downloadedSize += bufferLength;
				// actualizar la barra de progreso
				pDialog.setProgress(downloadedSize);
			}
			fileOutput.close();
			inputStream.close();
			urlConnection.disconnect();
			// descomprimir y crear todos los ficheros
			act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					pDialog.setMessage("Descomprimiendo " + nombre);
				}
			});
			// The archive is unpacked into the external files folder and then deleted.
			Decompress descompresor = new Decompress(file.getAbsolutePath(),
					getExternalFilesDir(null).getAbsolutePath() + "/");
			descompresor.unzip();
			// borrar el zip
			file.delete();

			// actualizar la lista de libros
			String json = libros_actuales();
			// cargar en JSONObject
			JSONObject jObject = new JSONObject(json);
			// extraer el array de libros
			JSONArray jarray = jObject.getJSONArray("libros");
			// crear el objeto para el nuevo libro y añadirlo al final
			JSONObject libro = new JSONObject();
			libro.put("id", id);
			libro.put("nombre", nombre);
			libro.put("version", version);
			// The entry expects the archive to hold a folder named after the zip without its
			// extension. For example, "libro2.zip" with id "2" gives ".../libro2/portada2.jpg" and
			// ".../libro2/libro2.html".
			String ruta_libro = "file://" + getExternalFilesDir(null)
					+ "/"
					+ nombre_libro.substring(0, nombre_libro.lastIndexOf('.'))
					+ "/";
			// el jpg y el html deberán coincidir con el id
			libro.put("portada", ruta_libro + "portada" + id + ".jpg");
			libro.put("url", ruta_libro + "libro" + id + ".html");
			jarray.put(libro);

			// volver a escribir el JSON actualizado
			File libros = new File(getExternalFilesDir(null), "libros.json");
			FileOutputStream fos = new FileOutputStream(libros);
			fos.write(jObject.toString().getBytes());
			fos.close();
		} catch (JSONException e) {
			devuelve = 4;
		} catch (MalformedURLException e) {
			devuelve = 3;
		} catch (IOException e) {
			devuelve = 2;
		} catch (Exception e) {
			devuelve = 5;
		} finally {
			// OCULTAR_BARRA_PROGRESO
			Message mesg = handler.obtainMessage();
			mesg.arg1 = 3;
			handler.dispatchMessage(mesg);
		}
		// After a success devuelve is still 0, the value descarga reset it to, so the page
		// receives 0.
		navega("javascript:muestra_error(" + devuelve + ")");
	}

	/**
	 * Comprueba si la música a reproducir es la actual o una nueva
	 * 
	 * @param fichero
	 *            ruta del fichero
	 */
	private void tocaMusica(String fichero) {
		// si es un audio diferente
		if (!fichero.equals(anterior_musica)) {
			// detener el anterior y cargar el nuevo
			if (player != null)
				player.stop();
			// anterior_musica is static, so it is shared by every instance of this activity. A
			// different file always restarts playback from the beginning.
			empieza_musica(fichero);
			// guardar el valor
			anterior_musica = fichero;
		} else {
			// si no está tocando, reproducir
			if (player == null || !player.isPlaying()) {
				// The same file is only restarted when it is not already playing, so revisiting a
				// chapter keeps its track running.
				empieza_musica(fichero);
			}
		}
	}

	/**
	 * Método que reproduce el sonido pasado y actualiza el player que se está
	 * empleando
	 * 
	 * @param fichero
	 *            ruta del fichero a reproducir
	 */
	private void empieza_musica(String fichero) {
		try {
			// liberar el anterior
			if (player != null)
				player.release();
			// The old player is released before a new one replaces it, so only one MediaPlayer is
			// held at a time.
			player = new MediaPlayer();
			// si atiende a un fichero en el assets
			if (fichero.contains("asset")) {
				// obtener su referencia
				AssetFileDescriptor afd = getAssets().openFd(
						fichero.substring(fichero.lastIndexOf('/') + 1));
				// cargar el fichero
				player.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getLength());
				// Only the part after the last slash is passed to openFd, so the file must sit at
				// the top level of the assets, stored uncompressed. prepare below loads
				// synchronously, and any failure is only printed.
				afd.close();
			} else {
				// cargar el fichero
				player.setDataSource(this, Uri.parse(fichero));
			}
			// preparar el fichero
			player.prepare();
			// empezar a reproducir
			player.start();
		} catch (Exception ex) {
			System.out.println(ex);
		}
	}

	/**
	 * Crea el hilo para la descarga
	 */
	public void creaHilo() {
		// A new Thread is built on every call because a Thread can be started only once.
		hilo = new Thread(new Runnable() {
			public void run() {
				descargaDefinitiva();
			}
		});
	}

}
