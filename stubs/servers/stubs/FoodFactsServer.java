/*
 * A small working replacement for the Open Food Facts server (which can't be reached here): an
 * HTTP server on loopback that answers GET /api/v2/product/<code>.json?fields=... from the data
 * file stubs/foodfacts.json, with status 1 and a product holding only the requested fields, or
 * 404 with status 0 for a code it doesn't hold.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the data file once, starts serving on a system-chosen loopback port, and builds each JSON
 * reply in answer() until stop(); url() gives the address for clients.
 */
public class FoodFactsServer {

  private static final Pattern PRODUCT = Pattern.compile("/api/v2/product/(\\d+)\\.json");

  private final HttpServer server;
  private final JSONObject products;

  public FoodFactsServer(Path data) throws IOException, JSONException {
    products = new JSONObject(Files.readString(data));
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", this::answer);
    server.start();
  }

  /** The address that BarcodeScan's url setting takes. */
  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private void answer(HttpExchange exchange) throws IOException {
    try {
      Matcher m = PRODUCT.matcher(exchange.getRequestURI().getPath());
      JSONObject body = new JSONObject();
      int status = 404;
      if (!"GET".equals(exchange.getRequestMethod()) || !m.matches()) {
        body.put("status", 0).put("status_verbose", "no such page");
      } else if (!products.has(m.group(1))) {
        body.put("code", m.group(1)).put("status", 0).put("status_verbose", "product not found");
      } else {
        JSONObject product = products.getJSONObject(m.group(1));
        JSONObject picked = new JSONObject();
        for (String field : fields(exchange.getRequestURI().getQuery())) {
          if (product.has(field)) picked.put(field, product.get(field));
        }
        body.put("code", m.group(1)).put("status", 1).put("status_verbose", "product found").put("product", picked);
        status = 200;
      }
      byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(status, bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    } catch (JSONException e) {
      exchange.sendResponseHeaders(500, -1);
    } finally {
      exchange.close();
    }
  }

  private static String[] fields(String query) {
    // With no fields parameter the product comes back empty, unlike Open Food Facts, which returns
    // every field.
    if (query == null) return new String[0];
    for (String part : query.split("&")) {
      if (part.startsWith("fields=")) return part.substring(7).split(",");
    }
    return new String[0];
  }
}
