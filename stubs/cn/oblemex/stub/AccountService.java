/*
 * Loads the trust store file as its own key store, so the server presents a certificate the test
 * JVM already trusts, and routes every /v1/ request through handle. handle passes method plus
 * path, the Authorization header and the parsed body to answer, which is synchronized over the
 * shared accounts and tokens maps. A Refusal becomes its own status and message; any other failure
 * becomes a 400.
 */
package cn.oblemex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's own account and activation-code service, which can't be had here. It
 * serves HTTPS on localhost with the self-signed certificate that the build makes (the keystore
 * that the JVM is told to trust), keeps accounts in memory, and makes no activation codes: every
 * code is refused, so each account's games and cards stay empty. Errors are JSON with a message.
 */
public class AccountService {
  final Map<String, JSONObject> accounts = new HashMap<>();
  final Map<String, String> tokens = new HashMap<>();

  /** Starts the service on the given port of localhost (0 for a free one). */
  public static HttpsServer start(int port) throws Exception {
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { keys.load(in, password); }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(managers.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/v1/", new AccountService()::handle);
    server.start();
    return server;
  }

  static class Refusal extends Exception {
    final int status;
    Refusal(int status, String message) { super(message); this.status = status; }
  }

  synchronized JSONObject answer(String route, String authorization, JSONObject in) throws Exception {
    String email = in.optString("email"), password = in.optString("password");
    if (route.equals("POST /v1/register")) {
      if (email.isEmpty()) throw new Refusal(400, "请填写邮箱");
      if (password.length() < 10) throw new Refusal(400, "密码至少 10 位");
      if (accounts.containsKey(email)) throw new Refusal(409, "该邮箱已注册");
      accounts.put(email, new JSONObject().put("password", password).put("games", new JSONArray()).put("cards", new JSONArray()));
      return token(email);
    }
    if (route.equals("POST /v1/login")) {
      JSONObject account = accounts.get(email);
      if (account == null || !account.getString("password").equals(password)) throw new Refusal(401, "邮箱或密码错误");
      return token(email);
    }
    String owner = authorization == null ? null : tokens.get(authorization.replaceFirst("^Bearer ", ""));
    if (owner == null) throw new Refusal(401, "请先登录");
    JSONObject account = accounts.get(owner);
    switch (route) {
      case "POST /v1/redeem": throw new Refusal(400, "激活码无效或已被使用");
      case "GET /v1/library": return new JSONObject().put("games", account.getJSONArray("games"));
      case "GET /v1/cards": return new JSONObject().put("cards", account.getJSONArray("cards"));
      default: throw new Refusal(404, "没有这个接口");
    }
  }

  JSONObject token(String email) throws Exception {
    String token = UUID.randomUUID().toString();
    tokens.put(token, email);
    return new JSONObject().put("token", token);
  }

  void handle(HttpExchange exchange) throws java.io.IOException {
    int status = 200;
    JSONObject out;
    try {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      out = answer(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(), exchange.getRequestHeaders().getFirst("Authorization"), body.isEmpty() ? new JSONObject() : new JSONObject(body));
    } catch (Refusal refusal) {
      status = refusal.status;
      out = new JSONObject(Map.of("message", refusal.getMessage()));
    } catch (Exception e) {
      status = 400;
      out = new JSONObject(Map.of("message", "请求格式有误"));
    }
    byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream response = exchange.getResponseBody()) { response.write(bytes); }
  }
}
