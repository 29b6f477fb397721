/*
 * Sustituto de la tienda de libros, que no se puede tener aquí: sirve su página
 * (tienda/index.html) y cada libro de tienda/<nombre>/ comprimido al momento en
 * /<nombre>.zip. Arranque: java stubs/Tienda.java [puerto] (8000 por defecto).
 */
package tienda;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Tienda {

	/** carpeta con la página y los libros de la tienda */
	static final File CARPETA = new File("stubs/tienda");

	/** arranca la tienda en el puerto dado (0: uno libre) de esta máquina */
	public static HttpServer arranca(int puerto) throws IOException {
		HttpServer servidor = HttpServer.create(new InetSocketAddress(
				InetAddress.getLoopbackAddress(), puerto), 0);
		servidor.createContext("/", Tienda::atiende);
		servidor.start();
		return servidor;
	}

	public static void main(String[] args) throws IOException {
		int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
		arranca(puerto);
		System.out.println("Tienda en http://localhost:" + puerto + "/");
	}

	/** atiende GET y POST por igual: la página, el zip de un libro o 404 */
	static void atiende(HttpExchange peticion) throws IOException {
		String ruta = peticion.getRequestURI().getPath();
		String nombre = ruta.endsWith(".zip") ? ruta.substring(1, ruta.length() - 4) : "";
		byte[] cuerpo = null;
		if (ruta.equals("/")) {
			cuerpo = Files.readAllBytes(new File(CARPETA, "index.html").toPath());
			peticion.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		} else if (nombre.matches("\\w+") && new File(CARPETA, nombre).isDirectory()) {
			cuerpo = comprime(nombre);
			peticion.getResponseHeaders().set("Content-Type", "application/zip");
		}
		if (cuerpo == null) {
			peticion.sendResponseHeaders(404, -1);
		} else {
			peticion.sendResponseHeaders(200, cuerpo.length);
			try (OutputStream salida = peticion.getResponseBody()) {
				salida.write(cuerpo);
			}
		}
		peticion.close();
	}

	/** comprime la carpeta del libro, con sus entradas bajo nombre/ */
	static byte[] comprime(String nombre) throws IOException {
		Path raiz = CARPETA.toPath();
		List<Path> ficheros;
		try (Stream<Path> recorrido = Files.walk(raiz.resolve(nombre))) {
			ficheros = recorrido.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (Path fichero : ficheros) {
				zip.putNextEntry(new ZipEntry(raiz.relativize(fichero).toString().replace(File.separatorChar, '/')));
				zip.write(Files.readAllBytes(fichero));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}
}
