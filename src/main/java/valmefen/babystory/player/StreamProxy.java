/*
 * A loopback server on a fixed port. start binds the socket and runs the accept loop on its own
 * thread, each connection gets a further thread, and processRequest relays one request upstream,
 * copying the status, type, length and range headers before streaming the body back. Only a 200
 * reply is also written to a temporary file, which is renamed to the final name when the byte
 * count matches Content-Length or no length was given; finally deletes it otherwise. stop clears
 * the flag and closes the server socket, which makes accept throw so the loop ends.
 */
package valmefen.babystory.player;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

import valmefen.babystory.util.FileUtils;
import valmefen.babystory.util.Utility;

/**
 * 离线模式的本地代理: 播放器经 http://127.0.0.1:port/<编码后的故事地址> 播放,
 * 代理取回远程故事, 一边交给播放器, 一边保存到 Utility.APP_DIR + 文件名,
 * 完整收到后才改成正式文件名, 以后直接播放本地文件.
 */
public class StreamProxy implements Runnable {
	private int port = 0;
	/**
	 * Volatile because stop runs on a different thread from the accept loop that reads it.
	 */
	private volatile boolean isRunning = false;
	private ServerSocket socket;
	private Thread thread;

	public StreamProxy(int port) {
		this.port = port;
	}

	public int getPort() {
		return port;
	}

	public boolean isRunning() {
		return isRunning;
	}

	/** 经代理播放url的地址 */
	public String getProxyUrl(String url) {
		try {
			// The whole url is percent-encoded into one path segment, which processRequest decodes
			// again; if encoding fails the direct url is returned.
			return "http://127.0.0.1:" + port + "/" + URLEncoder.encode(url, "UTF-8");
		} catch (IOException e) {
			return url;
		}
	}

	public void start() {
		// A second start while running is ignored; if bind fails the proxy stays stopped.
		if (isRunning) {
			return;
		}
		try {
			socket = new ServerSocket();
			// Address reuse lets a restart bind the same port soon after the previous socket
			// closed.
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		} catch (IOException e) {
			Utility.printStackTrace(e);
			return;
		}
		isRunning = true;
		thread = new Thread(this, "StreamProxy");
		thread.start();
		Utility.println("proxy started on port " + port);
	}

	public void stop() {
		isRunning = false;
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			Utility.printStackTrace(e);
		}
		if (thread != null) {
			try {
				// Waits up to 5 s for the accept loop to end; client threads are not waited for.
				thread.join(5000);
			} catch (InterruptedException e) {
				Utility.printStackTrace(e);
			}
		}
		Utility.println("proxy stopped");
	}

	@Override
	public void run() {
		while (isRunning) {
			try {
				final Socket client = socket.accept();
				new Thread(new Runnable() {
					@Override
					public void run() {
						processRequest(client);
					}
				}, "StreamProxy-client").start();
			} catch (IOException e) {
				// After stop, the closed socket makes accept throw; that expected exception is not
				// logged.
				if (isRunning) {
					Utility.printStackTrace(e);
				}
			}
		}
	}

	private void processRequest(Socket client) {
		HttpURLConnection conn = null;
		File tmp = null;
		FileOutputStream fos = null;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
			String line = reader.readLine();
			// The request line needs at least a method and a path, e.g. "GET /abc HTTP/1.1".
			if (line == null || line.split(" ").length < 2) {
				return;
			}
			String range = null;
			String header;
			// Reads headers up to the blank line, keeping only Range so a seek by the player
			// reaches the server.
			while ((header = reader.readLine()) != null && header.length() > 0) {
				if (header.toLowerCase().startsWith("range:")) {
					range = header.substring(6).trim();
				}
			}
			// GET /<url> 或 GET /?url=<url>
			String target = line.split(" ")[1].substring(1);
			// Drops the leading slash; for the query form it keeps everything after url=, e.g.
			// "?url=a%2Fb" gives "a%2Fb".
			int pos = target.indexOf("url=");
			if (target.startsWith("?") && pos >= 0) {
				target = target.substring(pos + 4);
			}
			String url = URLDecoder.decode(target, "UTF-8");
			Utility.println("proxy request:" + url + (range != null ? " range:" + range : ""));

			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			if (range != null) {
				conn.setRequestProperty("Range", range);
			}
			int code = conn.getResponseCode();
			// This is -1 when the server sends no length; then no Content-Length is forwarded and
			// a saved file is kept whatever its size.
			long length = conn.getContentLength();
			StringBuilder head = new StringBuilder();
			head.append("HTTP/1.1 " + code + " " + (conn.getResponseMessage() == null ? "" : conn.getResponseMessage()) + "\r\n");
			if (conn.getContentType() != null) {
				head.append("Content-Type: " + conn.getContentType() + "\r\n");
			}
			if (length >= 0) {
				head.append("Content-Length: " + length + "\r\n");
			}
			if (conn.getHeaderField("Content-Range") != null) {
				head.append("Content-Range: " + conn.getHeaderField("Content-Range") + "\r\n");
			}
			// Connection: close means the body ends when the socket closes, which finally does.
			head.append("Connection: close\r\n\r\n");
			OutputStream out = client.getOutputStream();
			out.write(head.toString().getBytes("UTF-8"));

			// Error codes relay the server's error body instead, and nothing is saved, since only
			// 200 opens a file.
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (in == null) {
				out.flush();
				return;
			}
			// 只保存完整的故事(不是部分请求)
			if (code == HttpURLConnection.HTTP_OK) {
				File dir = new File(Utility.APP_DIR);
				dir.mkdirs();
				// The thread id in the name keeps simultaneous requests for the same story off one
				// temporary file.
				tmp = new File(dir, FileUtils.getFileName(url) + ".tmp" + Thread.currentThread().getId());
				fos = new FileOutputStream(tmp);
			}
			byte[] buffer = new byte[8192];
			long total = 0;
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				if (fos != null) {
					fos.write(buffer, 0, read);
				}
				total += read;
			}
			out.flush();
			in.close();
			if (fos != null) {
				fos.close();
				fos = null;
				// Keeps the file only when complete, e.g. 1000000 of 1000000 bytes; a body cut
				// short leaves total below length and the temporary file is deleted.
				if (length < 0 || total == length) {
					File file = new File(Utility.APP_DIR + FileUtils.getFileName(url));
					if (tmp.renameTo(file)) {
						// Clearing tmp stops finally from deleting the renamed file.
						tmp = null;
						Utility.println("proxy saved:" + file.getPath());
					}
				}
			}
		} catch (IOException e) {
			Utility.printStackTrace(e);
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
				client.close();
			} catch (IOException e) {
				Utility.printStackTrace(e);
			}
			// Any temporary file not renamed, after an error or a short body, is removed here.
			if (tmp != null) {
				tmp.delete();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
