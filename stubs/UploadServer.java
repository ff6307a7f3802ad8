package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the portal's upload server, which this machine can't reach. It reads HttpUpload's
 * multipart/form-data POST, stores each file part's bytes under its file name in a folder and
 * answers the URL of what it stored. Run on its own: java stubs/UploadServer.java PORT FOLDER
 */
public class UploadServer {

	private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"/\\\\]+)\"");

	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			int at = type == null ? -1 : type.indexOf("boundary=");
			// ISO-8859-1 maps each byte to one char, so the file's bytes survive the string work.
			String body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
			String url = null;
			if (at >= 0) {
				String delimiter = "--" + type.substring(at + "boundary=".length());
				for (String part : body.split(Pattern.quote(delimiter))) {
					int headerEnd = part.indexOf("\r\n\r\n");
					Matcher name = FILE_NAME.matcher(headerEnd < 0 ? "" : part.substring(0, headerEnd));
					if (name.find() && part.endsWith("\r\n")) {
						byte[] bytes = part.substring(headerEnd + 4, part.length() - 2).getBytes(ISO_8859_1);
						Files.write(new File(folder, name.group(1)).toPath(), bytes);
						url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name.group(1);
					}
				}
			}
			answer(exchange, url == null ? 400 : 200, url == null ? "no file part" : url);
		});
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
	}
}
