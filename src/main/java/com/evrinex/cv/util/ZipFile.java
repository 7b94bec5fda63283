package com.evrinex.cv.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zips and unzips the local files of a conversion job.
 */
public class ZipFile {

	private static final int BUFFER_SIZE = 8192;

	private ZipFile() {
	}

	/**
	 * Tells a zip input by its ".zip" extension only; DWF, DOCX and XLSX are zip containers too
	 * but must not be unzipped.
	 */
	public static boolean isZipFile(String path) {
		return path != null && path.toLowerCase().endsWith(".zip");
	}

	/**
	 * Extracts the zip into the folder that holds it, keeping the entries' relative paths.
	 * Returns the extracted files (not folders). Entries that would land outside that folder
	 * are refused.
	 */
	public static List<File> unZip(File zip) throws IOException {
		List<File> result = new ArrayList<File>();
		File folder = zip.getAbsoluteFile().getParentFile();
		String folderPath = folder.getCanonicalPath() + File.separator;
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		try {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File target = new File(folder, entry.getName());
				if (!target.getCanonicalPath().startsWith(folderPath)) {
					throw new IOException("Zip entry '" + entry.getName() + "' is outside the target folder");
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
				try {
					copy(in, out);
				} finally {
					out.close();
				}
				result.add(target);
			}
		} finally {
			in.close();
		}
		return result;
	}

	/**
	 * Writes the files into a new zip at zipPath, each as entry "basePath/&lt;file name&gt;"
	 * (just the file name when basePath is empty).
	 */
	public static void zip(List<File> files, String zipPath, String basePath) throws IOException {
		String prefix = (basePath == null || basePath.length() == 0) ? "" : basePath + "/";
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipPath)));
		try {
			for (File file : files) {
				out.putNextEntry(new ZipEntry(prefix + file.getName()));
				InputStream in = new FileInputStream(file);
				try {
					copy(in, out);
				} finally {
					in.close();
				}
				out.closeEntry();
			}
		} finally {
			out.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[BUFFER_SIZE];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}
}
