// A plain stand-in for the host's plugin API, not the host itself: it serves on localhost port 80
// the one call that the plug-in makes, GET /rundb/api/v1/plugin/?format=json&name=NAME, and answers
// {"objects":[{"name":NAME,"config":C}]}, where C is the text of DIR/NAME.json, or {"objects":[]}
// when there is no such file. Run it as: java stubs/PluginAPI.java DIR

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

public class PluginAPI {

	public static void main(String[] args) throws Exception {
		File settingsDirectory = new File(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 80), 0);
		server.createContext("/rundb/api/v1/plugin/", exchange -> {
			String name = "";
			for (String parameter : exchange.getRequestURI().getQuery().split("&")) {
				if (parameter.startsWith("name=")) name = parameter.substring(5);
			}
			File config = new File(settingsDirectory, name + ".json");
			String body = "{\"objects\":[]}";
			if (config.isFile()) {
				body = "{\"objects\":[{\"name\":\"" + name + "\",\"config\":" + Files.readString(config.toPath()) + "}]}";
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		});
		server.start();
		System.out.println("Plugin API stand-in serving " + settingsDirectory + " on http://localhost/rundb/api/v1/plugin/");
	}
}
