/*
 * Stand-in for the SDK's vendor servers (the feature, update-check and ad servers,
 * and the icon, promotion image and click URLs that their data names): ad and update
 * services, not rebuilt here. It answers every request, whatever its host, with the
 * file of its folder named by the last segment of the request's path, 404 when there
 * is none, and prints each request line. The http.proxyHost/http.proxyPort settings
 * point the SDK at it on loopback.
 *
 * Usage: java -cp target/classes standin.AdServerStandIn FOLDER [PORT]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServerStandIn implements HttpHandler {
	private final File mFolder;
	private final HttpServer mServer;

	/** The request lines answered so far. */
	public final List<String> mRequests = new CopyOnWriteArrayList<String>();

	public AdServerStandIn(File folder, int port) throws IOException {
		mFolder = folder;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this);
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String line = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getProtocol();
		System.out.println("stand-in: " + line);
		mRequests.add(line);
		String path = exchange.getRequestURI().getPath();
		File file = new File(mFolder, path.substring(path.lastIndexOf('/') + 1));
		if (file.isFile()) {
			byte[] body = Files.readAllBytes(file.toPath());
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		} else {
			exchange.sendResponseHeaders(404, -1);
		}
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		new AdServerStandIn(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 18080);
	}
}
