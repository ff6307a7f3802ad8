/*
 * Builds a multipart/form-data body by hand, writing each form field and then each file part
 * between boundary lines straight into the connection's output stream. It returns the response
 * body as UTF-8 text. post uses write for the text framing and copy both for the file contents and
 * for reading the response. Any status other than 200 throws IOException, and the connection is
 * disconnected on every path.
 */
package cn.net.melrevik.portal.mobile.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * Sends form fields and files in one multipart/form-data POST and returns the response body.
 */
public class HttpUpload {

	/**
	 * @param params form fields, or null for none
	 * @param files file parts, each named by its key
	 * @throws IOException when there is no connection or the server answers an error status
	 */
	public static String post(String url, Map<String, String> params,
			Map<String, File> files) throws IOException {
		// A random UUID is the boundary, which makes it unlikely to occur inside the file bytes
		// and cut a part short.
		String boundary = UUID.randomUUID().toString();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream out = conn.getOutputStream();
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\""
							+ entry.getKey() + "\"\r\n\r\n" + entry.getValue() + "\r\n");
				}
			}
			// Unlike params, files must not be null. An empty map sends only the closing boundary.
			for (Map.Entry<String, File> entry : files.entrySet()) {
				write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\""
						+ entry.getKey() + "\"; filename=\"" + entry.getValue().getName()
						+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
				InputStream in = new FileInputStream(entry.getValue());
				try {
					copy(in, out);
				} finally {
					in.close();
				}
				// This CRLF ends the part; the receiver drops it together with the next delimiter,
				// so it is not part of the file's bytes.
				write(out, "\r\n");
			}
			// The final boundary has two trailing dashes to mark the end of the body.
			write(out, "--" + boundary + "--\r\n");
			out.close();
			int code = conn.getResponseCode();
			// Only 200 counts as success; any other status, 201 included, throws before the body
			// is read.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("Upload failed with HTTP " + code);
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = conn.getInputStream();
			try {
				copy(in, body);
			} finally {
				in.close();
			}
			return body.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	private static void write(OutputStream out, String text) throws IOException {
		out.write(text.getBytes("UTF-8"));
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// Reads 8 KB at a time until read returns -1. Closing the streams is left to the callers.
		byte[] buffer = new byte[8192];
		int length;
		while ((length = in.read(buffer)) != -1) {
			out.write(buffer, 0, length);
		}
	}
}
