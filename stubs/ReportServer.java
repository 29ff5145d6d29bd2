// A small stand-in for the app's report server, which can't be had. It listens on 127.0.0.1
// only, appends each request to a store file (one line: time, method, path, the decoded
// params text or, without params, the raw query, the POST body) and answers as the app expects:
//   event=Parked    -> Parked_<1 inside a zone, else 0>_<parked.seconds>_<approach metres>
//   event=KeepAlive -> KeepAlive_<the five keepalive numbers>
//   anything else (event logs, POST /crash?token=...) -> OK
// Run: java stubs/ReportServer.java [port] [settings-file] [store-file]
// (defaults 8089, stubs/server.properties, target/reports.log)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.*;

public class ReportServer {
	static final Properties settings = new Properties();
	static Writer store;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		String settingsFile = args.length > 1 ? args[1] : "stubs/server.properties";
		File storeFile = new File(args.length > 2 ? args[2] : "target/reports.log");
		try (Reader in = new InputStreamReader(new FileInputStream(settingsFile), StandardCharsets.UTF_8)) {
			settings.load(in);
		}
		if (storeFile.getAbsoluteFile().getParentFile() != null)
			storeFile.getAbsoluteFile().getParentFile().mkdirs();
		store = new OutputStreamWriter(new FileOutputStream(storeFile, true), StandardCharsets.UTF_8);

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ReportServer::handle);
		// On kill (SIGTERM / Ctrl-C): stop serving and close the store.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			server.stop(0);
			synchronized (ReportServer.class) {
				try { store.close(); } catch (IOException e) { }
			}
		}));
		server.start();
		System.out.println("ReportServer listening on 127.0.0.1:" + port);
		System.out.flush();
	}

	static void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getRawPath();
		String body = "";
		if ("POST".equals(method))
			body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String params = decodeParams(exchange.getRequestURI().getRawQuery());
		String answer = answer(params);
		synchronized (ReportServer.class) {
			store.write(Instant.now() + "\t" + method + "\t" + path + "\t" + oneLine(params) + "\t" + oneLine(body) + "\n");
			store.flush();
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	// The "params" value is Base64 of the query text; '+' may arrive as a space.
	static String decodeParams(String rawQuery) {
		if (rawQuery == null)
			return "";
		for (String pair : rawQuery.split("&")) {
			if (!pair.startsWith("params="))
				continue;
			String value = URLDecoder.decode(pair.substring(7), StandardCharsets.UTF_8).replace(' ', '+');
			try {
				return new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				return "undecodable params: " + value;
			}
		}
		return rawQuery;
	}

	static String answer(String params) {
		Map<String, String> fields = new HashMap<>();
		for (String pair : params.split("&")) {
			int at = pair.indexOf('=');
			if (at > 0)
				fields.put(pair.substring(0, at), pair.substring(at + 1));
		}
		String event = fields.getOrDefault("event", "");
		if (event.equals("KeepAlive"))
			return "KeepAlive_" + settings.getProperty("keepalive", "300,120,600,5,60").trim().replace(',', '_');
		if (!event.equals("Parked"))
			return "OK";
		String seconds = settings.getProperty("parked.seconds", "30").trim();
		try {
			double lat = Integer.parseInt(fields.get("lat")) / 1e6;
			double lng = Integer.parseInt(fields.get("lng")) / 1e6;
			for (String name : settings.stringPropertyNames()) {
				if (!name.startsWith("zone."))
					continue;
				String[] zone = settings.getProperty(name).split(",");
				double radius = Double.parseDouble(zone[2].trim());
				if (metres(lat, lng, Double.parseDouble(zone[0].trim()), Double.parseDouble(zone[1].trim())) <= radius)
					return "Parked_1_" + seconds + "_" + zone[3].trim();
			}
		} catch (RuntimeException e) {
			// No usable position: treated as outside every zone.
		}
		return "Parked_0_" + seconds + "_" + settings.getProperty("approach.default", "0").trim();
	}

	// Great-circle distance in metres.
	static double metres(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
			+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	// Keeps each request on one line of the store.
	static String oneLine(String text) {
		return text.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
	}
}
