/*
 * Runs a native Google sign-in for a Capacitor web app through a local HTTP listener. begin binds
 * that listener on a kernel-chosen port, posts a social sign-in request to the auth server with a
 * callback on that port, keeps the challenge cookie from the reply, and returns the next URL,
 * which open shows in a Custom Tab. When the browser reaches /done, a worker thread trades the
 * verifier plus the stored cookie for a session, and /back waits for that outcome and renders a
 * page linking back to the app. poll and finish report the outcome to JavaScript. stop, or a new
 * begin, bumps a generation counter under a shared lock so results from an older attempt are
 * dropped.
 */
package app.beast.gym;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

// Finishes Google sign-in through a loopback HTTP server. Chrome is redirected
// to it with the one-time verifier, which native code exchanges for a session.
// The WebView never sees the verifier.
@CapacitorPlugin(name = "AuthLoopback")
public class AuthLoopbackPlugin extends Plugin {

    private static final String TAG = "BeastAuth";
    /**
     * The blank line that ends an HTTP request head; handle and readHttp search for these four
     * bytes to find where the headers stop.
     */
    private static final byte[] HEADER_END = new byte[] {'\r', '\n', '\r', '\n'};
    /**
     * Cap of 64 KiB on how many bytes readAll keeps from an auth-server response body; anything
     * beyond it is discarded.
     */
    private static final int MAX_BODY = 64 * 1024;
    /**
     * Both spellings of the challenge cookie name are searched by addChallenge, so a Set-Cookie
     * under either name is kept and forwarded.
     */
    private static final String CHALLENGE = "__Secure-neon-auth.session_challenge";
    private static final String CHALLENGE_LEGACY = "__Secure-neon-auth.session_challange";

    /** The outcome of an exchange. The verifier never leaves native code. */
    private static final class Account {
        /**
         * An empty error marks a successful exchange, with id, email and token all non-empty;
         * otherwise error holds the app's error kind and the other fields are empty.
         */
        final String id;
        final String email;
        final String token;
        final String error;
        final String jwt;

        Account(String id, String email, String token, String error, String jwt) {
            this.id = id;
            this.email = email;
            this.token = token;
            this.error = error;
            // The JWT from the set-auth-jwt header, or empty.
            this.jwt = jwt != null ? jwt : "";
        }

        /**
         * Builds the failed outcome used by startExchange, exchange and sessionAccount; the kind
         * is what poll reports and what finish rejects with.
         */
        static Account failure(String kind) {
            return new Account("", "", "", kind, "");
        }
    }

    // IPv4 is the Chrome target; IPv6 broadens acceptance and is never an error if it fails.
    private ServerSocket serverV4;
    private ServerSocket serverV6;

    /**
     * Monitor guarding generation, result and exchangeStarted; awaitExchange waits on it, and
     * begin, stop and the exchange worker call notifyAll after their changes.
     */
    private final Object gate = new Object();
    // Changed, not cleared, so a callback from a cancelled attempt cannot write.
    private volatile int generation;
    /**
     * Auth server base URL without a trailing slash, or empty when no attempt is active; openAuth
     * prefixes every request path with it, and allowedNext refuses every URL while it is empty.
     */
    private volatile String authBase = "";
    /**
     * Null until the exchange worker of the current generation stores its outcome; poll and finish
     * read it without the lock, and volatile makes the write visible to them.
     */
    private volatile Account result;
    /**
     * Set once per generation by startExchange, so repeated hits on /done start only one worker.
     */
    private volatile boolean exchangeStarted;
    // The challenge cookie(s) set by Neon during /sign-in/social, sent with the
    // verifier in exchange().
    private volatile String challengeCookie = "";
    /**
     * The loopback origin including its port, sent as the Origin header by exchange.
     */
    private volatile String loopOrigin = "";

    @PluginMethod
    public void begin(final PluginCall call) {
        // Requires a non-empty authBase; one trailing slash is removed so that paths starting with
        // a slash join cleanly, e.g. a base ending in /auth/ becomes /auth and joins with
        // /get-session as /auth/get-session.
        String base = call.getString("authBase");
        if (base == null || base.isEmpty()) {
            call.reject("google-session");
            return;
        }
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);

        // The previous listener is closed before the generation bump, which ends its accept
        // threads; the bump then stops any in-flight worker from the old attempt from storing its
        // result.
        stopServer();
        final int gen;
        synchronized (gate) {
            generation += 1;
            gen = generation;
            result = null;
            exchangeStarted = false;
            challengeCookie = "";
            loopOrigin = "";
            authBase = base;
            // Wakes any /back handler waiting in awaitExchange so it re-checks result.
            gate.notifyAll();
        }

        try {
            // The listener is bound first because the callback URL sent to the auth server must
            // carry the chosen port.
            final int port = listenOnLoopback();
            final String origin = "http://localhost:" + port;
            loopOrigin = origin;

            // Blocks on the network; on success it has also stored the challenge cookie and
            // returns a URL already checked by allowedNext.
            final String next = postSocial(origin + "/done");

            // A changed generation means stop() or another begin() ran during the request.
            if (gen != generation) {
                call.reject("google-session");
                return;
            }
            JSObject ret = new JSObject();
            ret.put("url", next);
            call.resolve(ret);
        } catch (Exception e) {
            // Cleans up only if this attempt is still current, so a failure here cannot tear down
            // the listener or state of a newer begin.
            if (gen == generation) {
                stopServer();
                synchronized (gate) {
                    authBase = "";
                    challengeCookie = "";
                    loopOrigin = "";
                }
            }
            Log.i(TAG, "begin failed");
            // Every failure reaches JavaScript as the same google-session code; the cause is not
            // passed on.
            call.reject("google-session");
        }
    }

    @PluginMethod
    public void open(PluginCall call) {
        final String url = call.getString("url");
        // The URL must pass the same host and path check as in postSocial, and an Activity is
        // needed to start the browser; with authBase empty, for example after stop, every URL is
        // refused.
        if (url == null || !allowedNext(url) || getActivity() == null) {
            call.reject("google-session");
            return;
        }
        try {
            openChrome(Uri.parse(url));
            call.resolve();
        } catch (Exception e) {
            call.reject("google-session");
        }
    }

    @PluginMethod
    public void poll(PluginCall call) {
        // Reports only whether an outcome exists and its error kind, so polling never hands the
        // token to the page; done with an empty error means finish will succeed.
        final Account done = result;
        JSObject ret = new JSObject();
        ret.put("done", done != null);
        ret.put("error", done == null ? "" : done.error);
        call.resolve(ret);
    }

    @PluginMethod
    public void finish(PluginCall call) {
        // The outcome is read but not cleared, so finish returns the same answer again until stop
        // or begin resets it.
        final Account done = result;
        if (done == null) {
            call.reject("google-session");
            return;
        }
        if (!done.error.isEmpty()) {
            // A failed exchange rejects with its error kind, such as cancel or google-cookie.
            call.reject(done.error);
            return;
        }
        JSObject ret = new JSObject();
        ret.put("id", done.id);
        ret.put("email", done.email);
        ret.put("token", done.token);
        ret.put("jwt", done.jwt);
        call.resolve(ret);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Closing the sockets ends the accept loops, and the generation bump below discards any
        // result that a worker of the old attempt finishes with later.
        stopServer();
        synchronized (gate) {
            generation += 1;
            result = null;
            exchangeStarted = false;
            challengeCookie = "";
            loopOrigin = "";
            authBase = "";
            gate.notifyAll();
        }
        call.resolve();
    }

    // Port 0 is authoritative: ask the kernel once, then use the same number for
    // both stacks and the callback. Do not retry a picked port.

    private int listenOnLoopback() throws Exception {
        // IPv4 loopback listener on port 0, so the kernel picks a free port.
        ServerSocket s4 = new ServerSocket();
        s4.setReuseAddress(true);
        s4.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 0));
        // Set now, so a failed second bind still leaves a server to close.
        serverV4 = s4;
        int port = s4.getLocalPort();

        try {
            byte[] v6 = new byte[16];
            // Sixteen zero bytes with the last set to one form the IPv6 loopback address ::1.
            v6[15] = 1;
            ServerSocket s6 = new ServerSocket();
            s6.setReuseAddress(true);
            // Binds the same port number on IPv6; if that bind fails, for example because IPv6 is
            // unavailable, the catch below leaves only the IPv4 listener.
            s6.bind(new InetSocketAddress(InetAddress.getByAddress(v6), port));
            serverV6 = s6;
            listen(s6);
        } catch (Exception e) {
            serverV6 = null;
        }

        // Both listeners share the port returned here, so when the IPv6 bind succeeded a browser
        // resolving localhost to either address reaches the same handler.
        listen(s4);
        Log.i(TAG, "listen v4=" + (serverV4 != null) + " v6=" + (serverV6 != null));
        return port;
    }

    private void listen(final ServerSocket selected) {
        // One daemon thread per socket accepts clients and handles them one at a time on that
        // thread.
        Thread accept = new Thread(() -> {
            while (!selected.isClosed()) {
                Socket client;
                try {
                    // Throws once stopServer closes the socket, and that exception ends this
                    // thread.
                    client = selected.accept();
                } catch (Exception e) {
                    return;    // closed
                }
                try {
                    handle(client);
                } finally {
                    // Each connection serves a single request and is then closed, matching the
                    // Connection: close header that write sends.
                    try { client.close(); } catch (Exception e) { /* ignore */ }
                }
            }
        }, "beast-auth");
        accept.setDaemon(true);
        accept.start();
    }

    private void handle(Socket client) {
        try {
            // Eight-second timeout on each blocking read, so a client that never finishes its head
            // is dropped.
            client.setSoTimeout(8000);
            client.setTcpNoDelay(true);
            byte[] raw = readHttp(client.getInputStream());
            // Without a blank line in the bytes read, for example when the head was cut off at the
            // 16 KiB cap, the request gets 400.
            int end = indexOf(raw, raw.length, HEADER_END);
            if (end < 0) { write(client, 400, "text/plain; charset=utf-8", new byte[0]); return; }

            // ISO-8859-1 maps each byte to one char, so the head decodes without errors whatever
            // bytes it holds.
            String head = new String(raw, 0, end, StandardCharsets.ISO_8859_1);
            // The request line, e.g. GET /done?neon_auth_session_verifier=abc HTTP/1.1, splits on
            // spaces into method, target and version; a missing target falls back to the root
            // path.
            String first = head.split("\r\n", 2)[0];
            String[] parts = first.split(" ");
            String method = parts.length > 0 ? parts[0] : "";
            String target = parts.length > 1 ? parts[1] : "/";
            String path = pathOf(target);

            // Only GET is served; any other method gets 404.
            if (!"GET".equals(method)) { write(client, 404, "text/plain; charset=utf-8", new byte[0]); return; }

            // Neon redirects Google's result to /done with ?neon_auth_session_verifier.
            if ("/done".equals(path) || "/done/".equals(path)) {
                // A missing parameter yields an empty string rather than null, and the worker
                // treats an empty verifier as none.
                String q = queryOf(target);
                String verifier = param(q, "neon_auth_session_verifier");
                String googleError = param(q, "error");
                // Passes the generation current at this moment, so a later begin or stop makes the
                // worker's result be dropped; the call returns at once because the exchange runs
                // on its own thread.
                startExchange(verifier, googleError, generation);
                // Redirecting to /back takes the verifier out of the browser's address bar before
                // the waiting page loads.
                redirect(client, "/back");
                return;
            }

            // Wait for the exchange so the page can show its outcome.
            if ("/back".equals(path) || "/back/".equals(path)) {
                // Null when no outcome arrives within 15 seconds, which returnPage shows as the
                // generic failure.
                Account done = awaitExchange();
                write(client, 200, "text/html; charset=utf-8",
                    returnPage(done).getBytes(StandardCharsets.UTF_8));
                return;
            }

            write(client, 404, "text/plain; charset=utf-8", new byte[0]);
        } catch (Exception ignored) {
            // readHttp timeout or stopServer() closing a live socket.
        }
    }

    // Exactly one worker runs, for the current generation, and rejects access_denied locally.

    private void startExchange(final String verifier, final String googleError, final int gen) {
        synchronized (gate) {
            // Declines when the attempt has moved on, a worker already ran for it, or a result is
            // already stored.
            if (gen != generation || exchangeStarted || result != null) return;
            exchangeStarted = true;
        }
        Thread t = new Thread(() -> {
            final Account done;
            // A declined Google consent ends as cancel without any call to the auth server.
            if ("access_denied".equals(googleError)) {
                done = Account.failure("cancel");
            } else if (verifier == null || verifier.isEmpty()) {
                done = Account.failure("google-session");
            } else {
                done = exchange(verifier);
            }
            Log.i(TAG, "exchange " + (done.error.isEmpty() ? "ok" : done.error));
            synchronized (gate) {
                // Stores the outcome only if the attempt is still current and nothing was stored
                // before; notifyAll wakes awaitExchange either way.
                if (gen == generation && result == null) result = done;
                gate.notifyAll();
            }
        }, "beast-auth-exchange");
        t.setDaemon(true);
        t.start();
    }

    // Best-effort only; returns null when this times out.
    private Account awaitExchange() {
        // Fixed 15-second budget measured from the first call.
        long deadline = System.currentTimeMillis() + 15_000L;
        synchronized (gate) {
            // The loop re-checks after every wakeup, since notifyAll also fires for generation
            // changes, and each wait uses only the time left.
            while (result == null && System.currentTimeMillis() < deadline) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) break;
                try {
                    gate.wait(remaining);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and returns whatever result holds, possibly
                    // null.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            return result;
        }
    }

    // Neon sets the session-challenge cookie on this response. The verifier it
    // hands back is useless without that cookie. Keep it native-only.

    private String postSocial(String base) throws Exception {
        // The callback points at the loopback /done path; the request asks for disableRedirect,
        // and the next URL is then read from the url field of the JSON reply.
        JSONObject body = new JSONObject();
        body.put("provider", "google");
        body.put("callbackURL", base);
        body.put("disableRedirect", true);
        // The Origin header is localhost with the callback's port.
        HttpURLConnection conn = openAuth("/sign-in/social", "POST", callbackOrigin(base));
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
        // Fixed-length streaming declares the exact byte count, and the body is written in full
        // before the status is read.
        conn.setFixedLengthStreamingMode(data.length);
        try {
            try (OutputStream out = conn.getOutputStream()) { out.write(data); }
            int code = conn.getResponseCode();
            // Error statuses carry their body on the error stream; readAll returns empty when that
            // stream is null.
            String text = readAll(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            List<String> challenge = challengePairs(conn);
            // Both a 200 status and at least one challenge cookie are required, since the later
            // exchange fails without the cookie.
            if (code != 200 || challenge.isEmpty()) throw new Exception("social");
            String next = new JSONObject(text).optString("url", "");
            // Only a URL on the auth host is accepted.
            if (!allowedNext(next)) throw new Exception("social");
            // Stored only after every check passes, so a failed begin leaves no cookie behind.
            challengeCookie = joinCookies(challenge);
            Log.i(TAG, "social cookies " + challenge.size());
            return next;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * GET <base>/get-session with the verifier and the stored challenge cookie.
     * The cookie is used once and cleared.
     */
    private Account exchange(String verifier) {
        // Read and then cleared, so a later exchange in the same attempt finds no cookie and fails
        // with google-cookie.
        String cookie = challengeCookie;
        challengeCookie = "";
        if (cookie.isEmpty()) return Account.failure("google-cookie");
        HttpURLConnection conn = null;
        try {
            // Falls back to bare localhost when no loop origin was recorded.
            String origin = loopOrigin.isEmpty() ? "http://localhost" : loopOrigin;
            String path = "/get-session?neon_auth_session_verifier="
                + URLEncoder.encode(verifier, StandardCharsets.UTF_8);
            conn = openAuth(path, "GET", origin);
            conn.setRequestProperty("Cookie", cookie);
            int code = conn.getResponseCode();
            String text = readAll(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            // An empty body becomes an empty object, so a failing status with no body maps to
            // google-session; a body that is not JSON throws and ends in the catch with the same
            // kind.
            JSONObject json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            if (code != 200) {
                return Account.failure(mapped(json.optString("code", "")));
            }
            // Even a 200 fails as google-session unless id, email and token are all present; the
            // JWT header is optional.
            return sessionAccount(json, header(conn, "set-auth-jwt"));
        } catch (Exception e) {
            return Account.failure("google-session");
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    // The Origin header for a callback URL: localhost with the callback's port, if any.
    private String callbackOrigin(String base) {
        // A callback on port 5123 gives localhost with port 5123; a URL with no explicit port has
        // getPort of -1 and gives plain localhost.
        Uri uri = Uri.parse(base);
        int port = uri.getPort();
        return port > 0 ? "http://localhost:" + port : "http://localhost";
    }

    private HttpURLConnection openAuth(String pathAndQuery, String method, String origin) throws Exception {
        // authBase has no trailing slash and every path passed in starts with one, so plain
        // concatenation forms the URL.
        HttpURLConnection conn = (HttpURLConnection) new URL(authBase + pathAndQuery).openConnection();
        conn.setConnectTimeout(15_000);
        conn.setReadTimeout(15_000);
        // Never follow redirects.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestMethod(method);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Origin", origin);
        conn.setRequestProperty("User-Agent", "Beast/1");
        return conn;
    }

    // Same https host and path prefix as authBase. Userinfo is rejected.
    private boolean allowedNext(String url) {
        // Refuses everything while no attempt is active.
        if (url == null || url.isEmpty() || authBase.isEmpty()) return false;
        Uri next = Uri.parse(url);
        Uri base = Uri.parse(authBase);
        if (next.getUserInfo() != null) return false;
        if (!"https".equalsIgnoreCase(next.getScheme())) return false;
        String nextHost = next.getHost();
        String baseHost = base.getHost();
        // Hosts are compared without regard to case, and a URL with no host never matches.
        if (nextHost == null || baseHost == null || !nextHost.equalsIgnoreCase(baseHost)) return false;
        String p = next.getPath() == null ? "" : next.getPath();
        String b = base.getPath() == null ? "" : base.getPath();
        // For a base path /api/auth, /api/auth and /api/auth/x pass but /api/authx does not,
        // because the prefix must be followed by a slash.
        if (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        return p.equals(b) || p.startsWith(b + "/");
    }

    // Opens the URL as a Custom Tab, pinned to Chrome when it is installed.
    private void openChrome(Uri uri) {
        // The Custom Tabs extras are set by their string keys: URL bar hiding, title visibility 1,
        // share state 2, and a toolbar colour equal to the return page background.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.putExtra("android.support.customtabs.extra.ENABLE_URLBAR_HIDING", true);
        intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1);
        intent.putExtra("android.support.customtabs.extra.SHARE_STATE", 2);
        intent.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0xFF0A0C12);
        if (chromeInstalled()) intent.setPackage("com.android.chrome");
        try {
            getActivity().startActivity(intent);
        } catch (Exception pinned) {
            // Chrome refused it; let any browser take it.
            intent.setPackage(null);
            getActivity().startActivity(intent);
        }
    }

    private boolean chromeInstalled() {
        try {
            // getPackageInfo throws when the package is not installed, and that reads as false
            // here.
            getContext().getPackageManager().getPackageInfo("com.android.chrome", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static String header(HttpURLConnection conn, String name) {
        // A missing header comes back as an empty string; surrounding whitespace is trimmed.
        String value = conn.getHeaderField(name);
        return value == null ? "" : value.trim();
    }

    private Account sessionAccount(JSONObject json, String jwt) {
        // The user object comes from the top level or, failing that, from inside session; the
        // token likewise comes from session.token, else from a top-level token.
        JSONObject session = json.optJSONObject("session");
        JSONObject user = json.optJSONObject("user");
        if (user == null && session != null) user = session.optJSONObject("user");
        String token = session == null ? "" : session.optString("token", "");
        if (token.isEmpty()) token = json.optString("token", "");

        String id = user == null ? "" : user.optString("id", "");
        String email = user == null ? "" : user.optString("email", "");
        // All three values are required; a partial response counts as google-session.
        if (id.isEmpty() || email.isEmpty() || token.isEmpty()) {
            return Account.failure("google-session");
        }
        return new Account(id, email, token, "", jwt);
    }

    private String returnPage(Account result) {
        // A null result, meaning the wait timed out, is shown as google-session; an empty error
        // means success.
        String kind = result == null ? "google-session" : result.error;
        String ar;
        String en;
        switch (kind) {
            case "":
                ar = "تم الدخول.";
                en = "Signed in.";
                break;
            case "cancel":
                ar = "ألغيت الدخول.";
                en = "Sign-in was cancelled.";
                break;
            case "google-cookie":
                ar = "تعذر حفظ الجلسة.";
                en = "The sign-in cookie was not kept.";
                break;
            case "google-verify":
                ar = "اكتمل جوجل ولم تُحفظ الجلسة.";
                en = "Google finished, but the session was not saved.";
                break;
            default:
                ar = "لم يكتمل الدخول.";
                en = "Sign-in did not finish.";
                break;
        }
        // An intent URI asking the browser to open the app's beast scheme in this package.
        String returnUrl = "intent://return#Intent;scheme=beast;package=app.beast.gym;end";
        // The placeholders %%AR%%, %%EN%% and %%LINK%% are filled below; the script follows the
        // link 40 ms after load, and the button stays for a manual tap.
        String html = "<!doctype html>\n"
            + "<meta charset=\"utf-8\">\n"
            + "<meta name=\"referrer\" content=\"no-referrer\">\n"
            + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
            + "<title>Beast</title>\n"
            + "<body style=\"margin:0;background:#0A0C12;color:#F4EDE2;font-family:sans-serif\">\n"
            + "<main style=\"min-height:100vh;display:flex;flex-direction:column;justify-content:center;padding:28px;gap:12px\">\n"
            + "<p style=\"font-size:22px;margin:0\">%%AR%%</p>\n"
            + "<p style=\"font-size:16px;margin:0;color:#A8AFC4\">%%EN%%</p>\n"
            + "<a id=\"back\" href=\"%%LINK%%\" style=\"display:flex;align-items:center;justify-content:center;min-height:48px;margin-top:12px;background:#F2814A;color:#0A0C12;text-decoration:none;font-size:18px;font-weight:700\">افتح Beast</a>\n"
            + "</main>\n"
            + "<script>setTimeout(function () { location.href = document.getElementById(\"back\").href; }, 40);</script>\n";
        // The messages are HTML-escaped; the link is a constant and is inserted as it stands.
        return html.replace("%%AR%%", html(ar)).replace("%%EN%%", html(en)).replace("%%LINK%%", returnUrl);
    }

    private static String html(String text) {
        // Ampersands are replaced first so the entities added for < and > are not escaped again: <
        // becomes &lt;, not &amp;lt;.
        return text
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;");
    }

    // java.net.HttpURLConnection stores multiple Set-Cookie headers. Never join
    // them into one comma value: Expires contains commas.
    private static List<String> challengePairs(HttpURLConnection conn) {
        List<String> out = new ArrayList<>();
        // Every header list keyed Set-Cookie in any letter case is read; the null key, which holds
        // the status line, is skipped.
        Map<String, List<String>> fields = conn.getHeaderFields();
        if (fields != null) {
            for (Map.Entry<String, List<String>> entry : fields.entrySet()) {
                if (entry.getKey() == null || !entry.getKey().equalsIgnoreCase("Set-Cookie")
                    || entry.getValue() == null) continue;
                for (String raw : entry.getValue()) addChallenge(out, raw);
            }
        }

        // Defensive fallback for the HttpURLConnection implementations that
        // expose the repeated field only through indexed access.
        for (int i = 0; i < 40; i++) {
            // Checks header indices 0 to 39; pairs the map pass already found are not added twice
            // because addChallenge skips duplicates.
            String key = conn.getHeaderFieldKey(i);
            if (key != null && key.equalsIgnoreCase("Set-Cookie")) {
                addChallenge(out, conn.getHeaderField(i));
            }
        }
        return out;
    }

    private static void addChallenge(List<String> out, String raw) {
        if (raw == null) return;
        for (String name : new String[] { CHALLENGE, CHALLENGE_LEGACY }) {
            // From a value like NAME=abc; Path=/; Secure only NAME=abc is kept, cut at the first
            // semicolon after the name or at the end of the value.
            String marker = name + "=";
            int start = raw.indexOf(marker);
            if (start < 0) continue;
            int end = raw.indexOf(';', start);
            if (end < 0) end = raw.length();
            String pair = raw.substring(start, end).trim();
            // Empty and repeated pairs are skipped.
            if (!pair.isEmpty() && !out.contains(pair)) out.add(pair);
        }
    }

    private static String joinCookies(List<String> pairs) {
        StringBuilder out = new StringBuilder();
        for (String pair : pairs) {
            // Pairs are joined with a semicolon and a space, the Cookie header form: a=1 and b=2
            // give a=1; b=2.
            if (out.length() > 0) out.append("; ");
            out.append(pair);
        }
        return out.toString();
    }

    /** Maps Neon error codes to the app's error kinds; other Neon detail is dropped. */
    private static String mapped(String kind) {
        if ("SESSION_CHALLENGE_COOKIE_NOT_FOUND".equals(kind)) return "google-cookie";
        if ("VERIFICATION_NOT_FOUND".equals(kind)) return "google-verify";
        if ("access_denied".equals(kind)) return "cancel";
        // Any code not listed, including an empty one, becomes google-session.
        return "google-session";
    }

    // The socket deadline covers every waiting read; the byte cap stops a dribbler.

    private static byte[] readHttp(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[2048];
        int limit = 16 * 1024;
        // Reading stops at end of stream, once the head's blank line appears, or when 16 KiB or
        // more are held.
        while (out.size() < limit) {
            int n = in.read(buf);
            if (n < 0) break;
            out.write(buf, 0, n);
            // Rescans everything read so far, so a blank line split across two reads is still
            // found.
            if (indexOf(out.toByteArray(), out.size(), HEADER_END) >= 0) break;
        }
        return out.toByteArray();
    }

    private static String readAll(InputStream in) throws Exception {
        // A null stream, which getErrorStream can return, reads as empty.
        if (in == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[2048];
        int n;
        while ((n = in.read(buf)) >= 0) {
            // Keeps at most MAX_BODY bytes: the last write is clipped to the room left, and the
            // loop exits on the next chunk once the buffer is full.
            if (out.size() >= MAX_BODY) break;
            out.write(buf, 0, Math.min(n, MAX_BODY - out.size()));
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static String pathOf(String target) {
        if (target == null || target.isEmpty()) return "/";
        String path = target;
        int q = path.indexOf('?');
        if (q >= 0) path = path.substring(0, q);
        // Strip an absolute-form target ("GET http://host/path HTTP/1.1") down to its path.
        if (path.startsWith("http://") || path.startsWith("https://")) {
            int slash = path.indexOf('/', path.indexOf("//") + 2);
            path = slash >= 0 ? path.substring(slash) : "/";
        }
        return path;
    }

    private static String queryOf(String target) {
        if (target == null) return "";
        int q = target.indexOf('?');
        if (q < 0) return "";
        String query = target.substring(q + 1);
        // A trailing fragment is cut off the query.
        int hash = query.indexOf('#');
        return hash >= 0 ? query.substring(0, hash) : query;
    }

    private static String param(String query, String name) {
        if (query == null || query.isEmpty()) return "";
        // The first matching key wins; a key with no equals sign yields an empty value, and so
        // does a missing key.
        for (String part : query.split("&")) {
            int e = part.indexOf('=');
            String key = urlDecode(e >= 0 ? part.substring(0, e) : part);
            if (name.equals(key)) return e >= 0 ? urlDecode(part.substring(e + 1)) : "";
        }
        return "";
    }

    private static String urlDecode(String value) {
        try {
            // Plus signs are escaped first so they decode as a literal plus rather than a space:
            // a+b stays a+b while a%20b becomes a b. Malformed escapes give an empty string.
            return URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private static int indexOf(byte[] haystack, int length, byte[] needle) {
        // Tries every start position within the first length bytes: with length 10 and a four-byte
        // needle, positions 0 to 6. Returns -1 when the needle is absent.
        int n = Math.min(length, haystack.length);
        for (int i = 0; i + needle.length <= n; i++) {
            boolean hit = true;
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) { hit = false; break; }
            }
            if (hit) return i;
        }
        return -1;
    }

    private void write(Socket client, int status, String contentType, byte[] body) throws Exception {
        // Only 200, 400 and 404 are sent, so any other status would be labelled Not Found.
        String reason = status == 200 ? "OK" : (status == 400 ? "Bad Request" : "Not Found");
        String head = "HTTP/1.1 " + status + " " + reason + "\r\n"
            + "Content-Type: " + contentType + "\r\n"
            + "Content-Length: " + body.length + "\r\n"
            // Returning from Google's origin must not put the verifier in Referer.
            + "Cache-Control: no-store\r\n"
            + "Referrer-Policy: no-referrer\r\n"
            + "Connection: close\r\n\r\n";
        OutputStream out = client.getOutputStream();
        // The header is pure ASCII, and the body follows it raw with its exact length declared.
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    private void redirect(Socket client, String location) throws Exception {
        // The relative Location resolves against the loopback origin the browser is already on.
        String head = "HTTP/1.1 302 Found\r\n"
            + "Location: " + location + "\r\n"
            + "Content-Length: 0\r\n"
            + "Cache-Control: no-store\r\n"
            + "Connection: close\r\n\r\n";
        OutputStream out = client.getOutputStream();
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    private void stopServer() {
        // Closing makes the blocked accept calls throw, which ends the accept threads; close
        // errors are ignored so both sockets are always tried.
        try { if (serverV4 != null) serverV4.close(); } catch (Exception e) { /* ignore */ }
        try { if (serverV6 != null) serverV6.close(); } catch (Exception e) { /* ignore */ }
        serverV4 = null;
        serverV6 = null;
    }
}
