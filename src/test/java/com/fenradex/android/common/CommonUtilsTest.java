/*
 * Checks EasyHttpRequest against a local MapServer, and DataUtils' recursive copy and zip
 * extraction, in fresh temporary folders. The tests run under Robolectric so that an application
 * Context with a cache directory exists. Each test builds its own inputs, so no state passes
 * between tests. The two helpers write and read small text files, reading back through
 * DataUtils.getTextFromFile.
 */
package com.fenradex.android.common;

import static org.junit.Assert.*;

import com.fenradex.android.common.http.EasyHttpRequest;
import com.fenradex.android.common.util.DataUtils;
import com.fenradex.android.nycsubwaymap.TestMaps;

import mapserver.MapServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

	private static void write(File f, String text) throws Exception {
		TestMaps.write(f, text.getBytes());
	}

	private static String read(File f) throws Exception {
		return DataUtils.getTextFromFile(f);
	}

	@Test
	public void getStreamsTheBodyToAFileWithProgress() throws Exception {
		File served = Files.createTempDirectory("served").toFile();
		// 100000 zero bytes need many 8192-byte reads, so the listener gets several updates.
		byte[] body = new byte[100000];
		Files.write(new File(served, "big.zip").toPath(), body);
		// The fixed port is repeated in every URL below.
		MapServer server = MapServer.start(served, 18643);
		try {
			List<Integer> progress = new ArrayList<Integer>();
			EasyHttpRequest req = EasyHttpRequest.generateGetRequest(RuntimeEnvironment.getApplication(), "http://localhost:18643/big.zip", true, 5000, null);
			req.setProgressListener((r, percent) -> progress.add(percent));
			EasyHttpRequest.EasyHttpResponse ok = req.execute();
			assertTrue(ok.wasSuccesful());
			assertEquals(body.length, ok.getResponseFile().length());
			// The final update is 100 because done equals the Content-Length after the last
			// buffer.
			assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
			// More than two updates, the first below 100, show that the body arrived in pieces
			// rather than in one read.
			assertTrue(progress.size() > 2 && progress.get(0) < 100);

			// A file the server doesn't hold gets a non-2xx answer: not successful, yet a response
			// file is still returned.
			EasyHttpRequest.EasyHttpResponse missing = EasyHttpRequest.generateGetRequest(RuntimeEnvironment.getApplication(), "http://localhost:18643/none.zip", true, 5000, null).execute();
			assertFalse(missing.wasSuccesful());
			assertNotNull(missing.getResponseFile());
		} finally {
			server.stop();
		}
		// Once the server is stopped, the connection fails, and execute reports failure instead of
		// throwing.
		assertFalse(EasyHttpRequest.generateGetRequest(RuntimeEnvironment.getApplication(), "http://localhost:18643/big.zip", true, 5000, null).execute().wasSuccesful());
	}

	@Test
	public void copyMovesNestedFoldersIntoTheTargetReplacingWhatIsThere() throws Exception {
		File root = Files.createTempDirectory("copy").toFile();
		File from = new File(root, "old/maps");
		write(new File(from, "subway/z0/tile-0x0.jpg"), "tile");
		write(new File(from, "subway/config.json"), "new");
		File to = new File(root, "new");
		write(new File(to, "maps/subway/config.json"), "old");
		write(new File(to, "maps/bronx/config.json"), "bronx");
		// The source is named old/maps, so it lands at new/maps. Overwrite replaces
		// subway/config.json, and deleteSource removes each source file and folder after its
		// children. bronx isn't in the source and stays as it was.
		DataUtils.recursiveCopy(from, to, true, true);
		assertFalse(from.exists());
		assertEquals("tile", read(new File(to, "maps/subway/z0/tile-0x0.jpg")));
		assertEquals("new", read(new File(to, "maps/subway/config.json")));
		assertEquals("bronx", read(new File(to, "maps/bronx/config.json")));

		DataUtils.recursiveCopy(new File(to, "maps"), new File(root, "kept"), false, false);
		write(new File(to, "maps/subway/config.json"), "newer");
		DataUtils.recursiveCopy(new File(to, "maps"), new File(root, "kept"), false, false);
		assertEquals("new", read(new File(root, "kept/maps/subway/config.json")));
		// Without deleteSource the source is left in place.
		assertTrue(new File(to, "maps/subway/config.json").exists());
	}

	@Test
	public void zipExtractsWholeOrReportsACutOffOrCorruptFile() throws Exception {
		File root = Files.createTempDirectory("zip").toFile();
		File zip = new File(root, "subway.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("subway/config.json"));
			out.write("{}".getBytes());
		}
		File dest = new File(root, "maps");
		// dest doesn't exist and createDestDir is false, so the call fails before the zip is
		// opened.
		assertFalse(DataUtils.extractZipArchive(zip, dest, true, false));
		assertTrue(DataUtils.extractZipArchive(zip, dest, true, true));
		assertEquals("{}", read(new File(dest, "subway/config.json")));

		byte[] bytes = Files.readAllBytes(zip.toPath());
		// Halving the file drops the directory records stored at the end of a zip, so ZipFile
		// can't open it.
		Files.write(zip.toPath(), java.util.Arrays.copyOf(bytes, bytes.length / 2));
		assertFalse(DataUtils.extractZipArchive(zip, dest, true, true));
		// Plain text has no zip structure at all and fails the same way.
		write(zip, "not a zip at all");
		assertFalse(DataUtils.extractZipArchive(zip, dest, true, true));
	}
}
