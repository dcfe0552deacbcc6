package se.melritix.roomdisplay.v3.run;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the update server: serves the files of one folder on 127.0.0.1 (by default
 * stubs/update, with app.apk and app.apk.md5), 404 for anything else. Point the app at it with
 * -Droomdisplay.update.url=http://127.0.0.1:PORT
 */
public class UpdateServer {

	/**
	 * @param port the port, 0 for any free one (see getAddress().getPort())
	 */
	public static HttpServer start(int port, final File folder) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath());
			boolean found = file.isFile() && file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
			byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	/**
	 * Arguments: the port, and optionally the folder to serve (default stubs/update).
	 */
	public static void main(String[] args) throws Exception {
		File folder = new File(args.length > 1 ? args[1] : "stubs/update");
		HttpServer server = start(Integer.parseInt(args[0]), folder);
		System.out.println("update server (" + folder + "): http://127.0.0.1:" + server.getAddress().getPort());
		Thread.currentThread().join();
	}
}
