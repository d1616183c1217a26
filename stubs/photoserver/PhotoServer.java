/*
 * Stand-in for the app's photo server (http://photos.example/bg/), which cannot be had. Java with
 * the JDK alone; its answers come from the folders that it is given, one per category:
 *   GET /bg/<category>.php               a JSON array of {"file", "date"}, one per image file in the
 *                                        folder, the date being the file's time (yyyy-MM-dd HH:mm:ss)
 *   GET /bg/<category>/<file>            the file
 *   GET /bg/<category>/thumb/<file>      the file, as its thumbnail
 * Start: java stubs/photoserver/PhotoServer.java <port> <category>=<folder> ...
 */
package photoserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Serves each folder's image list as JSON and its image files over the JDK's HTTP server. Every
 * request under /bg/ goes through answer, which picks the folder by the first path segment and,
 * for a file, uses only the last segment. Any request that matches no folder, or no image file in
 * it, gets a 404 with no body.
 */
public final class PhotoServer {
  private final HttpServer server;

  public PhotoServer(int port, Map<String, File> folders) throws IOException {
    server = HttpServer.create(new InetSocketAddress(port), 0);
    server.createContext("/bg/", exchange -> {
      try {
        answer(exchange, folders);
      } finally {
        exchange.close();
      }
    });
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  public static void main(String[] args) throws IOException {
    Map<String, File> folders = new LinkedHashMap<>();
    for (int i = 1; i < args.length; i++) {
      String[] pair = args[i].split("=", 2);
      folders.put(pair[0], new File(pair[1]));
    }
    new PhotoServer(Integer.parseInt(args[0]), folders);
    System.out.println("Serving " + folders + " on port " + args[0]);
  }

  private static void answer(HttpExchange exchange, Map<String, File> folders) throws IOException {
    String path = exchange.getRequestURI().getPath().substring("/bg/".length());
    if (path.endsWith(".php")) {
      File folder = folders.get(path.substring(0, path.length() - ".php".length()));
      if (folder != null) {
        send(exchange, "application/json", list(folder).getBytes(StandardCharsets.UTF_8));
        return;
      }
    } else {
      String[] parts = path.split("/");
      File folder = folders.get(parts[0]);
      File file = folder == null ? null : new File(folder, parts[parts.length - 1]);
      if (file != null && isImage(file)) {
        send(exchange, "image/" + file.getName().substring(file.getName().lastIndexOf('.') + 1),
            Files.readAllBytes(file.toPath()));
        return;
      }
    }
    exchange.sendResponseHeaders(404, -1);
  }

  private static String list(File folder) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    StringBuilder json = new StringBuilder("[");
    File[] files = folder.listFiles(PhotoServer::isImage);
    if (files != null) {
      Arrays.sort(files);
      for (File file : files) {
        if (json.length() > 1) {
          json.append(',');
        }
        String name = file.getName().replace("\\", "\\\\").replace("\"", "\\\"");
        json.append("{\"file\":\"").append(name).append("\",\"date\":\"")
            .append(format.format(new Date(file.lastModified()))).append("\"}");
      }
    }
    return json.append(']').toString();
  }

  private static boolean isImage(File file) {
    return file.isFile() && file.getName().toLowerCase().matches(".*\\.(jpe?g|png|gif|webp)");
  }

  private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
