/*
 * Stand-in for the SDK's vendor servers (the feature, update-check and ad servers,
 * and the icon, promotion image and click URLs that their data names): ad and update
 * services, not rebuilt here. It is the proxy that the http.proxyHost/http.proxyPort
 * and https.proxyHost/https.proxyPort settings name on loopback. It answers every
 * request, whatever its host, with the file of its folder named by the last segment
 * of the request's path, 404 when there is none, and prints each request line. An
 * https request comes through a CONNECT tunnel, which it ends with the self-signed
 * certificate for the SDK's hosts that the build makes with keytool (KEYSTORE, run
 * from the project's folder); the tests take that file as their trust store.
 *
 * Usage: java -cp target/classes standin.AdServerStandIn FOLDER [PORT]
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class AdServerStandIn implements Runnable {
	/** The build's keystore with the certificate for the SDK's hosts, and its password. */
	public static final String KEYSTORE = "target/standin.p12";
	private static final char[] PASSWORD = "standin".toCharArray();

	private final File mFolder;
	private final ServerSocket mServer;
	private final SSLSocketFactory mTls;

	/** The request lines answered so far, an https one with its whole URL. */
	public final List<String> mRequests = new CopyOnWriteArrayList<String>();

	public AdServerStandIn(File folder, int port) throws Exception {
		mFolder = folder;
		KeyStore keys = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(KEYSTORE);
		keys.load(in, PASSWORD);
		in.close();
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		mTls = tls.getSocketFactory();
		mServer = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(this, "stand-in").start();
	}

	public void stop() {
		try {
			mServer.close();
		} catch (IOException e) {
		}
	}

	public void run() {
		while (!mServer.isClosed()) {
			try {
				final Socket socket = mServer.accept();
				new Thread(new Runnable() {
					public void run() {
						serve(socket);
					}
				}, "stand-in request").start();
			} catch (IOException e) {
			}
		}
	}

	private void serve(Socket socket) {
		try {
			String[] request = head(socket.getInputStream());
			if (request[0].equals("CONNECT")) {
				String host = request[1].substring(0, request[1].lastIndexOf(':'));
				socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("US-ASCII"));
				SSLSocket tunnel = (SSLSocket)mTls.createSocket(socket, null, socket.getPort(), true);
				tunnel.setUseClientMode(false);
				socket = tunnel;
				request = head(socket.getInputStream());
				request[1] = "https://" + host + request[1];
			}
			String line = request[0] + " " + request[1] + " " + request[2];
			System.out.println("stand-in: " + line);
			mRequests.add(line);
			String path = request[1].replaceFirst("[?#].*", "");
			File file = new File(mFolder, path.substring(path.lastIndexOf('/') + 1));
			boolean found = file.isFile();
			byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
			OutputStream out = socket.getOutputStream();
			out.write(((found ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found") + "\r\nContent-Length: "
					+ body.length + "\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
			out.write(body);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/** Reads a request's head, a byte at a time so that none of a tunnel's bytes are taken: its request line's words. */
	private static String[] head(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int last = 0;
		int b;
		while ((b = in.read()) != -1) {
			head.write(b);
			last = last << 8 | b;
			if (last == 0x0d0a0d0a) { // the blank line after the headers
				break;
			}
		}
		return head.toString("US-ASCII").split("\r\n")[0].split(" ");
	}

	public static void main(String[] args) throws Exception {
		new AdServerStandIn(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 18080);
	}
}
