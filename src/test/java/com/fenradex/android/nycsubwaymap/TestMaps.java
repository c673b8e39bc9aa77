package com.fenradex.android.nycsubwaymap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Helpers for the tests: the launcher's start, a small map folder on storage, the texts on screen. */
public class TestMaps {

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts an activity as Android does, with the welcome already seen. */
	public static <T extends Activity> T launch(Class<T> activity) {
		VersionHelper.updateStoredVersion(app());
		return start(new Intent(app(), activity), activity);
	}

	public static <T extends Activity> T start(Intent intent, Class<T> activity) {
		T a = Robolectric.buildActivity(activity, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/**
	 * Writes map index's folder under the storage path: a config.json of three zoom levels, 400x240,
	 * 800x480 and 1600x960 in tiles of 256, and a tile image for each, coloured by its place. Each
	 * level's folderName is given from the maps folder, as TilePackage resolves it: alias/zN.
	 */
	public static File writeMap(Context c, int map) throws Exception {
		return writeMapFolder(new File(ResHelper.getFullMapPath(c, map)));
	}

	public static File writeMapFolder(File dir) throws Exception {
		StringBuilder levels = new StringBuilder();
		for (int z = 0, w = 400; z < 3; z++, w *= 2) {
			int xTiles = (w + 255) / 256, yTiles = (w * 3 / 5 + 255) / 256;
			levels.append(z == 0 ? "" : ",").append("{\"fullWidth\":" + w + ",\"fullHeight\":" + w * 3 / 5
					+ ",\"folderName\":\"" + dir.getName() + "/z" + z + "\",\"xTiles\":" + xTiles + ",\"yTiles\":" + yTiles + "}");
			for (int x = 0; x < xTiles; x++) {
				for (int y = 0; y < yTiles; y++) {
					Bitmap b = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
					b.eraseColor(tileColor(z, x, y));
					new File(dir, "z" + z).mkdirs();
					try (FileOutputStream out = new FileOutputStream(new File(dir, "z" + z + "/tile-" + x + "x" + y + ".jpg"))) {
						b.compress(Bitmap.CompressFormat.JPEG, 95, out);
					}
				}
			}
		}
		write(new File(dir, "config.json"), ("{\"tileSize\":256,\"totalZoomLevels\":3,\"zoomLevelData\":[" + levels + "]}").getBytes());
		return dir;
	}

	public static int tileColor(int zoom, int x, int y) {
		return Color.rgb(60 + 90 * zoom, 40 * x, 60 * y);
	}

	/** Zips map's folder as the map server holds it: serverDir/alias.zip with alias/config.json and its tiles. */
	public static void zipMap(File serverDir, int map) throws Exception {
		String alias = app().getString(ResHelper.STRING_RESID_ALIASES[map]);
		File tmp = java.nio.file.Files.createTempDirectory("map").toFile();
		writeMapFolder(new File(tmp, alias));
		serverDir.mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(serverDir, alias + ".zip")))) {
			for (File f : java.nio.file.Files.walk(tmp.toPath()).map(java.nio.file.Path::toFile).toArray(File[]::new)) {
				if (!f.isFile()) continue;
				zip.putNextEntry(new ZipEntry(tmp.toPath().relativize(f.toPath()).toString()));
				zip.write(java.nio.file.Files.readAllBytes(f.toPath()));
			}
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until cond holds, failing after ten seconds. */
	public static void waitFor(java.util.function.BooleanSupplier cond) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return;
		}
		throw new AssertionError("timed out");
	}

	public static void write(File f, byte[] data) throws Exception {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
	}

	/** The texts of the views shown on the activity's screen, in order. */
	public static List<String> visibleTexts(Activity a) {
		return visibleTexts(a.getWindow().getDecorView());
	}

	public static List<String> visibleTexts(View root) {
		List<String> texts = new ArrayList<String>();
		collect(root, texts);
		return texts;
	}

	/** The view showing text, shown or not. */
	public static View viewWithText(Activity a, String text) {
		return find(a.getWindow().getDecorView(), text);
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	private static void collect(View v, List<String> texts) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) texts.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
		}
	}
}
