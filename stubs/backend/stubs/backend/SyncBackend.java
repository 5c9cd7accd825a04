// Replacement for the sync backend behind https://sync.example/v1/new-login, which can't be had
// here. It checks the Bearer token (a Firebase ID token from the Firebase Auth stand-in), records
// the user (201 created, 200 updated) and answers 401 without a valid token. A revoked user's
// tokens are refused. It serves HTTPS on 127.0.0.1 with the key store that the build makes for
// sync.example; the JVM that calls it maps sync.example to 127.0.0.1 (stubs/backend/hosts).
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import stubs.StandInTokens;

public final class SyncBackend implements AutoCloseable {
  /** Recorded users: Firebase uid to e-mail. */
  public final Map<String, String> users = new ConcurrentHashMap<>();
  private final Set<String> revoked = ConcurrentHashMap.newKeySet();
  private final HttpsServer server;

  public SyncBackend(int port, String keyStorePath, char[] password) throws Exception {
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream(keyStorePath)) {
      keyStore.load(input, password);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(keyStore, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/v1/new-login", this::newLogin);
    server.start();
  }

  public void revoke(String uid) {
    revoked.add(uid);
  }

  private void newLogin(HttpExchange exchange) throws IOException {
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    Map<String, String> claims = authorization != null && authorization.startsWith("Bearer ")
        ? StandInTokens.verify(authorization.substring(7), StandInTokens.FIREBASE_ISSUER)
        : null;
    if (!"POST".equals(exchange.getRequestMethod())) {
      answer(exchange, 405, "{\"error\":\"method not allowed\"}");
    } else if (claims == null || revoked.contains(claims.get("sub"))) {
      answer(exchange, 401, "{\"error\":\"invalid token\"}");
    } else if (!body.replace(" ", "").contains("\"app\":\"jenna-calls\"")) {
      answer(exchange, 400, "{\"error\":\"unknown app\"}");
    } else {
      boolean created = users.put(claims.get("sub"), claims.get("email")) == null;
      answer(exchange, created ? 201 : 200, "{\"uid\":\"" + claims.get("sub") + "\",\"created\":" + created + "}");
    }
  }

  private static void answer(HttpExchange exchange, int status, String json) throws IOException {
    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream output = exchange.getResponseBody()) {
      output.write(bytes);
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }

  /** Serves until stopped: java -cp target/classes:target/test-classes stubs.backend.SyncBackend [port] */
  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
    new SyncBackend(port, "target/sync-example-server.p12", "changeit".toCharArray());
    System.out.println("Sync backend replacement on https://127.0.0.1:" + port + "/v1/new-login");
  }
}
