package com.mirovel.server;

import com.google.gson.Gson;
import com.mirovel.mobile.sdk.android.library.model.entity.OcraChallenge;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.crypto.agreement.srp.SRP6Server;
import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups;
import org.bouncycastle.crypto.agreement.srp.SRP6VerifierGenerator;
import org.bouncycastle.crypto.digests.SHA256Digest;

import unnamed.DataCipher;
import unnamed.OcraGenerator;
import unnamed.PgpCodec;
import unnamed.PgpKeyGenerator;
import unnamed.SessionKeyFactory;
import unnamed.CryptoUtils;
import unnamed.CipherData;
import unnamed.PgpKeyPair;
import unnamed.HandshakeStatus;

/**
 * Stand-in for the OAuth server the SDK talks to (its maker's server cannot be had here). It serves
 * HTTPS on localhost, on a free port, with the certificate in localhost.p12 that the app side pins,
 * and does the real work: OCRA client registration with the application key it shares with the
 * app, client validation, the authorize redirect for the user it was started for, tokens (with an
 * RS256-signed id token and its JWKS), revocation, enrollment and PGP-encrypted push transactions,
 * the SRP handshake and encrypted tunnel of the payload encryption, and a profile resource. What it must match and
 * the SDK hides (error codes, the resource marker) it takes from the SDK's own code at run time.
 */
public final class OAuthStandInServer {

    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String applicationKey;
    private final String user;
    private final HttpsServer server;
    private final RSAKey signingKey;
    private final Map<String, Long> challenges = new ConcurrentHashMap<String, Long>();
    private final Map<String, String> clients = new ConcurrentHashMap<String, String>();
    private final Map<String, String[]> codes = new ConcurrentHashMap<String, String[]>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<String, String>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<String, String>();
    /** Enrollment id: client id, push token, the app's public key (Base64), acknowledged. */
    private final Map<String, String[]> enrollments = new ConcurrentHashMap<String, String[]>();
    /** Transaction id: enrollment id, the transaction JSON, its token, the answer. */
    private final Map<String, String[]> transactions = new ConcurrentHashMap<String, String[]>();
    private volatile String lastEnrollment;
    /** Payload encryption: whether it is demanded, the handshakes under way by client, the session keys by salt. */
    private volatile boolean encryptionRequired;
    private volatile boolean sessionsExpire;
    private final Map<String, Object[]> handshakes = new ConcurrentHashMap<String, Object[]>();
    private final Map<String, BigInteger> sessions = new ConcurrentHashMap<String, BigInteger>();
    private final String tunnelMark = random(16);
    private volatile int handshakeCount;
    private volatile int tunnelledCount;
    private SSLContext tls;
    /** The handshake steps, the tunnel and its headers, as AuthClient and TunnelCodec name them. */
    private final String firstStep;
    private final String secondStep;
    private final String tunnelPath;
    private final String sessionHeader;
    private final String ivHeader;
    private final char[] pgpPassword = random(16).toCharArray();
    private final PgpKeyPair pgpKeys = PgpKeyGenerator.generate("stand-in", pgpPassword);

    public OAuthStandInServer(final String applicationKey, final String user) throws Exception {
        this.applicationKey = applicationKey;
        this.user = user;
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        final java.security.KeyPair pair = generator.generateKeyPair();
        signingKey = new RSAKey.Builder((RSAPublicKey) pair.getPublic())
                .privateKey((RSAPrivateKey) pair.getPrivate()).keyUse(KeyUse.SIGNATURE).keyID("stand-in").build();

        final KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = OAuthStandInServer.class.getResourceAsStream("localhost.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keyStore, "changeit".toCharArray());
        final TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        trust.init(keyStore);
        tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        final Class<?> authClient = Class.forName("unnamed.AuthClient");
        final Class<?> signer = Class.forName("unnamed.TunnelCodec");
        firstStep = hidden(authClient, at(authClient, 20), (byte) (at(authClient, 20) | 117), at(authClient, 23));
        secondStep = hidden(authClient, at(authClient, 20), (byte) -at(authClient, 13), at(authClient, 51));
        tunnelPath = hidden(signer, at(signer, 15), at(signer, 48), at(signer, 49));
        sessionHeader = hidden(signer, 41, at(signer, 13), 23);
        ivHeader = hidden(signer, 41, at(signer, 15), 88);
        server.createContext("/", this::handle);
        // The tunnel passes each request on to this server, so requests are served in parallel.
        server.setExecutor(Executors.newCachedThreadPool());
    }

    /**
     * Runs the server in its own process: prints its base URL, then serves until its input closes
     * (when the process that started it ends).
     */
    public static void main(final String[] args) throws Exception {
        final OAuthStandInServer server = new OAuthStandInServer(args[0], args[1]);
        // The SDK's payload cipher passes its IV as an IvParameterSpec, which BouncyCastle's AES takes.
        java.security.Security.insertProviderAt(new org.bouncycastle.jce.provider.BouncyCastleProvider(), 1);
        server.server.start();
        System.out.println(server.baseUrl());
        System.out.flush();
        while (System.in.read() >= 0) {
            // keep serving
        }
        // The process that started it has ended; the request threads would keep this one alive.
        System.exit(0);
    }

    public String baseUrl() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    private void handle(final HttpExchange exchange) throws IOException {
        try {
            final String path = exchange.getRequestURI().getPath();
            final byte[] raw = exchange.getRequestBody().readAllBytes();
            final Map<String, String> form = parse(exchange.getRequestURI().getRawQuery());
            if (String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).contains("form-urlencoded")) {
                form.putAll(parse(new String(raw, StandardCharsets.UTF_8)));
            }
            if (path.equals(firstStep) || path.equals(secondStep)) {
                handshake(exchange, path.equals(firstStep), raw);
            } else if (path.equals(tunnelPath)) {
                tunnel(exchange, raw);
            } else if (encryptionRequired && !tunnelMark.equals(exchange.getRequestHeaders().getFirst("X-Stand-In-Tunnel"))
                    && !path.startsWith("/stand-in/")) {
                send(exchange, 400, error(hidden(inner("interceptor.ErrorResponseInterceptor"))));
            } else if (path.equals("/stand-in/require-encryption")) {
                encryptionRequired = Boolean.parseBoolean(form.get("on"));
                sessionsExpire = false;
                handshakeCount = 0;
                tunnelledCount = 0;
                send(exchange, 200, new HashMap<String, String>());
            } else if (path.equals("/stand-in/forget-sessions")) {
                sessions.clear();
                sessionsExpire = Boolean.parseBoolean(form.get("always"));
                send(exchange, 200, new HashMap<String, String>());
            } else if (path.equals("/stand-in/encryption")) {
                sendText(exchange, 200, "handshakes=" + handshakeCount + " tunnelled=" + tunnelledCount);
            } else if (path.equals("/oauth/client/challenge")) {
                send(exchange, 200, newChallenge());
            } else if (path.equals("/oauth/client/response")) {
                clientResponse(exchange, form);
            } else if (path.equals("/oauth/client/validate")) {
                validate(exchange);
            } else if (path.equals("/oauth/authorize")) {
                authorize(exchange, form);
            } else if (path.equals("/oauth/token")) {
                token(exchange, form);
            } else if (path.equals("/oauth/revoke")) {
                revoke(exchange, form);
            } else if (path.equals("/oauth/revoke/client")) {
                final String client = client(exchange);
                accessTokens.values().removeIf(client::equals);
                refreshTokens.values().removeIf(client::equals);
                send(exchange, 200, new HashMap<String, String>());
            } else if (path.startsWith("/oauth/jwk/") && path.endsWith(".jwks")) {
                sendText(exchange, 200, new JWKSet(signingKey).toString());
            } else if (path.equals("/stand-in/expire-tokens")) {
                // as when the access tokens handed out expire
                accessTokens.clear();
                send(exchange, 200, new HashMap<String, String>());
            } else if (path.startsWith("/oauth/enrollment/")) {
                enrollment(exchange, path.substring("/oauth/enrollment/".length()), form);
            } else if (path.equals("/stand-in/push")) {
                push(exchange, form);
            } else if (path.startsWith("/stand-in/transactions/")) {
                final String[] transaction = transactions.get(path.substring("/stand-in/transactions/".length()));
                sendText(exchange, transaction == null ? 404 : 200, transaction == null ? "" : String.valueOf(transaction[3]));
            } else if (path.startsWith("/oauth/authenticate/transaction/")) {
                transaction(exchange, path.split("/")[4], path.endsWith("/answer"), form);
            } else if (path.equals("/profile")) {
                profile(exchange);
            } else {
                send(exchange, 404, error("not_found"));
            }
        } catch (final Exception e) {
            send(exchange, 500, error(String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private Map<String, Object> newChallenge() {
        final String challenge = String.format("%08d", RANDOM.nextInt(100000000));
        final long step = System.currentTimeMillis() / 300000;
        challenges.put(challenge, step);
        final Map<String, Object> body = new HashMap<String, Object>();
        body.put("challenge", challenge);
        body.put("timestamp", step);
        return body;
    }

    private boolean answers(final String challenge, final String response) {
        final Long step = challenges.remove(challenge);
        if (step == null || response == null) {
            return false;
        }
        final OcraChallenge expected = GSON.fromJson("{\"challenge\":\"" + challenge + "\",\"timestamp\":" + step + "}",
                OcraChallenge.class);
        return OcraGenerator.generate(applicationKey, expected).equals(response);
    }

    private void clientResponse(final HttpExchange exchange, final Map<String, String> form) throws Exception {
        if (!answers(form.get("identifier"), form.get("response"))) {
            final Class<?> owner = inner("ClientRegistrar$RegisterClientCallback");
            send(exchange, 400, error(hidden(owner, at(owner, 13), at(owner, 30), at(owner, 30))));
            return;
        }
        final String identifier = random(16);
        final String secret = random(32);
        clients.put(identifier, secret);
        final Map<String, Object> body = new HashMap<String, Object>();
        body.put("identifier", identifier);
        body.put("secret", secret);
        body.put("encrypted", true);
        send(exchange, 200, body);
    }

    private void validate(final HttpExchange exchange) throws Exception {
        final String[] credentials = basic(exchange);
        final String time = exchange.getRequestHeaders().getFirst("X-Mirovel-App-Time");
        final String transaction = exchange.getRequestHeaders().getFirst("X-Mirovel-App-Transaction");
        final Class<?> owner = inner("ClientRegistrar$ValidateCredentialsCallback");
        if (credentials == null || !clients.containsKey(credentials[0])) {
            send(exchange, 400, error(hidden(owner, 57, at(owner, -1) & 45, at(owner, 27))));
        } else if (time == null || !CryptoUtils.hash((time + applicationKey).getBytes()).equalsIgnoreCase(transaction)) {
            send(exchange, 400, error(hidden(owner, at(owner, 4), at(owner, 4) & 12, at(owner, 32))));
        } else if (!clients.get(credentials[0]).equals(credentials[1])) {
            send(exchange, 401, newChallenge());
        } else {
            send(exchange, 200, new HashMap<String, String>());
        }
    }

    private void authorize(final HttpExchange exchange, final Map<String, String> query) throws IOException {
        final String redirect = query.get("redirect_uri");
        if (!clients.containsKey(String.valueOf(query.get("client_id"))) || redirect == null || query.get("state") == null
                || query.get("scope") == null) {
            send(exchange, 400, error("invalid_request"));
            return;
        }
        final String code = random(16);
        codes.put(code, new String[]{query.get("client_id"), redirect, query.get("scope")});
        exchange.getResponseHeaders().add("Location", redirect + "?code=" + code + "&state="
                + URLEncoder.encode(query.get("state"), "UTF-8"));
        exchange.sendResponseHeaders(302, -1);
    }

    private void token(final HttpExchange exchange, final Map<String, String> form) throws Exception {
        final String client = client(exchange);
        if (client == null) {
            send(exchange, 401, error("invalid_client"));
            return;
        }
        final Map<String, Object> body = new HashMap<String, Object>();
        body.put("token_type", "Bearer");
        body.put("expires_in", 3600L);
        final String accessToken = random(32);
        if (form.containsKey("code")) {
            final String[] issued = codes.remove(form.get("code"));
            if (issued == null || !issued[0].equals(client) || !issued[1].equals(form.get("redirect_uri"))) {
                send(exchange, 400, error(invalidGrant()));
                return;
            }
            body.put("refresh_token", newRefreshToken(client));
            body.put("id_token", idToken(client));
        } else if (form.containsKey("refresh_token")) {
            if (!client.equals(refreshTokens.get(form.get("refresh_token")))) {
                send(exchange, 400, error(invalidGrant()));
                return;
            }
            body.put("refresh_token", form.get("refresh_token"));
        }
        accessTokens.put(accessToken, client);
        body.put("access_token", accessToken);
        send(exchange, 200, body);
    }

    private void revoke(final HttpExchange exchange, final Map<String, String> form) throws IOException {
        final String client = client(exchange);
        if (client == null) {
            send(exchange, 401, error("invalid_client"));
            return;
        }
        final String token = form.get("token");
        accessTokens.remove(String.valueOf(token));
        refreshTokens.remove(String.valueOf(token));
        send(exchange, 200, new HashMap<String, String>());
    }

    private void profile(final HttpExchange exchange) throws Exception {
        final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        final String token = authorization == null ? "" : authorization.substring(authorization.indexOf(' ') + 1);
        if (exchange.getRequestURI().getRawQuery() != null) {
            // the profile takes no parameters
            send(exchange, 400, error("invalid_request"));
        } else if (!accessTokens.containsKey(token)) {
            final Class<?> owner = inner("helpers.ResourceHelperAbstract");
            exchange.getResponseHeaders().add(hidden(owner, at(owner, 19), at(owner, 13), -at(owner, 13)),
                    hidden(owner, -at(owner, 13), -at(owner, 17), at(owner, 19)));
            send(exchange, 401, error("invalid_token"));
        } else {
            send(exchange, 200, claims(accessTokens.get(token)));
        }
    }

    private void enrollment(final HttpExchange exchange, final String step, final Map<String, String> form) throws IOException {
        final String client = client(exchange);
        final String[] enrollment = enrollments.get(String.valueOf(form.get("identifier")));
        final Map<String, Object> body = new HashMap<String, Object>();
        if (client == null) {
            send(exchange, 400, error("invalid_client"));
        } else if (step.equals("init")) {
            if (!client.equals(accessTokens.get(String.valueOf(form.get("access_token"))))) {
                send(exchange, 400, error("invalid_token"));
                return;
            }
            for (final String[] known : enrollments.values()) {
                if (known[0].equals(client) && "acknowledged".equals(known[3])) {
                    send(exchange, 400, error("device_already_enrolled"));
                    return;
                }
            }
            final String identifier = random(16);
            enrollments.put(identifier, new String[]{client, form.get("push_token"), null, null});
            body.put("identifier", identifier);
            send(exchange, 200, body);
        } else if (enrollment == null || !enrollment[0].equals(client)) {
            send(exchange, 400, error("invalid_request"));
        } else if (step.equals("publickey")) {
            enrollment[2] = form.get("app_public_key");
            body.put("identifier", form.get("identifier"));
            body.put("public_key", Base64.getUrlEncoder().withoutPadding().encodeToString(pgpKeys.getPublicKey()));
            send(exchange, 200, body);
        } else {
            enrollment[3] = "acknowledged";
            lastEnrollment = form.get("identifier");
            send(exchange, 200, body);
        }
    }

    /**
     * Creates a push transaction for the last acknowledged enrollment and answers with the push
     * message's data, as the push service would deliver it to the device.
     */
    private void push(final HttpExchange exchange, final Map<String, String> form) throws Exception {
        final String enrollment = lastEnrollment;
        final String id = random(8);
        final String token = random(16);
        final Map<String, Object> options = new HashMap<String, Object>();
        options.put("action", form.get("action"));
        options.put("pin_required", Boolean.parseBoolean(form.get("pin_required")));
        options.put("max_attempts", Integer.parseInt(String.valueOf(form.getOrDefault("max_attempts", "3"))));
        final Map<String, Object> transaction = new HashMap<String, Object>();
        transaction.put("id", id);
        transaction.put("message", form.get("message"));
        transaction.put("token", token);
        transaction.put("options", options);
        transactions.put(id, new String[]{enrollment, GSON.toJson(transaction), token, "pending"});
        final Class<?> owner = inner("model.entity.BundleData");
        final Map<String, String> message = new HashMap<String, String>();
        message.put(hidden(owner, at(owner, 13), at(owner, 31), -at(owner, 4)), form.get("message"));
        message.put(hidden(owner, at(owner, 10) + 1, at(owner, 31), at(owner, 13)), id);
        final Map<String, String> data = new HashMap<String, String>();
        data.put(hidden(owner, at(owner, 31) - 1, at(owner, 31) - 1, at(owner, 31) - 1), GSON.toJson(message));
        send(exchange, 200, data);
    }

    private void transaction(final HttpExchange exchange, final String id, final boolean answer, final Map<String, String> form)
            throws Exception {
        final String[] transaction = transactions.get(id);
        final String[] enrollment = transaction == null || transaction[0] == null ? null : enrollments.get(transaction[0]);
        if (enrollment == null) {
            send(exchange, 404, error("invalid_request"));
        } else if (!answer) {
            final byte[] appKey = Base64.getUrlDecoder().decode(enrollment[2]);
            final Class<?> owner = inner("model.AuthenticationRequestHandler");
            final Map<String, String> body = new HashMap<String, String>();
            body.put(hidden(owner, at(owner, 90), 395, at(owner, 8)), Base64.getEncoder()
                    .encodeToString(PgpCodec.encrypt(transaction[1].getBytes(StandardCharsets.UTF_8), appKey)));
            send(exchange, 200, body);
        } else {
            final String token = CryptoUtils.toHex(PgpCodec.decrypt(Base64.getUrlDecoder().decode(form.get("token")), pgpKeys.getSecretKey(),
                    pgpPassword));
            final String refreshToken = form.get("refreshToken") == null ? null : CryptoUtils.toHex(PgpCodec.decrypt(
                    Base64.getUrlDecoder().decode(form.get("refreshToken")), pgpKeys.getSecretKey(), pgpPassword));
            if (!token.equals(transaction[2])) {
                send(exchange, 400, error("invalid_request"));
            } else if (refreshToken != null && !enrollment[0].equals(refreshTokens.get(refreshToken))) {
                transaction[3] = "wrong pin";
                send(exchange, 400, error(invalidGrant()));
            } else {
                transaction[3] = Boolean.parseBoolean(form.get("authenticated")) ? "confirmed" : "rejected";
                send(exchange, 200, new HashMap<String, String>());
            }
        }
    }

    /** The server side of the SRP-6a handshake (RFC 5054 2048-bit group, SHA-256) AuthClient runs. */
    private void handshake(final HttpExchange exchange, final boolean first, final byte[] raw) throws Exception {
        final Map<?, ?> request = GSON.fromJson(new String(raw, StandardCharsets.UTF_8), Map.class);
        final String user = String.valueOf(request.get("user"));
        final BigInteger value = new BigInteger(String.valueOf(request.get("value")), 16);
        final Map<String, Object> body = new HashMap<String, Object>();
        body.put("status", HandshakeStatus.SUCCESS);
        if (first) {
            final String secret = clients.get(user);
            if (secret == null) {
                send(exchange, 401, error("invalid_client"));
                return;
            }
            final String salt = random(16);
            final SRP6VerifierGenerator verifiers = new SRP6VerifierGenerator();
            verifiers.init(SRP6StandardGroups.rfc5054_2048, new SHA256Digest());
            final SRP6Server server = new SRP6Server();
            server.init(SRP6StandardGroups.rfc5054_2048, verifiers.generateVerifier(CryptoUtils.fromHex(salt), secret.getBytes(),
                    applicationKey.getBytes()), new SHA256Digest(), RANDOM);
            body.put("salt", salt);
            body.put("serverPublic", server.generateServerCredentials().toString(16));
            handshakes.put(user, new Object[]{server, salt, value});
            send(exchange, 200, body);
            return;
        }
        final Object[] handshake = handshakes.remove(user);
        if (handshake == null) {
            send(exchange, 409, error("no_handshake"));
            return;
        }
        final SRP6Server server = (SRP6Server) handshake[0];
        server.calculateSecret((BigInteger) handshake[2]);
        if (!server.verifyClientEvidenceMessage(value)) {
            send(exchange, 401, error("invalid_evidence"));
            return;
        }
        body.put("evidence", server.calculateServerEvidenceMessage().toString(16));
        sessions.put((String) handshake[1], server.calculateSessionKey());
        handshakeCount++;
        send(exchange, 200, body);
    }

    /**
     * The encrypted tunnel: decrypts the request TunnelCodec sent under the session key, passes it to
     * this server, and encrypts the answer back. An unknown session is gone (410).
     */
    private void tunnel(final HttpExchange exchange, final byte[] raw) throws Exception {
        final String session = exchange.getRequestHeaders().getFirst(sessionHeader);
        final BigInteger sessionKey = session == null || sessionsExpire ? null : sessions.get(session);
        if (sessionKey == null) {
            send(exchange, 410, error("session_gone"));
            return;
        }
        final javax.crypto.spec.SecretKeySpec key = SessionKeyFactory.createKey(sessionKey, session);
        final Map<?, ?> request = GSON.fromJson(DataCipher.decrypt(CipherData.of(raw, exchange.getRequestHeaders().getFirst(ivHeader)), key),
                Map.class);
        if (!String.valueOf(request.get("path")).startsWith("/stand-in/")) {
            tunnelledCount++;
        }
        final javax.net.ssl.HttpsURLConnection inner = (javax.net.ssl.HttpsURLConnection) new java.net.URL(baseUrl()
                + request.get("path")).openConnection();
        inner.setSSLSocketFactory(tls.getSocketFactory());
        inner.setInstanceFollowRedirects(false);
        inner.setRequestMethod(String.valueOf(request.get("method")));
        inner.setRequestProperty("X-Stand-In-Tunnel", tunnelMark);
        for (final Map.Entry<?, ?> header : ((Map<?, ?>) request.get("headers")).entrySet()) {
            inner.setRequestProperty(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
        }
        final byte[] requestBody = Base64.getDecoder().decode(String.valueOf(request.get("body")));
        if (requestBody.length > 0) {
            inner.setDoOutput(true);
            try (OutputStream out = inner.getOutputStream()) {
                out.write(requestBody);
            }
        }
        final int code = inner.getResponseCode();
        final Map<String, String> headers = new HashMap<String, String>();
        for (final Map.Entry<String, List<String>> header : inner.getHeaderFields().entrySet()) {
            if (header.getKey() != null) {
                headers.put(header.getKey(), header.getValue().get(0));
            }
        }
        final byte[] responseBody;
        try (InputStream in = code < 400 ? inner.getInputStream() : inner.getErrorStream()) {
            responseBody = in == null ? new byte[0] : in.readAllBytes();
        }
        final Map<String, Object> envelope = new HashMap<String, Object>();
        envelope.put("code", code);
        envelope.put("headers", headers);
        envelope.put("body", Base64.getEncoder().encodeToString(responseBody));
        final CipherData encrypted = DataCipher.encrypt(GSON.toJson(envelope), key);
        final Class<?> interceptor = inner("interceptor.SignedRequestInterceptor");
        final int seed = (byte) (at(interceptor, 39) - 1);
        exchange.getResponseHeaders().add(ivHeader, encrypted.getEncodedIv());
        final String required = hidden(interceptor, seed, (byte) (seed | 0x19), seed);
        if (!required.equalsIgnoreCase(ivHeader)) {
            // the header SignedRequestInterceptor requires on a tunnel answer, when it is not the IV's
            exchange.getResponseHeaders().add(required, String.valueOf(request.get("id")));
        }
        exchange.sendResponseHeaders(200, encrypted.getCipherText().length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(encrypted.getCipherText());
        }
    }

    private String newRefreshToken(final String client) {
        final String refreshToken = random(32);
        refreshTokens.put(refreshToken, client);
        return refreshToken;
    }

    private Map<String, Object> claims(final String client) {
        final Map<String, Object> claims = new HashMap<String, Object>();
        claims.put("sub", user);
        claims.put("name", user);
        claims.put("email", user + "@example.com");
        claims.put("aud", client);
        return claims;
    }

    private String idToken(final String client) throws Exception {
        final JWSObject jws = new JWSObject(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(signingKey.getKeyID()).build(),
                new Payload(GSON.toJson(claims(client))));
        jws.sign(new RSASSASigner(signingKey.toRSAPrivateKey()));
        return jws.serialize();
    }

    private String invalidGrant() throws Exception {
        final Class<?> owner = inner("model.TokenManager");
        return hidden(owner, at(owner, 9), at(owner, 9) | 82, at(owner, 5));
    }

    /** The registered client named by the request's Basic credentials, or null. */
    private String client(final HttpExchange exchange) {
        final String[] credentials = basic(exchange);
        return credentials != null && credentials[1].equals(clients.get(credentials[0])) ? credentials[0] : null;
    }

    private static String[] basic(final HttpExchange exchange) {
        final String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || header.indexOf(' ') < 0) {
            return null;
        }
        final String encoded = header.substring(header.indexOf(' ') + 1).trim();
        final String decoded = new String(encoded.contains("-") || encoded.contains("_")
                ? Base64.getUrlDecoder().decode(encoded) : Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
        final int colon = decoded.indexOf(':');
        return colon < 0 ? null : new String[]{decoded.substring(0, colon), decoded.substring(colon + 1)};
    }

    /** Runs the SDK's own decoder of a class for a value the server must match. */
    private static String hidden(final Class<?> owner, final int... args) throws Exception {
        for (final Method method : owner.getDeclaredMethods()) {
            final Class<?>[] types = method.getParameterTypes();
            if ((method.getName().startsWith("decode") || method.getName().equals("unscramble")) && types.length == args.length && method.getReturnType() == String.class) {
                final Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    values[i] = types[i] == byte.class ? (Object) (byte) args[i]
                            : types[i] == short.class ? (Object) (short) args[i] : (Object) args[i];
                }
                method.setAccessible(true);
                return ((String) method.invoke(null, values)).intern();
            }
        }
        throw new NoSuchMethodException(owner + ".decode");
    }

    /** An entry of the class's own encoded table; index -1 stands for its seed value. */
    private static int at(final Class<?> owner, final int index) throws Exception {
        for (final Field field : owner.getDeclaredFields()) {
            field.setAccessible(true);
            if (index < 0 && field.getType() == int.class) {
                return field.getInt(null);
            }
            if (index >= 0 && field.getType() == byte[].class) {
                return ((byte[]) field.get(null))[index];
            }
        }
        throw new NoSuchFieldException(owner + " table");
    }

    private static Class<?> inner(final String name) throws ClassNotFoundException {
        return Class.forName("com.mirovel.mobile.sdk.android.library." + (name.contains(".") ? name : "model." + name));
    }

    private static Map<String, String> error(final String code) {
        final Map<String, String> body = new HashMap<String, String>();
        body.put("error", code);
        return body;
    }

    private static String random(final int bytes) {
        final byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return CryptoUtils.toHex(value);
    }

    private static Map<String, String> parse(final String encoded) throws IOException {
        final Map<String, String> values = new HashMap<String, String>();
        if (encoded == null || encoded.isEmpty()) {
            return values;
        }
        for (final String pair : encoded.split("&")) {
            final int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }

    private static void send(final HttpExchange exchange, final int status, final Object body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        sendText(exchange, status, GSON.toJson(body));
    }

    private static void sendText(final HttpExchange exchange, final int status, final String text) throws IOException {
        final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
