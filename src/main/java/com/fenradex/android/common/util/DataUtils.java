package com.fenradex.android.common.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DataUtils {

	public static String getTextFromResource(Context context, int resId) {
		try (InputStream in = context.getResources().openRawResource(resId)) {
			return readText(in);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static String getTextFromFile(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			return readText(in);
		}
	}

	private static String readText(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Deletes a file, or a folder with everything in it. A null path does nothing.
	 */
	public static void recursiveDelete(String path) {
		if (path != null) recursiveDelete(new File(path));
	}

	public static void recursiveDelete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) recursiveDelete(child);
		}
		file.delete();
	}

	/**
	 * Copies source (a file or a folder with all it holds) into destDir, as destDir/source's name.
	 * With overwrite, files already there are replaced, else kept; with deleteSource the copy is
	 * a move and source is removed once copied.
	 */
	public static void recursiveCopy(File source, File destDir, boolean overwrite, boolean deleteSource) {
		File target = new File(destDir, source.getName());
		File[] children = source.listFiles();
		if (children != null) {
			target.mkdirs();
			for (File child : children) recursiveCopy(child, target, overwrite, deleteSource);
		} else if (source.isFile() && (overwrite || !target.exists())) {
			try (InputStream in = new FileInputStream(source)) {
				copyToFile(in, target);
			} catch (IOException e) {
				// The source stays when its copy fails, and so do the folders that hold it.
				e.printStackTrace();
				return;
			}
		}
		if (deleteSource) source.delete();
	}

	/**
	 * Extracts every entry of the zip under destDir. With overwrite, files already there are
	 * replaced, else kept; with createDestDir a missing destDir is made. Returns false when the
	 * zip can't be read whole (corrupt or cut off) or a file can't be written.
	 */
	public static boolean extractZipArchive(File zip, File destDir, boolean overwrite, boolean createDestDir) {
		if (!destDir.isDirectory() && !(createDestDir && destDir.mkdirs())) return false;
		try (ZipFile zf = new ZipFile(zip)) {
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File out = new File(destDir, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
				} else if (overwrite || !out.exists()) {
					out.getParentFile().mkdirs();
					try (InputStream in = zf.getInputStream(entry)) {
						copyToFile(in, out);
					}
				}
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private static void copyToFile(InputStream in, File file) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			copy(in, out);
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
	}
}
