/*
 * 日志服务器的替身（stand-in），代替此处无法获得的 http://log.example/log/log。
 * 启动：java stubs/logserver/LogServer.java PORT
 */
package logserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LogServer {

	/** 每次收到的日志行，一次请求一个列表 */
	public final List<List<String>> mPosts = new CopyOnWriteArrayList<>();
	private final HttpServer mServer;

	public LogServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/log/log", this::handle);
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	/** 保存并打印表单字段 data（日志行的 JSON 数组）的每一行，应答 code 0；没有 data 时应答 code 1 */
	private void handle(HttpExchange exchange) throws IOException {
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String answer = "{\"code\":1}";
		for (String pair : form.split("&")) {
			if (pair.startsWith("data=")) {
				List<String> lines = parseArray(URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8));
				mPosts.add(lines);
				lines.forEach(System.out::println);
				answer = "{\"code\":0}";
			}
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/** 解析字符串的 JSON 数组，如 ["a","b\"c"] */
	private static List<String> parseArray(String json) {
		List<String> list = new ArrayList<>();
		for (int i = json.indexOf('[') + 1; i > 0 && i < json.length(); i++) {
			if (json.charAt(i) != '"') {
				continue;
			}
			StringBuilder sb = new StringBuilder();
			for (char c; (c = json.charAt(++i)) != '"';) {
				if (c == '\\') {
					c = json.charAt(++i);
					if (c == 'u') {
						c = (char) Integer.parseInt(json.substring(i + 1, i + 5), 16);
						i += 4;
					} else if ("bfnrt".indexOf(c) >= 0) {
						c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
					}
				}
				sb.append(c);
			}
			list.add(sb.toString());
		}
		return list;
	}

	public static void main(String[] args) throws IOException {
		new LogServer(Integer.parseInt(args[0]));
	}
}
