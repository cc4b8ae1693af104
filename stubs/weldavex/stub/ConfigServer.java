/*
 * Stand-in for the configuration server that DownloadConfigurationTask asks for a device's
 * configuration (nine integer lines per file). It serves the files of one folder by name on
 * localhost, whatever the path before the name, and answers 404 for any other name. Point the
 * preference "prefConfigurationServer" at http://127.0.0.1:PORT/site/ to use it.
 */
package weldavex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ConfigServer {

	private final HttpServer mServer;

	/** Starts serving folder on the given port of the loopback address (0 = any free port). */
	public ConfigServer(final File folder, int port) throws IOException {

		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);

		mServer.createContext("/", (HttpExchange exchange) -> {
			File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());

			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;

			exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);

			if(body != null) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		mServer.start();
	}

	public int getPort() {

		return mServer.getAddress().getPort();
	}

	public void stop() {

		mServer.stop(0);
	}

	/** java weldavex.stub.ConfigServer FOLDER [PORT] */
	public static void main(String[] args) throws IOException {

		ConfigServer server = new ConfigServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);

		System.out.println("Configuration server on http://127.0.0.1:" + server.getPort() + "/site/");
	}
}
