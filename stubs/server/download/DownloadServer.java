/*
 * Stand-in for the game's download server (http://files.example/download/), which can't be had
 * here. It serves a folder over HTTP on this machine: a GET answers with the file and its
 * Content-Length, "Range: bytes=N-" answers 206 with the rest from N, a missing file answers 404.
 * The app reaches it through Java's proxy setting (http.proxyHost, http.proxyPort).
 */
package download;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadServer {
	private final HttpServer mServer;
	private final ExecutorService mExecutor = Executors.newCachedThreadPool();

	/** Serves folder/download/NAME as http://files.example/download/NAME. */
	public DownloadServer(File folder) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", exchange -> serve(exchange, new File(folder, exchange.getRequestURI().getPath())));
		mServer.setExecutor(mExecutor);
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	protected void serve(HttpExchange exchange, File file) throws IOException {
		try (exchange) {
			if (!file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			long from = 0;
			String range = exchange.getRequestHeaders().getFirst("Range");
			if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
				from = Long.parseLong(range.substring(6, range.length() - 1));
			}
			long length = Math.max(file.length() - from, 0);
			exchange.sendResponseHeaders(range == null ? 200 : 206, length == 0 ? -1 : length);
			try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
				in.seek(from);
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
			}
		}
	}
}
