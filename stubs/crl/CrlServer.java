package crl;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpServer;

/** Stand-in for the PKI provider's CRL server: serves the CRL file for any path, as this JVM's HTTP proxy. */
public class CrlServer {

	public static HttpServer start(Path crlFile) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			byte[] crl = Files.readAllBytes(crlFile);
			exchange.sendResponseHeaders(200, crl.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(crl);
			}
		});
		server.start();
		System.setProperty("http.proxyHost", server.getAddress().getHostString());
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return server;
	}
}
