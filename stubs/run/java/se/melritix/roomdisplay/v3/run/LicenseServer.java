package se.melritix.roomdisplay.v3.run;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the licence server: answers every request (register, unregister, check) on
 * 127.0.0.1 with the refusal form "error:&lt;message&gt;:&lt;code&gt;". It never accepts a key.
 * Point the app at it with -Droomdisplay.license.url=http://127.0.0.1:PORT
 */
public class LicenseServer {
	public static final String REFUSAL = "error:This licence key is not valid!:2";

	/**
	 * @param port the port, 0 for any free one (see getAddress().getPort())
	 */
	public static HttpServer start(int port) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			byte[] body = REFUSAL.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("licence server (always refuses): http://127.0.0.1:" + server.getAddress().getPort());
		Thread.currentThread().join();
	}
}
