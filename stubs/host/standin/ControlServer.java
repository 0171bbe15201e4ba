// Stand-in for the control server at https://node.control.example (not reachable here): a small
// HTTPS server on this machine's port 443. It serves the public release feed, login and account,
// device-proof challenges (each proof is checked against the device's public key and the body
// hash), the connection config (a sing-box vless-reality node, or a mihomo hysteria2 node when the
// request asks for "hysteria2"; bound to the execution intent the request carries, if any) and lease
// renewal (profiles signed with the key whose public half the shipped keyring holds), and token
// refresh. Every response carries a Date header.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ControlServer {
    /** The profile signing key of this stand-in; the asset's keyring holds its public half as "control-2026". */
    private static final String SIGNING_KEY = "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQg1QcyeGFn5B5Hql/VUe+p8XKtDMKN+1XrUI9igDJwRfuhRANCAASeGzqaCuVJUtqXpRpFkH/oG6xu28rgcSjbsbgDBYy6f+g+NQyjVPUgvjxMi63Ft2e1eoxcs1ig163ECC56DMz3";
    private static final String POLICY = "src/main/assets/network-configuration-policy.json";
    private static final String CHALLENGES = "/api/v1/device-proof/challenges";

    private static final class Session {
        volatile String token;
        volatile Instant tokenExpires;
        final String refreshToken;

        Session(String token, Instant tokenExpires, String refreshToken) {
            this.token = token;
            this.tokenExpires = tokenExpires;
            this.refreshToken = refreshToken;
        }
    }

    private static final class Rejection extends Exception {
        final int status;
        final String code;

        Rejection(int status, String code) {
            this.status = status;
            this.code = code;
        }
    }

    private final HttpsServer server;
    private final String email;
    private final String password;
    private final long leaseMillis;
    private final long tokenMillis;
    private final PrivateKey signingKey;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> deviceKeys = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> challenges = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> leases = new ConcurrentHashMap<>();

    private ControlServer(String email, String password, long leaseMillis, long tokenMillis) throws Exception {
        this.email = email;
        this.password = password;
        this.leaseMillis = leaseMillis;
        this.tokenMillis = tokenMillis;
        signingKey = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(SIGNING_KEY)));
        char[] secret = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(System.getProperty("control.keystore"))) {
            store.load(input, secret);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, secret);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
    }

    /** Starts the server for one account, issuing leases and access tokens of the given lengths. */
    public static ControlServer start(String email, String password, long leaseMillis, long tokenMillis) throws Exception {
        ControlServer control = new ControlServer(email, password, leaseMillis, tokenMillis);
        control.server.start();
        return control;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) {
        try (exchange) {
            int status = 200;
            JSONObject reply;
            try {
                reply = route(exchange);
            } catch (Rejection rejection) {
                status = rejection.status;
                reply = new JSONObject().put("error", new JSONObject().put("code", rejection.code));
            } catch (Exception error) {
                status = 400;
                reply = new JSONObject().put("error", new JSONObject().put("code", "invalid_request"));
            }
            byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (Exception ignored) {
        }
    }

    private JSONObject route(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        String route = method + " " + path;
        if (route.equals("GET /downloads/releases-latest.json")) {
            return new JSONObject().put("platform", "android").put("version", "1.0.0").put("build", 1)
                    .put("url", "https://node.control.example/downloads");
        }
        if (route.equals("POST /api/v1/auth/login")) {
            if (!email.equals(body.optString("email")) || !password.equals(body.optString("password"))) {
                throw new Rejection(401, "invalid_credentials");
            }
            Session session = new Session(token(), Instant.now().plusMillis(tokenMillis), hex(bytes(32)));
            sessions.put(session.refreshToken, session);
            return new JSONObject().put("token", session.token).put("expiresAt", session.tokenExpires.toString())
                    .put("refreshToken", session.refreshToken).put("accountId", accountId());
        }
        if (route.equals("POST /api/v1/auth/refresh")) {
            Session session = sessions.get(body.optString("refreshToken"));
            if (session == null) throw new Rejection(401, "refresh_session_invalid");
            proven(exchange, path, body, null);
            session.token = token();
            session.tokenExpires = Instant.now().plusMillis(tokenMillis);
            return new JSONObject().put("token", session.token).put("expiresAt", session.tokenExpires.toString());
        }
        if (route.equals("POST " + CHALLENGES) && exchange.getRequestHeaders().getFirst("Authorization") == null) {
            Session session = sessions.get(body.optString("refreshToken"));
            if (session == null || !"/api/v1/auth/refresh".equals(body.optString("path"))) {
                throw new Rejection(401, "refresh_session_invalid");
            }
            return challenge(body, session);
        }
        Session session = bearer(exchange);
        switch (route) {
            case "GET /api/v1/account":
                return new JSONObject().put("accountId", accountId()).put("email", email).put("membership", "active");
            case "POST " + CHALLENGES:
                return challenge(body, session);
            case "POST /api/v1/connection/config":
                proven(exchange, path, body, body.getString("deviceId"));
                return connectionConfig(body, session);
            case "POST /api/v1/connection/lease/renew":
                proven(exchange, path, body, body.getString("deviceId"));
                return renew(body);
            default:
                throw new Rejection(404, "not_found");
        }
    }

    private Session bearer(HttpExchange exchange) throws Rejection {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        for (Session session : sessions.values()) {
            if (("Bearer " + session.token).equals(header) && Instant.now().isBefore(session.tokenExpires)) return session;
        }
        throw new Rejection(401, "device_session_inactive");
    }

    private JSONObject challenge(JSONObject body, Session session) throws Exception {
        String deviceId = body.getString("deviceId");
        String key = body.getString("publicKeySpki");
        // The first key a device proves with is pinned to it.
        if (!deviceKeys.computeIfAbsent(deviceId, id -> key).equals(key)) throw new Rejection(403, "device_proof_invalid");
        String id = token();
        Instant expires = Instant.now().plusSeconds(60).truncatedTo(ChronoUnit.MILLIS);
        JSONObject payload = new JSONObject().put("version", 1).put("challengeId", id).put("nonce", token())
                .put("keyId", hex(sha256(Base64.getUrlDecoder().decode(key)))).put("path", body.getString("path"))
                .put("method", body.getString("method")).put("bodySha256", body.getString("bodySha256"))
                .put("deviceId", deviceId).put("sessionBinding", sessionBinding(session))
                .put("accountId", accountId()).put("expiresAt", expires.toString());
        String encoded = base64(payload.toString().getBytes(StandardCharsets.UTF_8));
        challenges.put(id, new JSONObject(payload.toString()).put("payload", encoded));
        return new JSONObject().put("challengeId", id).put("nonce", payload.getString("nonce")).put("payload", encoded)
                .put("expiresAt", expires.toString());
    }

    /** Checks the request's device proof: an unused, unexpired challenge for this path and body, signed by the device. */
    private void proven(HttpExchange exchange, String path, JSONObject body, String deviceId) throws Exception {
        String header = exchange.getRequestHeaders().getFirst("X-Linghang-Device-Proof");
        if (header == null) throw new Rejection(403, "device_proof_required");
        JSONObject proof = new JSONObject(new String(Base64.getUrlDecoder().decode(header), StandardCharsets.UTF_8));
        JSONObject challenge = challenges.remove(proof.getString("challengeId"));
        if (challenge == null || !challenge.getString("path").equals(path)
                || Instant.now().isAfter(Instant.parse(challenge.getString("expiresAt")))
                || !challenge.getString("bodySha256").equals(hex(sha256(canonical(body).getBytes(StandardCharsets.UTF_8))))
                || deviceId != null && !deviceId.equals(challenge.getString("deviceId"))) {
            throw new Rejection(403, "device_proof_invalid");
        }
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(
                Base64.getUrlDecoder().decode(deviceKeys.get(challenge.getString("deviceId")))));
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(Base64.getUrlDecoder().decode(challenge.getString("payload")));
        if (!verifier.verify(Base64.getUrlDecoder().decode(proof.getString("signature")))) {
            throw new Rejection(403, "device_proof_invalid");
        }
    }

    private JSONObject connectionConfig(JSONObject body, Session session) throws Exception {
        String deviceId = body.getString("deviceId");
        String routingMode = body.optString("routingMode", "smart");
        boolean hysteria = "hysteria2".equals(body.optString("protocol"));
        String leaseId = UUID.randomUUID().toString();
        String keyId = hex(sha256(Base64.getUrlDecoder().decode(deviceKeys.get(deviceId))));
        Instant expires = Instant.now().plusMillis(leaseMillis).truncatedTo(ChronoUnit.MILLIS);
        JSONObject profile = new JSONObject().put("version", 2).put("engine", hysteria ? "mihomo" : "sing-box")
                .put("protocol", hysteria ? "hysteria2" : "vless-reality").put("server", "edge.node.example")
                .put("serverPort", 443).put("routingMode", routingMode).put("ruleRevision", "r1")
                .put("deviceProof", new JSONObject().put("version", 1).put("keyId", keyId).put("leaseId", leaseId))
                .put("expiresAt", expires.toString());
        if (hysteria) {
            profile.put("credentials", new JSONObject().put("password", token()))
                    .put("tls", new JSONObject().put("serverName", "www.example.com"));
        } else {
            profile.put("credentials", new JSONObject().put("uuid", UUID.randomUUID().toString()))
                    .put("reality", new JSONObject().put("publicKey", base64(bytes(32))).put("shortId", "0123abcd")
                            .put("serverName", "www.example.com"));
        }
        JSONObject execution = body.optJSONObject("execution");
        if (execution != null) {
            // The profile is bound to the intent the request carries, for the capabilities it was begun with.
            JSONObject intent = execution.getJSONObject("intent");
            JSONObject capabilities = new JSONObject(execution.getJSONObject("capabilities").toString())
                    .put("instanceId", intent.getString("instanceId"));
            profile.put("execution", new JSONObject().put("version", 1).put("deviceId", deviceId).put("keyId", keyId)
                    .put("sessionBinding", sessionBinding(session))
                    .put("instanceId", intent.getString("instanceId")).put("incidentId", intent.getString("incidentId"))
                    .put("generation", intent.getString("generation")).put("requestId", UUID.randomUUID().toString())
                    .put("stepId", UUID.randomUUID().toString()).put("policyRevision", 1).put("sequence", 0)
                    .put("capabilitiesSHA256", hex(sha256(canonical(capabilities).getBytes(StandardCharsets.UTF_8)))));
        }
        leases.put(leaseId, new JSONObject().put("deviceId", deviceId).put("profile", profile));
        JSONObject policy = new JSONObject(new String(Files.readAllBytes(Paths.get(POLICY)), StandardCharsets.UTF_8));
        JSONObject config = policy.getJSONObject("templates").getJSONObject(profile.getString("engine") + ":"
                + profile.getString("protocol") + ":" + routingMode);
        if (hysteria) {
            config.getJSONArray("proxies").put(0, new JSONObject().put("name", "proxy").put("type", "hysteria2")
                    .put("server", profile.getString("server")).put("port", 443)
                    .put("password", profile.getJSONObject("credentials").getString("password"))
                    .put("sni", profile.getJSONObject("tls").getString("serverName")).put("skip-cert-verify", false)
                    .put("device-proof", new JSONObject().put("version", 1).put("key-id", keyId).put("lease-id", leaseId)));
            config.put("mixed-port", 10808);
        } else {
            JSONObject reality = profile.getJSONObject("reality");
            config.getJSONArray("outbounds").put(0, new JSONObject().put("type", "vless").put("server", profile.getString("server"))
                    .put("tag", "proxy").put("server_port", 443).put("uuid", profile.getJSONObject("credentials").getString("uuid"))
                    .put("flow", "xtls-rprx-vision").put("packet_encoding", "xudp")
                    .put("tls", new JSONObject().put("enabled", true).put("server_name", reality.getString("serverName"))
                            .put("utls", new JSONObject().put("enabled", true).put("fingerprint", "chrome"))
                            .put("reality", new JSONObject().put("enabled", true).put("public_key", reality.getString("publicKey"))
                                    .put("short_id", reality.getString("shortId"))))
                    .put("device_proof", new JSONObject().put("version", 1).put("key_id", keyId).put("lease_id", leaseId)));
            config.getJSONArray("inbounds").getJSONObject(1).put("listen_port", 10808);
            config.getJSONObject("dns").getJSONArray("rules").getJSONObject(0).put("domain", new JSONArray().put(profile.getString("server")));
        }
        return new JSONObject().put("lease", new JSONObject().put("id", leaseId).put("expiresAt", expires.toString()))
                .put("leaseControl", new JSONObject().put("leaseId", leaseId).put("deviceId", deviceId).put("token", session.token)
                        .put("tokenExpiresAt", session.tokenExpires.toString()).put("refreshToken", session.refreshToken))
                .put("profile", profile).put("profileAuthorization", authorize(profile, expires))
                .put("engineConfig", config.toString());
    }

    private JSONObject renew(JSONObject body) throws Exception {
        JSONObject lease = leases.get(body.getString("leaseId"));
        if (lease == null || !lease.getString("deviceId").equals(body.getString("deviceId"))) throw new Rejection(403, "lease_invalid");
        JSONObject profile = lease.getJSONObject("profile");
        if (Instant.now().isAfter(Instant.parse(profile.getString("expiresAt")))) throw new Rejection(403, "lease_expired");
        Instant expires = Instant.now().plusMillis(leaseMillis).truncatedTo(ChronoUnit.MILLIS);
        profile.put("expiresAt", expires.toString());
        return new JSONObject().put("lease", new JSONObject().put("id", body.getString("leaseId")).put("expiresAt", expires.toString()))
                .put("nativeConfig", profile).put("profileAuthorization", authorize(profile, expires));
    }

    /** The signed envelope of a profile: P-256 over the payload, as raw r||s. */
    private JSONObject authorize(JSONObject profile, Instant expires) throws Exception {
        JSONObject payload = new JSONObject().put("version", 1).put("audience", "linghang-network-v2")
                .put("issuedAt", Instant.now().truncatedTo(ChronoUnit.MILLIS).toString()).put("expiresAt", expires.toString())
                .put("profile", profile);
        byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(signingKey);
        signer.update(bytes);
        byte[] der = signer.sign();
        byte[] raw = new byte[64];
        int offset = 2;
        for (int half = 0; half < 2; half++) {
            int length = der[offset + 1];
            byte[] integer = Arrays.copyOfRange(der, offset + 2, offset + 2 + length);
            int skip = Math.max(0, integer.length - 32);
            System.arraycopy(integer, skip, raw, half * 32 + 32 - (integer.length - skip), integer.length - skip);
            offset += 2 + length;
        }
        return new JSONObject().put("version", 1).put("keyId", "control-2026").put("payload", base64(bytes)).put("signature", base64(raw));
    }

    /** The sorted-key form of a JSON value, which a device proof's body hash covers. */
    public static String canonical(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            StringBuilder out = new StringBuilder("{");
            TreeSet<String> keys = new TreeSet<>();
            object.keys().forEachRemaining(keys::add);
            for (String key : keys) {
                if (out.length() > 1) out.append(',');
                out.append(JSONObject.quote(key)).append(':').append(canonical(object.get(key)));
            }
            return out.append('}').toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder out = new StringBuilder("[");
            for (int i = 0; i < array.length(); i++) out.append(i == 0 ? "" : ",").append(canonical(array.get(i)));
            return out.append(']').toString();
        }
        return value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
    }

    /** What binds a proof or a profile to the session: the hash of its refresh token. */
    private static String sessionBinding(Session session) {
        return hex(sha256(session.refreshToken.getBytes(StandardCharsets.UTF_8)));
    }

    private String accountId() {
        return hex(sha256(email.getBytes(StandardCharsets.UTF_8))).substring(0, 16);
    }

    private byte[] bytes(int count) {
        byte[] out = new byte[count];
        random.nextBytes(out);
        return out;
    }

    private String token() {
        return base64(bytes(24));
    }

    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static byte[] sha256(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }
}
