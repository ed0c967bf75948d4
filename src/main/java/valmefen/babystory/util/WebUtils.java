/*
 * Blocking HTTP helpers built on open(), which sets 20 s connect and read timeouts. Each one opens
 * a fresh connection, disconnects it in finally, and reports failure as null, false or -1 instead
 * of throwing. The two-argument Download buffers the whole body in memory through the one-argument
 * one before writing the file.
 */
package valmefen.babystory.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class WebUtils {
	private static final int TIMEOUT = 20 * 1000;

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	/**
	 * 下载url的内容，失败时返回null
	 */
	public static byte[] Download(String url) {
		HttpURLConnection conn = null;
		try {
			conn = open(url);
			// Only 200 counts as success; any other status returns null without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			copy(conn.getInputStream(), output);
			return output.toByteArray();
		} catch (IOException e) {
			Utility.printStackTrace(e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 下载url的内容保存到fileName，失败时删除不完整的文件并返回false
	 */
	public static boolean Download(String url, String fileName) {
		byte[] data = Download(url);
		if (data == null) {
			return false;
		}
		File file = new File(fileName);
		try {
			// The file is created only after the download succeeded, so a failed request leaves no
			// file; the delete covers a failed write.
			OutputStream output = new FileOutputStream(file);
			try {
				output.write(data);
			} finally {
				output.close();
			}
			return true;
		} catch (IOException e) {
			Utility.printStackTrace(e);
			file.delete();
			return false;
		}
	}

	/**
	 * url应答时返回其响应头，否则返回null
	 */
	public static Map<String, List<String>> requestHeaders(String url) {
		HttpURLConnection conn = null;
		try {
			conn = open(url);
			// Any status below 400 counts as an answer.
			if (conn.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
				return null;
			}
			return conn.getHeaderFields();
		} catch (IOException e) {
			Utility.printStackTrace(e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * url内容的长度，失败时返回负数
	 */
	public static long requestContentLength(String url) {
		HttpURLConnection conn = null;
		try {
			conn = open(url);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return -1;
			}
			// This is -1 when the server sends no length, which callers cannot tell apart from
			// failure.
			return conn.getContentLength();
		} catch (IOException e) {
			Utility.printStackTrace(e);
			return -1;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static void copy(InputStream input, OutputStream output) throws IOException {
		try {
			byte[] buffer = new byte[4 * 1024];
			int len;
			while ((len = input.read(buffer)) != -1) {
				output.write(buffer, 0, len);
			}
		} finally {
			// Closes the input even if a write fails; the output is left to the caller.
			input.close();
		}
	}
}
