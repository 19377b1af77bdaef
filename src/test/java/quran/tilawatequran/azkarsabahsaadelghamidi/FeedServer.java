package quran.tilawatequran.azkarsabahsaadelghamidi;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Serves stubs/feeds on localhost, as `python3 -m http.server 8035` does there. On another port
 * (0: any free one) the feeds' links are pointed at that port.
 */
final class FeedServer {
	static final int PORT = 8035;

	private FeedServer() {
	}

	/** A started server; the caller stops it. */
	static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		String base = "http://localhost:" + server.getAddress().getPort();
		server.createContext("/", exchange -> {
			Path file = Paths.get("stubs/feeds" + exchange.getRequestURI().getPath());
			byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
			if (file.toString().endsWith(".xml")) {
				body = new String(body, StandardCharsets.UTF_8).replace("http://localhost:" + PORT, base)
						.getBytes(StandardCharsets.UTF_8);
			}
			exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}
}
