package mapserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the maker's map download server, which can't be had here. It serves the files of
 * one folder over HTTP on this machine: GET /NAME answers the file NAME with its Content-Length,
 * or 404 when there is none. A map is NAME = alias.zip, holding alias/config.json and its tile
 * folders. Run: java stubs/mapserver/MapServer.java FOLDER [PORT] (the port that
 * map_image_download_path names, 18642).
 */
public class MapServer {
	public static final int PORT = 18642;

	private final HttpServer mServer;

	private MapServer(HttpServer server) {
		mServer = server;
	}

	public static MapServer start(final File folder, int port) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath());
			if (file.isFile()) {
				exchange.sendResponseHeaders(200, file.length());
				try (OutputStream out = exchange.getResponseBody()) {
					Files.copy(file.toPath(), out);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		return new MapServer(server);
	}

	public void stop() {
		mServer.stop(0);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 1 ? Integer.parseInt(args[1]) : PORT;
		start(new File(args[0]), port);
		System.out.println("Serving " + args[0] + " on http://localhost:" + port + "/");
	}
}
