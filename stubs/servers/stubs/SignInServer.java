/*
 * A plain stand-in for the sign-in server (Neon Auth with Google behind it, a sign-in service that
 * isn't rebuilt here), serving HTTPS on loopback with a throwaway key that keytool makes at its
 * start. Under /api/auth: POST sign-in/social hands out the sign-in page's url and a session
 * challenge cookie; that page stands for Google's consent screen and redirects to the callback
 * with a one-time verifier, or with error=access_denied when the user declines; GET get-session
 * swaps a verifier plus its challenge cookie for a session, a user and a JWT header.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public class SignInServer {

  public static final String BASE = "/api/auth";
  private static final String CHALLENGE = "__Secure-neon-auth.session_challenge";

  /** The person at the consent screen: declines when set. */
  public volatile boolean userDeclines;
  public final String email = "lifter@example.com";

  private final HttpsServer server;
  private final SSLContext ssl;
  // Sign-in attempt id -> {callback, challenge}; verifier -> challenge, each used once.
  private final Map<String, String[]> attempts = new ConcurrentHashMap<>();
  private final Map<String, String> verifiers = new ConcurrentHashMap<>();

  public SignInServer() throws Exception {
    Path store = Files.createTempDirectory("signin").resolve("key.p12");
    Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
        "-genkeypair", "-alias", "signin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
        "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
        "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "throwaway")
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    if (keytool.waitFor() != 0) throw new IOException("keytool failed");
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(store.toFile())) {
      keys.load(in, "throwaway".toCharArray());
    }
    Files.delete(store);
    Files.delete(store.getParent());
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, "throwaway".toCharArray());
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(keys);
    ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext(BASE + "/sign-in/social", this::social);
    server.createContext(BASE + "/google", this::consent);
    server.createContext(BASE + "/get-session", this::session);
    server.start();
  }

  /** The authBase that AuthLoopback.begin takes. */
  public String authBase() {
    return "https://localhost:" + server.getAddress().getPort() + BASE;
  }

  /** A TLS context that trusts this server's throwaway key, for the run alone. */
  public SSLContext trust() {
    return ssl;
  }

  public void stop() {
    server.stop(0);
  }

  private void social(HttpExchange ex) throws IOException {
    try {
      JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      String callback = body.optString("callbackURL", "");
      if (!"POST".equals(ex.getRequestMethod()) || !"google".equals(body.optString("provider")) || callback.isEmpty()) {
        send(ex, 400, new JSONObject().put("code", "INVALID_REQUEST"));
        return;
      }
      String attempt = UUID.randomUUID().toString();
      String challenge = UUID.randomUUID().toString();
      attempts.put(attempt, new String[] { callback, challenge });
      ex.getResponseHeaders().add("Set-Cookie", CHALLENGE + "=" + challenge
          + "; Max-Age=600; Path=/; HttpOnly; Secure; SameSite=Lax");
      send(ex, 200, new JSONObject().put("url", authBase() + "/google?attempt=" + attempt).put("redirect", false));
    } catch (Exception e) {
      empty(ex, 500);
    }
  }

  private void consent(HttpExchange ex) throws IOException {
    String[] attempt = attempts.remove(query(ex, "attempt"));
    if (attempt == null) {
      empty(ex, 404);
      return;
    }
    String back = attempt[0] + (attempt[0].contains("?") ? "&" : "?");
    if (userDeclines) {
      back += "error=access_denied";
    } else {
      String verifier = UUID.randomUUID().toString();
      verifiers.put(verifier, attempt[1]);
      back += "neon_auth_session_verifier=" + URLEncoder.encode(verifier, StandardCharsets.UTF_8);
    }
    ex.getResponseHeaders().set("Location", back);
    empty(ex, 302);
  }

  private void session(HttpExchange ex) throws IOException {
    try {
      String verifier = query(ex, "neon_auth_session_verifier");
      String challenge = verifiers.get(verifier);
      String cookies = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
      if (challenge == null) {
        send(ex, 404, new JSONObject().put("code", "VERIFICATION_NOT_FOUND"));
      } else if (!(";" + cookies.replace(" ", "") + ";").contains(";" + CHALLENGE + "=" + challenge + ";")) {
        send(ex, 401, new JSONObject().put("code", "SESSION_CHALLENGE_COOKIE_NOT_FOUND"));
      } else {
        verifiers.remove(verifier);
        String id = UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString();
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String claims = new JSONObject().put("sub", id).put("email", email).toString();
        // This token's last part is empty and its header names no algorithm, so it is unsigned,
        // unlike the JWT a real sign-in service issues, which is signed and checkable against the
        // service's key.
        ex.getResponseHeaders().set("set-auth-jwt", b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8))
            + "." + b64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".");
        send(ex, 200, new JSONObject()
            .put("session", new JSONObject().put("token", UUID.randomUUID().toString()))
            .put("user", new JSONObject().put("id", id).put("email", email)));
      }
    } catch (Exception e) {
      empty(ex, 500);
    }
  }

  private static String query(HttpExchange ex, String name) {
    String query = ex.getRequestURI().getRawQuery();
    if (query == null) return "";
    for (String part : query.split("&")) {
      if (part.startsWith(name + "=")) return URLDecoder.decode(part.substring(name.length() + 1), StandardCharsets.UTF_8);
    }
    return "";
  }

  private static void empty(HttpExchange ex, int status) throws IOException {
    ex.sendResponseHeaders(status, -1);
    ex.close();
  }

  private static void send(HttpExchange ex, int status, JSONObject body) throws IOException {
    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    ex.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }
}
