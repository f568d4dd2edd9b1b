/*
 * Stand-in for the game's update server (a game's server, not rebuilt here): serves the files of
 * one folder over HTTP on this machine, 404 for what is missing, and honours "RANGE: bytes=N-"
 * with a 206 and the rest of the file.
 * By hand: java stubs/updateserver/UpdateServer.java FOLDER PORT
 */
package updateserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateServer {

	private final HttpServer server;

	public UpdateServer(File folder, int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath());
			if (!file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			byte[] body = Files.readAllBytes(file.toPath());
			String range = exchange.getRequestHeaders().getFirst("Range");
			int from = 0;
			if (range != null && range.startsWith("bytes=")) {
				from = Integer.parseInt(range.substring("bytes=".length(), range.indexOf('-')));
				exchange.getResponseHeaders().set("Content-Range",
						"bytes " + from + "-" + (body.length - 1) + "/" + body.length);
			}
			exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body, from, body.length - from);
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new UpdateServer(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("update server: http://127.0.0.1:" + args[1] + "/ serves " + args[0]);
	}
}
