/*
 * Stands in for the bank's REST server, which cannot be had. A small working replacement for
 * local runs and tests: it serves the calls in server-contract.md on localhost with state kept in
 * memory, seeded from stubs/server/seed.json. It is not the bank's server and not part of the app.
 *
 * Start: StubServer.start(port, seedPath) in-process, or main() (default port 18089, seed
 * "stubs/server/seed.json" relative to the working directory). From the project root:
 *   java -cp ~/.m2/repository/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar stubs/server/java/bankstub/StubServer.java
 */
package bankstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    public static final int DEFAULT_PORT = 18089;
    public static final String DEFAULT_SEED = "stubs/server/seed.json";

    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final long QUOTE_LIFETIME_MS = 60 * 1000;

    private final HttpServer server;
    private final ExecutorService executor;
    private final Path templateDir;
    private final SecureRandom random = new SecureRandom();

    // In-memory state, all guarded by "this".
    private final JsonArray questions;
    private final JsonObject customer;
    private final JsonObject person;
    private final JsonObject program;
    private final JsonObject ratesPerUnit;
    private final BigDecimal margin;
    private final JsonObject carriers;
    private final List<JsonObject> transactions = new ArrayList<>();
    private final List<JsonObject> holds = new ArrayList<>();
    private final List<JsonObject> checkDeposits = new ArrayList<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Set<String> bypassTokens = new HashSet<>();
    private final Set<String> accessTokens = new HashSet<>();
    private final Map<String, JsonObject> quotes = new HashMap<>();
    private String resetToken;
    private int resetQuestion = -1;
    private int yapQuestion = -1;
    private byte[] avatarPng;
    private double airpointsBalance = 1250.0;
    private int nextId = 5000;

    /** One signed-in or half-signed-in client, keyed by its JSESSIONID. */
    private static class Session {
        boolean signedIn;
        int pendingQuestion = -1;
    }

    /** A reply: status, content type, body and an optional session cookie to set. */
    private static class Reply {
        final int status;
        final String type;
        final byte[] body;
        String cookie;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static class HttpError extends Exception {
        private static final long serialVersionUID = 1L;
        final Reply reply;

        HttpError(Reply reply) {
            this.reply = reply;
        }
    }

    private StubServer(int port, String seedPath) throws IOException {
        Path seedFile = Paths.get(seedPath);
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8)).getAsJsonObject();
        Path dir = seedFile.toAbsolutePath().getParent();
        templateDir = dir.resolve("loadMethods");
        questions = seed.getAsJsonArray("securityQuestions");
        customer = seed.getAsJsonObject("customer");
        person = customer.getAsJsonObject("person");
        program = seed.getAsJsonObject("program");
        ratesPerUnit = seed.getAsJsonObject("exchangeRatesPerNZD");
        margin = seed.get("exchangeMargin").getAsBigDecimal();
        carriers = seed.getAsJsonObject("mobileCarriers");
        long now = System.currentTimeMillis();
        for (JsonElement e : seed.getAsJsonArray("transactions")) {
            transactions.add(seedEntry(e.getAsJsonObject(), "FinancialTransaction", now));
        }
        for (JsonElement e : seed.getAsJsonArray("authorizationHolds")) {
            holds.add(seedEntry(e.getAsJsonObject(), "AuthorizationHold", now));
        }

        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        executor = Executors.newFixedThreadPool(8);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts a server with a fresh state read from the seed file. */
    public static StubServer start(int port, String seedPath) {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        try {
            StubServer s = new StubServer(port, seedPath);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the stub server on port " + port, e);
        }
    }

    /** The cheque deposits received so far, each held with its photo, pending review. */
    public synchronized List<JsonObject> checkDeposits() {
        return new ArrayList<>(checkDeposits);
    }

    /** Stops at once and frees the port. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String seed = args.length > 1 ? args[1] : DEFAULT_SEED;
        start(port, seed);
        System.out.println("Stub bank server on http://localhost:" + port + " (seed " + seed + ")");
    }

    // ------------------------------------------------------------------------------------------
    // Transport

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            synchronized (this) {
                reply = route(ex);
            }
        } catch (HttpError e) {
            reply = e.reply;
        } catch (Exception e) {
            reply = flat(500, 1, "INTERNAL_ERROR", "Internal error: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.cookie != null) {
            ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + reply.cookie + "; Path=/");
        }
        ex.sendResponseHeaders(reply.status, reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply ok(JsonElement body) {
        return json(200, body);
    }

    private static JsonObject errorCode(int code, String constant, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("constant", constant);
        e.addProperty("sampleMessage", message);
        return e;
    }

    /** Transport-level failure: status >= 300 with a flat ErrorCode body. */
    private static Reply flat(int status, int code, String constant, String message) {
        return json(status, errorCode(code, constant, message));
    }

    private static HttpError fail(int status, int code, String constant, String message) {
        return new HttpError(flat(status, code, constant, message));
    }

    private static final String[] SECRETS = {"password", "oldPassword", "answer", "pin", "oldPin", "mobilePin", "pan", "cvv2", "securityCode"};

    /** Command-level success: the command echoed (secrets left out), without errorCode. */
    private static Reply done(JsonObject cmd) {
        for (String key : SECRETS) {
            cmd.remove(key);
        }
        cmd.remove("errorCode");
        cmd.addProperty("completedSuccessfully", true);
        return ok(cmd);
    }

    /** Command-level failure: the command echoed (secrets left out) with a nested errorCode. */
    private static Reply refused(JsonObject cmd, int code, String constant, String message) {
        for (String key : SECRETS) {
            cmd.remove(key);
        }
        cmd.addProperty("completedSuccessfully", false);
        cmd.add("errorCode", errorCode(code, constant, message));
        return ok(cmd);
    }

    private static String body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    private static JsonObject jsonBody(HttpExchange ex) throws IOException, HttpError {
        try {
            return JsonParser.parseString(body(ex)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw fail(400, 2, "INVALID_REQUEST", "The request body is not a JSON object.");
        }
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return m;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    // ------------------------------------------------------------------------------------------
    // Sessions

    private List<String> cookieIds(HttpExchange ex) {
        List<String> ids = new ArrayList<>();
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers == null) {
            return ids;
        }
        for (String h : headers) {
            for (String part : h.split(";")) {
                String p = part.trim();
                if (p.startsWith("JSESSIONID=")) {
                    ids.add(p.substring("JSESSIONID=".length()));
                }
            }
        }
        return ids;
    }

    /**
     * Finds a known session among the request's cookies (there may be two Cookie headers with
     * different ids): a signed-in one if wanted, else one with a question pending, else any.
     */
    private String findSession(HttpExchange ex, boolean signedIn) {
        String any = null;
        for (String id : cookieIds(ex)) {
            Session s = sessions.get(id);
            if (s == null) {
                continue;
            }
            if (signedIn ? s.signedIn : s.pendingQuestion >= 0) {
                return id;
            }
            if (any == null) {
                any = id;
            }
        }
        return signedIn ? null : any;
    }

    /** The request's own known session (reused, never rotated) or a new one. */
    private String openSession(HttpExchange ex) {
        String id = findSession(ex, false);
        if (id == null) {
            byte[] b = new byte[16];
            random.nextBytes(b);
            StringBuilder sb = new StringBuilder();
            for (byte x : b) {
                sb.append(String.format("%02X", x));
            }
            id = sb.toString();
            sessions.put(id, new Session());
        }
        return id;
    }

    private void requireSignedIn(HttpExchange ex) throws HttpError {
        if (findSession(ex, true) == null) {
            throw fail(401, 6000, "NOT_AUTHENTICATED", "Please sign in.");
        }
    }

    private int randomQuestion() {
        List<String> ids = new ArrayList<>(customer.getAsJsonObject("securityAnswers").keySet());
        return Integer.parseInt(ids.get(random.nextInt(ids.size())));
    }

    private JsonObject question(int id) {
        JsonObject q = new JsonObject();
        q.addProperty("objectType", "SecurityQuestion");
        q.addProperty("id", String.valueOf(id));
        q.addProperty("questionText", questions.get(id).getAsString());
        return q;
    }

    private boolean answerMatches(int questionId, String answer) {
        JsonElement right = customer.getAsJsonObject("securityAnswers").get(String.valueOf(questionId));
        return right != null && answer != null && right.getAsString().trim().equalsIgnoreCase(answer.trim());
    }

    private boolean credentialsMatch(String username, String password) {
        return username != null && username.equals(str(customer, "username"))
                && password != null && password.equals(str(customer, "password"));
    }

    /** Password accepted: open a "security question pending" session and ask a question. */
    private Reply askQuestion(HttpExchange ex) {
        String id = openSession(ex);
        Session s = sessions.get(id);
        s.signedIn = false;
        s.pendingQuestion = randomQuestion();
        Reply r = ok(question(s.pendingQuestion));
        r.cookie = id;
        return r;
    }

    // ------------------------------------------------------------------------------------------
    // Routing

    private Reply route(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        Map<String, String> query = params(ex.getRequestURI().getRawQuery());
        String[] p = path.substring(1).split("/");
        boolean get = method.equals("GET");
        boolean post = method.equals("POST");

        if (get && p.length == 2 && p[0].equals("loadMethods")) {
            return loadMethod(p[1]);
        }
        if (post && path.equals("/oauth/token")) {
            return token(params(body(ex)));
        }
        if (post && path.equals("/v1/login")) {
            JsonObject b = jsonBody(ex);
            if (!credentialsMatch(str(b, "username"), str(b, "password"))) {
                throw fail(401, 6001, "AUTH_ERROR_INVALID_CREDENTIALS", "Invalid username or password.");
            }
            return askQuestion(ex);
        }
        if (post && path.equals("/v1/login/commands")) {
            return loginCommand(ex, jsonBody(ex));
        }
        if (get && path.equals("/v1/login/passwordResetRequest")) {
            return passwordResetRequest(query.get("username"));
        }
        if (!path.startsWith("/v1/")) {
            throw fail(404, 4, "NOT_FOUND", "No such resource.");
        }

        requireSignedIn(ex);
        int n = p.length;
        if (get && path.equals("/v1/me")) {
            return ok(person);
        }
        if (get && n == 3 && p[1].equals("programs")) {
            if (!p[2].equals(str(program, "id"))) {
                throw fail(404, 4, "NOT_FOUND", "No such program.");
            }
            return ok(program);
        }
        if (n >= 3 && p[1].equals("accounts")) {
            JsonObject account = account(p[2]);
            if (get && n == 3) {
                return ok(account);
            }
            if (get && n == 4 && p[3].equals("history")) {
                return ok(accountHistory(account));
            }
            if (get && n == 5 && p[3].equals("transactions") && p[4].equals("history")) {
                return ok(transactionHistory(account));
            }
            if (post && n == 4 && p[3].equals("commands")) {
                return accountCommand(account, jsonBody(ex));
            }
            if (post && n == 5 && p[3].equals("purseAccounts") && p[4].equals("commands")) {
                return purseCommand(account, jsonBody(ex));
            }
            if (get && n == 5 && p[3].equals("externalAccounts") && p[4].equals("airPoints")) {
                return ok(airpointsAccount());
            }
            if (post && n == 6 && p[3].equals("externalAccounts") && p[5].equals("airPointsPurchases")) {
                return airpointsPurchase(account, jsonBody(ex));
            }
        }
        if (get && path.equals("/v1/cards")) {
            JsonArray cards = account(query.get("accountId")).getAsJsonArray("cards");
            return ok(cards);
        }
        if (get && n == 4 && p[1].equals("cards") && p[2].equals("virtual")) {
            return ok(virtualCardWithImages(p[3]));
        }
        if (post && path.equals("/v1/cards/commands")) {
            return cardCommand(jsonBody(ex));
        }
        if (get && path.equals("/v1/exchangeRates")) {
            return ok(quote(query.get("sourceCurrency"), query.get("destCurrency")));
        }
        if (post && path.equals("/v1/purseTransfers")) {
            return purseTransfer(jsonBody(ex));
        }
        if (get && path.equals("/v1/mobileCarriers")) {
            JsonArray list = carriers.getAsJsonArray(String.valueOf(query.get("alpha2CountryCode")).toUpperCase());
            return ok(list == null ? new JsonArray() : list);
        }
        if (n >= 3 && p[1].equals("people")) {
            if (!p[2].equals(str(person, "id"))) {
                throw fail(404, 4, "NOT_FOUND", "No such person.");
            }
            if (method.equals("PUT") && n == 3) {
                return updatePerson(jsonBody(ex));
            }
            if (n == 4 && p[3].equals("avatar")) {
                if (method.equals("PUT")) {
                    try (InputStream in = ex.getRequestBody()) {
                        avatarPng = in.readAllBytes();
                    }
                    return new Reply(200, "text/plain; charset=UTF-8", "OK".getBytes(StandardCharsets.UTF_8));
                }
                if (get) {
                    return new Reply(200, "image/png;charset=UTF-8", avatarPng != null ? avatarPng : drawAvatar());
                }
            }
            if (get && n == 4 && p[3].equals("YAPPinResetRequest")) {
                yapQuestion = randomQuestion();
                JsonObject r = new JsonObject();
                r.addProperty("objectType", "YAPPinResetRequest");
                r.addProperty("questionId", yapQuestion);
                return ok(r);
            }
            if (post && n == 4 && p[3].equals("commands")) {
                return personCommand(jsonBody(ex));
            }
        }
        throw fail(404, 4, "NOT_FOUND", "No such resource: " + method + " " + path);
    }

    private Reply loadMethod(String name) throws HttpError, IOException {
        Path file = templateDir.resolve(name).normalize();
        if (!file.startsWith(templateDir) || !Files.isRegularFile(file)) {
            throw fail(404, 4, "NOT_FOUND", "No such load method.");
        }
        return new Reply(200, "text/html; charset=UTF-8", Files.readAllBytes(file));
    }

    // ------------------------------------------------------------------------------------------
    // Sign-in, security questions, password reset, registration

    /** OAuth 2 password grant, a plain sign-in stand-in. */
    private Reply token(Map<String, String> form) {
        JsonObject r = new JsonObject();
        if (!"password".equals(form.get("grant_type"))) {
            r.addProperty("error", "unsupported_grant_type");
            return json(400, r);
        }
        if (form.get("username") == null || form.get("password") == null) {
            r.addProperty("error", "invalid_request");
            return json(400, r);
        }
        if (!credentialsMatch(form.get("username"), form.get("password"))) {
            r.addProperty("error", "invalid_grant");
            return json(400, r);
        }
        String token = UUID.randomUUID().toString();
        accessTokens.add(token);
        r.addProperty("access_token", token);
        r.addProperty("token_type", "bearer");
        r.addProperty("expires_in", 3600);
        return ok(r);
    }

    private Reply loginCommand(HttpExchange ex, JsonObject cmd) throws HttpError {
        String type = String.valueOf(str(cmd, "objectType"));
        switch (type) {
            case "AuthenticateUsingAccessToken":
                if (!accessTokens.contains(str(cmd, "accessToken"))) {
                    throw fail(401, 6002, "AUTH_ERROR_INVALID_ACCESS_TOKEN", "The access token is not valid.");
                }
                return askQuestion(ex);

            case "CreateSecurityQuestionBypassToken": {
                String id = findSession(ex, false);
                Session s = id == null ? null : sessions.get(id);
                if (s == null || s.pendingQuestion < 0) {
                    return refused(cmd, 6090, "AUTH_ERROR_NO_PENDING_QUESTION", "Please sign in again.");
                }
                if (!answerMatches(s.pendingQuestion, str(cmd, "answer"))) {
                    return refused(cmd, 6091, "AUTH_ERROR_WRONG_ANSWER", "The answer is not correct.");
                }
                String token = UUID.randomUUID().toString();
                bypassTokens.add(token);
                cmd.addProperty("securityQuestionBypassToken", token);
                return done(cmd);
            }

            case "AuthenticateUsingSecurityQuestionBypass": {
                cmd.addProperty("isLoginSuccessful", false);
                if (!credentialsMatch(str(cmd, "username"), str(cmd, "password"))) {
                    return refused(cmd, 6001, "AUTH_ERROR_INVALID_CREDENTIALS", "Invalid username or password.");
                }
                String id = openSession(ex);
                Session s = sessions.get(id);
                Reply r;
                if (!bypassTokens.contains(str(cmd, "securityQuestionBypassToken"))) {
                    s.signedIn = false;
                    s.pendingQuestion = randomQuestion();
                    cmd.add("randomSecurityQuestion", question(s.pendingQuestion));
                    r = refused(cmd, 6007, "AUTH_ERROR_SECURITY_QUESTION_REQUIRED", "Please answer your security question.");
                } else {
                    s.signedIn = true;
                    s.pendingQuestion = -1;
                    cmd.addProperty("isLoginSuccessful", true);
                    r = done(cmd);
                }
                r.cookie = id;
                return r;
            }

            case "PasswordReset": {
                if (resetToken == null || !resetToken.equals(str(cmd, "resetToken"))
                        || !String.valueOf(str(cmd, "username")).equals(str(customer, "username"))) {
                    return refused(cmd, 6092, "PASSWORD_RESET_INVALID_TOKEN", "The password reset request is not valid.");
                }
                if (!String.valueOf(resetQuestion).equals(str(cmd, "questionId")) || !answerMatches(resetQuestion, str(cmd, "answer"))) {
                    return refused(cmd, 6091, "AUTH_ERROR_WRONG_ANSWER", "The answer is not correct.");
                }
                if (!str(customer, "dateOfBirth").equals(str(cmd, "dateOfBirth"))) {
                    return refused(cmd, 6100, "DATE_OF_BIRTH_MISMATCH", "The date of birth does not match.");
                }
                if (str(cmd, "password") == null || str(cmd, "password").isEmpty()) {
                    return refused(cmd, 6093, "INVALID_PASSWORD", "Please enter a new password.");
                }
                customer.addProperty("password", str(cmd, "password"));
                resetToken = null;
                resetQuestion = -1;
                return done(cmd);
            }

            case "UsernameAndPasswordReset": {
                if (findCardByDetails(str(cmd, "pan"), str(cmd, "securityCode"), str(cmd, "expirationDate")) == null) {
                    return refused(cmd, 3001, "CARD_DETAILS_MISMATCH", "The card details do not match.");
                }
                if (!str(customer, "dateOfBirth").equals(str(cmd, "dateOfBirth"))) {
                    return refused(cmd, 6100, "DATE_OF_BIRTH_MISMATCH", "The date of birth does not match.");
                }
                String username = str(cmd, "username");
                String password = str(cmd, "password");
                if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
                    return refused(cmd, 6093, "INVALID_PASSWORD", "Please enter a username and password.");
                }
                customer.addProperty("username", username);
                customer.addProperty("password", password);
                return done(cmd);
            }

            case "ChangeUsernameAndPassword":
            case "ChangePassword": {
                requireSignedIn(ex);
                if (!String.valueOf(str(cmd, "oldPassword")).equals(str(customer, "password"))) {
                    return refused(cmd, 6003, "AUTH_ERROR_INCORRECT_PASSWORD", "The current password is not correct.");
                }
                String password = str(cmd, "password");
                if (password == null || password.isEmpty()) {
                    return refused(cmd, 6093, "INVALID_PASSWORD", "Please enter a new password.");
                }
                if (type.equals("ChangeUsernameAndPassword")) {
                    String username = str(cmd, "username");
                    if (username == null || username.trim().isEmpty()) {
                        return refused(cmd, 6004, "INVALID_USERNAME", "Please enter a username.");
                    }
                    customer.addProperty("username", username.trim());
                }
                customer.addProperty("password", password);
                return done(cmd);
            }

            default:
                throw fail(400, 3, "UNKNOWN_COMMAND", "Unknown command: " + type);
        }
    }

    private Reply passwordResetRequest(String username) throws HttpError {
        if (username == null || !username.equals(str(customer, "username"))) {
            throw fail(404, 6005, "AUTH_CMD_GENERAL", "No such user.");
        }
        resetToken = UUID.randomUUID().toString();
        resetQuestion = randomQuestion();
        JsonObject r = new JsonObject();
        r.addProperty("objectType", "PasswordResetRequest");
        r.addProperty("username", username);
        r.addProperty("resetToken", resetToken);
        r.addProperty("questionId", String.valueOf(resetQuestion));
        r.addProperty("completedSuccessfully", true);
        return ok(r);
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    private String findCardByDetails(String pan, String cvv2, String expiration) {
        JsonObject secrets = customer.getAsJsonObject("cardSecrets");
        for (String id : secrets.keySet()) {
            JsonObject c = secrets.getAsJsonObject(id);
            if (!digits(pan).isEmpty() && digits(pan).equals(str(c, "pan")) && str(c, "cvv2").equals(cvv2)
                    && str(c, "expiration").equals(expiration)) {
                return id;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------------------------------
    // Accounts, balances, history

    private List<JsonObject> allAccounts() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : person.getAsJsonArray("accounts")) {
            JsonObject a = e.getAsJsonObject();
            list.add(a);
            if (a.get("savingsAccount") != null && a.get("savingsAccount").isJsonObject()) {
                list.add(a.getAsJsonObject("savingsAccount"));
            }
        }
        return list;
    }

    private JsonObject account(String id) throws HttpError {
        for (JsonObject a : allAccounts()) {
            if (str(a, "id").equals(id)) {
                return a;
            }
        }
        throw fail(404, 4001, "ACCOUNT_NOT_FOUND", "No such account.");
    }

    /** The balance-holding object for a currency: the account itself or its active purse. */
    private static JsonObject holder(JsonObject account, String currency) {
        if (currency == null) {
            return null;
        }
        if (currency.equals(str(account, "currency"))) {
            return account;
        }
        JsonArray purses = account.getAsJsonArray("purseAccounts");
        if (purses != null) {
            for (JsonElement e : purses) {
                JsonObject p = e.getAsJsonObject();
                if (currency.equals(str(p, "currency")) && p.get("active").getAsBoolean()) {
                    return p;
                }
            }
        }
        return null;
    }

    private static long balance(JsonObject holder) {
        return holder.getAsJsonObject("availableBalance").get("value").getAsLong();
    }

    private static void addToBalance(JsonObject holder, long delta) {
        holder.getAsJsonObject("availableBalance").addProperty("value", balance(holder) + delta);
    }

    private static JsonObject amount(long value, String currency) {
        JsonObject a = new JsonObject();
        a.addProperty("value", value);
        a.addProperty("currencyCode", currency);
        return a;
    }

    private static String formatDate(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
    }

    private JsonObject seedEntry(JsonObject s, String type, long now) {
        long time = now - s.get("daysAgo").getAsLong() * DAY - 3600000L * (nextId % 7);
        JsonObject t = entry(type, str(s, "accountId"), s.get("value").getAsLong(), str(s, "currencyCode"),
                str(s, "memo"), str(s, "transactionType"), str(s, "transactionReason"), time);
        if (s.has("isFee")) {
            t.add("isFee", s.get("isFee"));
        }
        return t;
    }

    private JsonObject entry(String type, String accountId, long value, String currency, String memo,
                             String transactionType, String reason, long time) {
        JsonObject t = new JsonObject();
        t.addProperty("objectType", type);
        t.addProperty("id", "txn-" + (nextId++));
        t.addProperty("accountId", accountId);
        t.addProperty("customerAccountId", accountId);
        t.add("amount", amount(value, currency));
        t.addProperty("time", time);
        t.addProperty("processingTime", time);
        t.addProperty("processingDateFormatted", formatDate(time));
        t.addProperty("memo", memo);
        t.addProperty("transactionType", transactionType);
        t.addProperty("transactionReason", reason);
        return t;
    }

    /** Moves money on a holder and records the history entry (newest first). */
    private void post(JsonObject account, JsonObject holder, long value, String memo, String type, String reason) {
        addToBalance(holder, value);
        String currency = str(holder, "currency");
        transactions.add(0, entry("FinancialTransaction", str(account, "id"), value, currency, memo, type, reason,
                System.currentTimeMillis()));
    }

    private static List<JsonObject> of(List<JsonObject> list, String accountId) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject o : list) {
            if (accountId.equals(str(o, "accountId"))) {
                r.add(o);
            }
        }
        return r;
    }

    private static JsonArray array(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list) {
            a.add(o);
        }
        return a;
    }

    private JsonObject transactionHistory(JsonObject account) {
        List<JsonObject> txns = of(transactions, str(account, "id"));
        JsonObject h = new JsonObject();
        h.addProperty("objectType", "TransactionHistory");
        h.add("transactions", array(txns));
        h.add("authorizationHolds", array(of(holds, str(account, "id"))));
        h.add("availableBalance", account.get("availableBalance"));
        long now = System.currentTimeMillis();
        h.addProperty("fromDate", txns.isEmpty() ? now : txns.get(txns.size() - 1).get("processingTime").getAsLong());
        h.addProperty("toDate", now);
        return h;
    }

    private JsonObject accountHistory(JsonObject account) {
        String id = str(account, "id");
        JsonObject byCurrency = new JsonObject();
        Map<String, Long> running = new HashMap<>();
        Long oldest = null;
        Long newest = null;
        for (JsonObject t : of(transactions, id)) {
            String cur = t.getAsJsonObject("amount").get("currencyCode").getAsString();
            long value = t.getAsJsonObject("amount").get("value").getAsLong();
            long time = t.get("processingTime").getAsLong();
            if (!running.containsKey(cur)) {
                JsonObject hold = holder(account, cur);
                running.put(cur, hold == null ? 0L : balance(hold));
                byCurrency.add(cur, new JsonArray());
            }
            JsonObject e = new JsonObject();
            e.addProperty("objectType", "HistoryEntry");
            e.addProperty("id", str(t, "id"));
            e.addProperty("amount", value);
            e.addProperty("amountOnHold", 0);
            e.addProperty("currencyCode", cur);
            e.addProperty("memo", str(t, "memo"));
            e.addProperty("accountId", id);
            e.addProperty("transactionReason", str(t, "transactionReason"));
            e.addProperty("processingTime", time);
            e.addProperty("processingTimeFormatted", formatDate(time));
            e.addProperty("runningBalance", running.get(cur));
            e.addProperty("isFee", t.has("isFee") && t.get("isFee").getAsBoolean());
            e.addProperty("isTax", false);
            byCurrency.getAsJsonArray(cur).add(e);
            running.put(cur, running.get(cur) - value);
            oldest = oldest == null ? time : Math.min(oldest, time);
            newest = newest == null ? time : Math.max(newest, time);
        }
        JsonObject h = new JsonObject();
        h.addProperty("objectType", "History");
        h.addProperty("id", id);
        h.addProperty("endBalance", balance(account));
        h.addProperty("oldestTransactionDate", oldest);
        h.addProperty("newestTransactionDate", newest);
        h.addProperty("queryStartDate", oldest);
        h.addProperty("queryEndDate", System.currentTimeMillis());
        h.addProperty("hasMore", false);
        h.add("entriesByCurrency", byCurrency);
        h.add("authorizationHolds", array(of(holds, id)));
        return h;
    }

    private Reply accountCommand(JsonObject account, JsonObject cmd) throws HttpError {
        String type = String.valueOf(str(cmd, "objectType"));
        switch (type) {
            case "TransferMoneyCommand": {
                JsonObject savings = account.get("savingsAccount") != null && account.get("savingsAccount").isJsonObject()
                        ? account.getAsJsonObject("savingsAccount") : null;
                if (savings == null) {
                    return refused(cmd, 4002, "SAVINGS_ACCOUNT_NOT_FOUND", "The account has no savings account.");
                }
                boolean toChecking = "toChecking".equals(str(cmd, "direction"));
                JsonObject from = toChecking ? savings : account;
                JsonObject to = toChecking ? account : savings;
                JsonObject amt = cmd.getAsJsonObject("amount");
                String cur = amt == null ? null : str(amt, "currencyCode");
                JsonObject src = holder(from, cur);
                JsonObject dst = holder(to, cur);
                if (src == null || dst == null) {
                    return refused(cmd, 4003, "CURRENCY_NOT_SUPPORTED", "The currency is not held by both accounts.");
                }
                long value = amt.get("value").getAsLong();
                if (value <= 0) {
                    return refused(cmd, 4004, "INVALID_AMOUNT", "The amount must be greater than zero.");
                }
                if (balance(src) < value) {
                    return refused(cmd, 4005, "INSUFFICIENT_FUNDS", "There are not enough funds for this transfer.");
                }
                post(from, src, -value, toChecking ? "Transfer to prepaid" : "Transfer to savings", "TRANSFER", "Transfer");
                post(to, dst, value, toChecking ? "Transfer from savings" : "Transfer from prepaid", "TRANSFER", "Transfer");
                return done(cmd);
            }

            case "SendMoneyCommand": {
                JsonObject amt = cmd.getAsJsonObject("amount");
                JsonObject src = holder(account, amt == null ? null : str(amt, "currencyCode"));
                String recipient = str(cmd, "phoneNumber") != null ? str(cmd, "phoneNumber") : str(cmd, "accountNumber");
                if (recipient == null || recipient.trim().isEmpty()) {
                    return refused(cmd, 4006, "INVALID_RECIPIENT", "Please enter the recipient.");
                }
                if (src == null) {
                    return refused(cmd, 4003, "CURRENCY_NOT_SUPPORTED", "The account does not hold this currency.");
                }
                long value = amt.get("value").getAsLong();
                if (value <= 0) {
                    return refused(cmd, 4004, "INVALID_AMOUNT", "The amount must be greater than zero.");
                }
                if (balance(src) < value) {
                    return refused(cmd, 4005, "INSUFFICIENT_FUNDS", "There are not enough funds for this payment.");
                }
                post(account, src, -value, "Payment to " + recipient.trim(), "PAYMENT", "Friend payment");
                return done(cmd);
            }

            case "UpdateDrawdownOrderCommand": {
                JsonArray order = cmd.getAsJsonArray("drawdownOrder");
                if (order == null) {
                    return refused(cmd, 4007, "INVALID_DRAWDOWN_ORDER", "The drawdown order is missing.");
                }
                for (JsonElement e : order) {
                    if (holder(account, e.getAsString()) == null) {
                        return refused(cmd, 4007, "INVALID_DRAWDOWN_ORDER", "The drawdown order names a currency the account does not hold.");
                    }
                }
                account.add("drawdownOrder", order.deepCopy());
                return done(cmd);
            }

            case "SetAccountAlertCommand": {
                String alert = str(cmd, "alertType");
                if (alert != null && !alert.equals("EMAIL") && !alert.equals("SMS")) {
                    return refused(cmd, 4008, "INVALID_ALERT_TYPE", "Unknown alert type.");
                }
                account.add("alertType", alert == null ? JsonNull.INSTANCE : cmd.get("alertType"));
                return done(cmd);
            }

            case "DepositCheckCommand": {
                String image = String.valueOf(str(cmd, "image"));
                cmd.remove("image");
                BufferedImage photo;
                try {
                    photo = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(image)));
                } catch (IllegalArgumentException | IOException e) {
                    photo = null;
                }
                if (photo == null) {
                    return refused(cmd, 4013, "INVALID_CHECK_IMAGE", "The image could not be read.");
                }
                JsonObject deposit = new JsonObject();
                deposit.addProperty("id", "check-" + (nextId++));
                deposit.addProperty("accountId", str(account, "id"));
                deposit.addProperty("status", "PENDING_REVIEW");
                deposit.addProperty("image", image);
                deposit.addProperty("width", photo.getWidth());
                deposit.addProperty("height", photo.getHeight());
                checkDeposits.add(deposit);
                return done(cmd);
            }

            default:
                throw fail(400, 3, "UNKNOWN_COMMAND", "Unknown command: " + type);
        }
    }

    private Reply purseCommand(JsonObject account, JsonObject cmd) throws HttpError {
        String type = String.valueOf(str(cmd, "objectType"));
        JsonObject purse = null;
        JsonArray purses = account.getAsJsonArray("purseAccounts");
        for (JsonElement e : purses == null ? new JsonArray() : purses) {
            if (e.getAsJsonObject().get("id").getAsString().equals(str(cmd, "targetObjectId"))) {
                purse = e.getAsJsonObject();
            }
        }
        if (!type.equals("ActivatePurseAccountCommand") && !type.equals("ClosePurseAccountCommand")) {
            throw fail(400, 3, "UNKNOWN_COMMAND", "Unknown command: " + type);
        }
        if (purse == null) {
            return refused(cmd, 4009, "PURSE_ACCOUNT_NOT_FOUND", "No such currency account.");
        }
        String currency = str(purse, "currency");
        JsonArray order = account.getAsJsonArray("drawdownOrder");
        if (type.equals("ActivatePurseAccountCommand")) {
            purse.addProperty("active", true);
            if (!order.contains(purse.get("currency"))) {
                order.add(currency);
            }
        } else {
            if (balance(purse) != 0) {
                return refused(cmd, 4010, "PURSE_ACCOUNT_NOT_EMPTY", "Please move the money out of this currency first.");
            }
            purse.addProperty("active", false);
            order.remove(purse.get("currency"));
        }
        return done(cmd);
    }

    // ------------------------------------------------------------------------------------------
    // Exchange

    private static int scale(String currency) {
        return "JPY".equals(currency) ? 1 : 100;
    }

    private JsonObject quote(String source, String dest) throws HttpError {
        if (source == null || dest == null || !ratesPerUnit.has(source) || !ratesPerUnit.has(dest)) {
            throw fail(400, 4003, "CURRENCY_NOT_SUPPORTED", "No exchange rate for this currency pair.");
        }
        BigDecimal rate = ratesPerUnit.get(dest).getAsBigDecimal().divide(ratesPerUnit.get(source).getAsBigDecimal(), 6, RoundingMode.HALF_UP);
        BigDecimal withMargin = rate.multiply(BigDecimal.ONE.subtract(margin)).setScale(6, RoundingMode.HALF_UP);
        long now = System.currentTimeMillis();
        JsonObject q = new JsonObject();
        q.addProperty("sourceCurrency", source);
        q.addProperty("destCurrency", dest);
        q.addProperty("rate", rate);
        q.addProperty("rateWithMargin", withMargin);
        q.addProperty("exchangeRateDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date(now)));
        q.addProperty("quoteCheck", UUID.randomUUID().toString());
        q.addProperty("timestamp", now);
        quotes.put(str(q, "quoteCheck"), q);
        return q;
    }

    private Reply purseTransfer(JsonObject t) throws HttpError {
        JsonObject account = account(str(t, "accountId"));
        String source = str(t, "sourceCurrency");
        String dest = str(t, "destCurrency");
        JsonObject q = t.get("quote") != null && t.get("quote").isJsonObject() ? quotes.get(str(t.getAsJsonObject("quote"), "quoteCheck")) : null;
        if (q == null || !Objects.equals(source, str(q, "sourceCurrency")) || !Objects.equals(dest, str(q, "destCurrency"))
                || System.currentTimeMillis() - q.get("timestamp").getAsLong() > QUOTE_LIFETIME_MS) {
            throw fail(400, 4011, "QUOTE_EXPIRED", "The exchange rate quote has expired. Please try again.");
        }
        JsonObject src = holder(account, source);
        JsonObject dst = holder(account, dest);
        if (src == null || dst == null || src == dst) {
            throw fail(400, 4003, "CURRENCY_NOT_SUPPORTED", "Both currencies must be active and different.");
        }
        long value = t.getAsJsonObject("amount").get("value").getAsLong();
        if (value <= 0) {
            throw fail(400, 4004, "INVALID_AMOUNT", "The amount must be greater than zero.");
        }
        if (balance(src) < value) {
            throw fail(400, 4005, "INSUFFICIENT_FUNDS", "There are not enough funds for this exchange.");
        }
        BigDecimal major = BigDecimal.valueOf(value).divide(BigDecimal.valueOf(scale(source)), 2, RoundingMode.UNNECESSARY);
        long received = major.multiply(q.get("rateWithMargin").getAsBigDecimal()).multiply(BigDecimal.valueOf(scale(dest)))
                .setScale(0, "JPY".equals(dest) ? RoundingMode.DOWN : RoundingMode.HALF_UP).longValue();
        post(account, src, -value, "Exchange to " + dest, "EXCHANGE", "Currency exchange");
        post(account, dst, received, "Exchange from " + source, "EXCHANGE", "Currency exchange");
        quotes.remove(str(q, "quoteCheck"));
        t.addProperty("status", "COMPLETED");
        t.add("rate", q.get("rateWithMargin"));
        t.add("quote", q);
        return ok(t);
    }

    // ------------------------------------------------------------------------------------------
    // AirPoints

    private JsonObject airpointsAccount() {
        JsonObject a = new JsonObject();
        a.addProperty("objectType", "AirpointsAccount");
        a.addProperty("accountNumber", "AP" + str(person, "id").replaceAll("[^0-9]", "") + "0042");
        a.addProperty("advancedAmount", 0.0);
        a.addProperty("balanceTemporarilyUnavailable", false);
        a.addProperty("currentBalance", airpointsBalance);
        a.addProperty("familyBalance", 0.0);
        a.addProperty("hasAdvances", false);
        a.addProperty("hasFamilyBalance", false);
        a.addProperty("totalBalance", airpointsBalance);
        return a;
    }

    private Reply airpointsPurchase(JsonObject account, JsonObject p) throws HttpError {
        JsonObject amt = p.getAsJsonObject("amount");
        JsonObject src = holder(account, amt == null ? null : str(amt, "currencyCode"));
        if (src == null) {
            throw fail(400, 4003, "CURRENCY_NOT_SUPPORTED", "The account does not hold this currency.");
        }
        long value = amt.get("value").getAsLong();
        if (value <= 0) {
            throw fail(400, 4004, "INVALID_AMOUNT", "The amount must be greater than zero.");
        }
        boolean forOther = p.has("purchasingForOtherMember") && p.get("purchasingForOtherMember").getAsBoolean();
        if (forOther && (str(p, "frequentFlyerNumber") == null || str(p, "recipientLastName") == null)) {
            throw fail(400, 4012, "INVALID_RECIPIENT", "Please enter the member's number and last name.");
        }
        if (balance(src) < value) {
            throw fail(400, 4005, "INSUFFICIENT_FUNDS", "There are not enough funds for this purchase.");
        }
        post(account, src, -value, forOther ? "Airpoints for member " + str(p, "frequentFlyerNumber") : "Airpoints purchase",
                "PURCHASE", "Airpoints");
        if (!forOther) {
            airpointsBalance += value / (double) scale(str(src, "currency"));
        }
        p.addProperty("id", "purchase-" + (nextId++));
        return ok(p);
    }

    // ------------------------------------------------------------------------------------------
    // Cards

    private JsonObject[] cardAndAccount(String cardId) {
        for (JsonObject a : allAccounts()) {
            for (JsonElement e : a.getAsJsonArray("cards")) {
                if (e.getAsJsonObject().get("id").getAsString().equals(cardId)) {
                    return new JsonObject[]{e.getAsJsonObject(), a};
                }
            }
        }
        return null;
    }

    private JsonObject secrets(String cardId) {
        return customer.getAsJsonObject("cardSecrets").getAsJsonObject(cardId);
    }

    /** Issues a new card with fresh digits; the full details stay server-side. */
    private JsonObject newCard(JsonObject account, boolean virtual) {
        StringBuilder pan = new StringBuilder("426397");
        while (pan.length() < 16) {
            pan.append(random.nextInt(10));
        }
        String id = "card-" + (nextId++);
        JsonObject s = new JsonObject();
        s.addProperty("pan", pan.toString());
        s.addProperty("cvv2", String.format("%03d", random.nextInt(1000)));
        s.addProperty("expiration", YearMonth.now().plusYears(3).format(DateTimeFormatter.ofPattern("yyyy/MM")));
        s.add("pin", JsonNull.INSTANCE);
        customer.getAsJsonObject("cardSecrets").add(id, s);

        JsonObject c = new JsonObject();
        c.addProperty("objectType", virtual ? "VirtualCard" : "Card");
        c.addProperty("id", id);
        c.addProperty("cardType", virtual ? "VIRTUAL" : "MAILORDER");
        c.addProperty("state", virtual ? "ACTIVE" : "INACTIVE");
        c.addProperty("blocked", false);
        c.addProperty("activated", virtual);
        c.addProperty("temporary", false);
        c.addProperty("visible", true);
        c.addProperty("canReportLostStolen", false);
        c.addProperty("maskedPAN", "************" + pan.substring(12));
        c.addProperty("activatable", !virtual);
        c.addProperty("canSetPin", false);
        c.addProperty("isPinSet", false);
        account.getAsJsonArray("cards").add(c);
        return c;
    }

    private Reply cardCommand(JsonObject cmd) throws HttpError {
        String type = String.valueOf(str(cmd, "objectType"));
        if (type.equals("CreateVirtualCardCommand")) {
            JsonObject c = newCard(account(str(cmd, "accountId")), true);
            cmd.addProperty("targetObjectId", str(c, "id"));
            cmd.addProperty("targetObjectLink", "/v1/cards/virtual/" + str(c, "id"));
            return done(cmd);
        }
        JsonObject[] found = cardAndAccount(str(cmd, "targetObjectId"));
        if (found == null) {
            if (type.matches("SetPINCommand|ActivateCardCommand|ReportCardMissingCommand|OrderReplacementCardCommand|CancelVirtualCardCommand")) {
                return refused(cmd, 3002, "CARD_NOT_FOUND", "No such card.");
            }
            throw fail(400, 3, "UNKNOWN_COMMAND", "Unknown command: " + type);
        }
        JsonObject card = found[0];
        JsonObject s = secrets(str(card, "id"));
        switch (type) {
            case "SetPINCommand": {
                String pin = str(cmd, "pin");
                if (!card.get("canSetPin").getAsBoolean()) {
                    return refused(cmd, 3003, "CARD_PIN_NOT_ALLOWED", "A PIN cannot be set for this card.");
                }
                if (card.get("isPinSet").getAsBoolean() && !String.valueOf(str(cmd, "oldPin")).equals(str(s, "pin"))) {
                    return refused(cmd, 3004, "AUTH_ERROR_INCORRECT_OLDPIN", "Error: oldPin incorrect.");
                }
                if (pin == null || !pin.matches("[0-9]{4}")) {
                    return refused(cmd, 3005, "INVALID_PIN", "The PIN must be four digits.");
                }
                s.addProperty("pin", pin);
                card.addProperty("isPinSet", true);
                return done(cmd);
            }
            case "ActivateCardCommand": {
                if (!card.get("activatable").getAsBoolean()) {
                    return refused(cmd, 3006, "CARD_NOT_ACTIVATABLE", "This card cannot be activated.");
                }
                if (!str(card, "id").equals(findCardByDetails(str(cmd, "pan"), str(cmd, "cvv2"), str(cmd, "expiration")))) {
                    return refused(cmd, 3001, "CARD_DETAILS_MISMATCH", "The card details do not match.");
                }
                card.addProperty("activated", true);
                card.addProperty("activatable", false);
                card.addProperty("state", "ACTIVE");
                card.addProperty("visible", true);
                card.addProperty("canReportLostStolen", true);
                card.addProperty("canSetPin", true);
                return done(cmd);
            }
            case "ReportCardMissingCommand": {
                if (!card.get("canReportLostStolen").getAsBoolean()) {
                    return refused(cmd, 3007, "CARD_CANNOT_BE_REPORTED", "This card cannot be reported.");
                }
                card.addProperty("blocked", true);
                card.addProperty("state", "DEACTIVATED");
                card.addProperty("canReportLostStolen", false);
                card.addProperty("canSetPin", false);
                return done(cmd);
            }
            case "OrderReplacementCardCommand": {
                if (!"MAILORDER".equals(str(card, "cardType"))) {
                    return refused(cmd, 3008, "CARD_NOT_REPLACEABLE", "This card cannot be replaced.");
                }
                card.addProperty("blocked", true);
                card.addProperty("state", "DEACTIVATED");
                card.addProperty("visible", false);
                card.addProperty("canReportLostStolen", false);
                card.addProperty("canSetPin", false);
                JsonObject c = newCard(found[1], false);
                cmd.addProperty("targetObjectLink", "/v1/cards?accountId=" + str(found[1], "id"));
                cmd.addProperty("replacementCardId", str(c, "id"));
                return done(cmd);
            }
            case "CancelVirtualCardCommand": {
                if (!"VIRTUAL".equals(str(card, "cardType")) || !"ACTIVE".equals(str(card, "state"))) {
                    return refused(cmd, 3009, "CARD_NOT_CANCELLABLE", "This virtual card cannot be cancelled.");
                }
                card.addProperty("state", "DEACTIVATED");
                card.addProperty("activated", false);
                card.addProperty("visible", false);
                return done(cmd);
            }
            default:
                throw fail(400, 3, "UNKNOWN_COMMAND", "Unknown command: " + type);
        }
    }

    private JsonObject virtualCardWithImages(String cardId) throws HttpError, IOException {
        JsonObject[] found = cardAndAccount(cardId);
        if (found == null || !"VIRTUAL".equals(str(found[0], "cardType"))) {
            throw fail(404, 3002, "CARD_NOT_FOUND", "No such virtual card.");
        }
        JsonObject s = secrets(cardId);
        String pan = str(s, "pan");
        String exp = str(s, "expiration"); // YYYY/MM
        JsonObject c = found[0].deepCopy();
        c.addProperty("panImage", textImage(pan.replaceAll("(.{4})(?!$)", "$1 "), 360));
        c.addProperty("cvv2Image", textImage(str(s, "cvv2"), 80));
        c.addProperty("expirationImage", textImage(exp.substring(5) + "/" + exp.substring(2, 4), 100));
        return c;
    }

    // ------------------------------------------------------------------------------------------
    // People: contact data, YAP

    private Reply updatePerson(JsonObject b) throws HttpError {
        String email = str(b, "email");
        if (email != null) {
            if (!email.matches("[^@\\s]+@[^@\\s]+")) {
                throw fail(400, 5001, "INVALID_EMAIL", "Please enter a valid email address.");
            }
            person.addProperty("email", email);
        }
        JsonArray phones = b.getAsJsonArray("phones");
        if (phones != null) {
            JsonArray copy = phones.deepCopy();
            for (JsonElement e : copy) {
                if (!e.getAsJsonObject().has("objectType")) {
                    e.getAsJsonObject().addProperty("objectType", "Phone");
                }
            }
            person.add("phones", copy);
        }
        return new Reply(200, "text/plain; charset=UTF-8", "OK".getBytes(StandardCharsets.UTF_8));
    }

    private Reply personCommand(JsonObject cmd) throws HttpError {
        String type = String.valueOf(str(cmd, "objectType"));
        String status = str(person, "mobileRegistrationStatus");
        boolean registered = "ACCEPTED".equals(status) || "PENDING".equals(status);
        switch (type) {
            case "YAPRegistrationCommand": {
                boolean known = false;
                for (Map.Entry<String, JsonElement> e : carriers.entrySet()) {
                    for (JsonElement c : e.getValue().getAsJsonArray()) {
                        known |= cmd.has("mobileCarrierId") && c.getAsJsonObject().get("carrierId").getAsLong() == cmd.get("mobileCarrierId").getAsLong();
                    }
                }
                String number = str(cmd, "mobilePhoneNumber");
                String pin = str(cmd, "mobilePin");
                if (!known) {
                    return refused(cmd, 5002, "INVALID_MOBILE_CARRIER", "Please choose a mobile carrier.");
                }
                if (number == null || digits(number).length() < 6) {
                    return refused(cmd, 5003, "INVALID_PHONE_NUMBER", "Please enter a valid mobile number.");
                }
                if (pin == null || !pin.matches("[0-9]{5}")) {
                    return refused(cmd, 5004, "INVALID_PIN", "The mobile PIN must be five digits.");
                }
                customer.addProperty("yapPin", pin);
                customer.addProperty("yapPhone", number);
                person.addProperty("mobileRegistrationStatus", "ACCEPTED");
                return done(cmd);
            }
            case "YAPChangePinCommand": {
                if (!registered) {
                    return refused(cmd, 5005, "YAP_NOT_REGISTERED", "Mobile payments are not set up.");
                }
                int q = cmd.has("questionId") ? cmd.get("questionId").getAsInt() : -1;
                if (q != yapQuestion || !answerMatches(q, str(cmd, "answer"))) {
                    return refused(cmd, 6091, "AUTH_ERROR_WRONG_ANSWER", "The answer is not correct.");
                }
                String pin = str(cmd, "mobilePin");
                if (pin == null || !pin.matches("[0-9]{5}")) {
                    return refused(cmd, 5004, "INVALID_PIN", "The mobile PIN must be five digits.");
                }
                customer.addProperty("yapPin", pin);
                yapQuestion = -1;
                return done(cmd);
            }
            case "YAPRemoveRegistrationCommand": {
                if (!registered) {
                    return refused(cmd, 5005, "YAP_NOT_REGISTERED", "Mobile payments are not set up.");
                }
                customer.add("yapPin", JsonNull.INSTANCE);
                customer.remove("yapPhone");
                person.addProperty("mobileRegistrationStatus", "INITIAL");
                return done(cmd);
            }
            default:
                throw fail(400, 3, "UNKNOWN_COMMAND", "Unknown command: " + type);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Images, drawn at run time

    private static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** White digits on a transparent strip, Base64 (standard alphabet). */
    private static String textImage(String text, int width) throws IOException {
        BufferedImage img = new BufferedImage(width, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 22));
        g.drawString(text, 4, 24);
        g.dispose();
        return Base64.getEncoder().encodeToString(png(img));
    }

    private byte[] drawAvatar() throws IOException {
        BufferedImage img = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(new Color(0xC8, 0x10, 0x2E));
        g.fillOval(0, 0, 128, 128);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 52));
        String initials = str(person, "firstName").substring(0, 1) + str(person, "lastName").substring(0, 1);
        int w = g.getFontMetrics().stringWidth(initials);
        g.drawString(initials, (128 - w) / 2, 82);
        g.dispose();
        return png(img);
    }
}
