/*
 * Unpacks a zip file on disk into a target folder. The constructor only stores the two paths, and
 * unzip walks the entries in order, creating directories and copying each file's bytes through one
 * shared buffer.
 */
package com.calleria.cuentomusical;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Descomprime un zip en una carpeta */
public class Decompress {

	/** ruta del zip */
	private String zipFile;
	/** carpeta destino */
	private String location;

	/**
	 * @param zipFile
	 *            ruta del zip
	 * @param location
	 *            carpeta donde se crean sus ficheros
	 */
	public Decompress(String zipFile, String location) {
		this.zipFile = zipFile;
		this.location = location;
	}

	/** escribe cada entrada del zip bajo la carpeta destino */
	public void unzip() throws IOException {
		ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
		try {
			ZipEntry ze;
			byte[] buffer = new byte[8192];
			while ((ze = zin.getNextEntry()) != null) {
				File destino = new File(location, ze.getName());
				if (ze.isDirectory()) {
					destino.mkdirs();
					continue;
				}
				// A zip may list a file without a directory entry before it, so the parent folders
				// are created for every file entry.
				destino.getParentFile().mkdirs();
				FileOutputStream fout = new FileOutputStream(destino);
				int leidos;
				// read returns -1 at the end of the current entry, not of the whole zip, so this
				// loop copies exactly one entry's bytes.
				while ((leidos = zin.read(buffer)) > 0)
					fout.write(buffer, 0, leidos);
				fout.close();
			}
		} finally {
			// The zip stream is closed even when an entry fails to write.
			zin.close();
		}
	}
}
