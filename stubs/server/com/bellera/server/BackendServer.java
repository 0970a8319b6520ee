/*
 * A replacement of the app's backend for running and testing here: a WebSocket server on
 * /Device.ashx (any username) that answers every method the app sends, as protocol.md gives
 * them, from state it keeps in memory (seeded from stubs/server/seed.json). It also plays the
 * vendor's side of a purchase: openCheck and decideCheck, or the lines "open <uid|promoUid> <sum>
 * <currency> <vendor>" and "approve <checkId>" / "reject <checkId> <sum>" on its standard input.
 * SMS texts (codes, new passwords) are printed and kept for lastSms.
 * Its web part, on a port of its own (the WebSocket port + 1 from main), stands in for the app's
 * web address: /qr?text= a PNG QR code of the text, /image the causes' photos, /logo the stores'
 * logos, 404 otherwise.
 *
 * Start: mvn -q test-compile && mvn -q exec:java -Dexec.mainClass=com.bellera.server.BackendServer
 *        -Dexec.classpathScope=test [-Dexec.args=PORT]
 */
package com.bellera.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public class BackendServer extends WebSocketServer {

    public static final int DEFAULT_PORT = 8025;
    private static final int OK = 0;
    private static final int ERROR = 2;
    /** Causes' moderation states, as the app's PublishStatusEnum numbers them. */
    private static final int MODERATION_NEW = 1, MODERATION_CHANGED = 3;
    /** A donation's price for each of its recipients (the cause, QuarterBack, Bellera). */
    private static final float DONATION_PRICE = 0.25f;
    /** Methods whose reply is a Boolean, which stays false (not null) on an error. */
    private static final Set<Integer> BOOLEAN_METHODS = new HashSet<>(java.util.Arrays.asList(
            205, 206, 208, 220, 223, 225, 228, 230, 231, 233, 238, 242, 244, 248, 250, 251));

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final Random random = new Random();
    private final CountDownLatch started = new CountDownLatch(1);
    private final JsonObject seed;
    private final HttpServer web;

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Set<String> smsApproved = new HashSet<>();
    private final Map<String, String> lastSms = new HashMap<>();
    private final Map<String, Cause> causes = new LinkedHashMap<>();
    private final Map<Integer, Check> checks = new HashMap<>();
    private final Map<String, Set<WebSocket>> connections = new HashMap<>();

    /**
     * Java-WebSocket's selector can drop a connection's wish to write just as a worker queues a
     * reply, which then waits for the client's next message; this asks again, every 50 ms, for
     * what still waits.
     */
    private final Thread flusher = new Thread(new Runnable() {
        @Override
        public void run() {
            while (true) {
                for (WebSocket conn : getConnections()) {
                    if (!((WebSocketImpl) conn).outQueue.isEmpty()) {
                        onWriteDemand(conn);
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }, "flusher");

    private int nextCheckId = 1;
    private int nextRowId = 1;

    public static class User {
        public String uid, phoneCode, phone, password, fullName, email, country = "US", locale = "en";
        public String photoUrl = "", androidId, pushId, currentPromo, fbId, referrerUid;
        public float verifiedBalance, fullBalance;
        public final String currency = "USD";
        public boolean hasCreatedCause, isSocial;
        public int donateStatus;
        public final List<JsonObject> history = new ArrayList<>();
        public final List<JsonObject> messages = new ArrayList<>();
        public int deliveredMessages;
        public final Map<String, Long> supported = new LinkedHashMap<>();
        public final List<JsonObject> receipts = new ArrayList<>();
        public JsonArray phoneBook;
        public final List<JsonObject> donations = new ArrayList<>();
    }

    public static class Cause {
        public String uid, ownerUid, title, details, address, city, state, zip, country, adminEmail, web;
        public String videoUrl, thankVideoUrl, phone, moderationText = "", image1, image2, image3;
        public int type = 1, moderation = MODERATION_NEW, countUsers;
        public float sumNeeded, sumExist;
        public boolean isPublish;
        public long created = System.currentTimeMillis(), lastTransaction;
        public final List<JsonObject> comments = new ArrayList<>();
    }

    public static class Check {
        public int id;
        public String uid, promoUid, vendorName, currency, status = "active", receiptImage;
        public float sum;
        public boolean approved;
    }

    public BackendServer(int port, int webPort) throws Exception {
        super(new InetSocketAddress("127.0.0.1", port));
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", webPort), 0);
        web.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = webBody(exchange.getRequestURI());
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            }
        });
        setReuseAddr(true);
        // The app's client sends no pings; a dropped connection shows as the socket closing.
        setConnectionLostTimeout(0);
        seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(
                System.getProperty("bellera.seed", "stubs/server/seed.json"))), StandardCharsets.UTF_8))
                .getAsJsonObject();
        for (JsonElement e : seed.getAsJsonArray("causes")) {
            JsonObject c = e.getAsJsonObject();
            Cause cause = new Cause();
            cause.uid = c.get("UID").getAsString();
            cause.title = c.get("TIT").getAsString();
            cause.details = c.get("DTL").getAsString();
            cause.type = c.get("TYP").getAsInt();
            cause.sumNeeded = c.get("SND").getAsFloat();
            cause.sumExist = c.get("SET").getAsFloat();
            cause.countUsers = c.get("CUS").getAsInt();
            JsonArray images = c.getAsJsonArray("IMG");
            cause.image1 = images.size() > 0 ? images.get(0).getAsString() : null;
            cause.image2 = images.size() > 1 ? images.get(1).getAsString() : null;
            cause.image3 = images.size() > 2 ? images.get(2).getAsString() : null;
            cause.videoUrl = c.get("CVU").getAsString();
            cause.phone = c.get("PHN").getAsString();
            cause.moderation = 5;
            cause.isPublish = true;
            causes.put(cause.uid, cause);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        BackendServer server = new BackendServer(port, port + 1);
        server.startAndWait();
        System.out.println("Listening on " + server.url() + " and, for the images, on " + server.webUrl());
        System.out.println("Vendor: open <uid|promoUid> <sum> <currency> <vendor> | approve <checkId>"
                + " | reject <checkId> <sum>");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+", 5);
            try {
                if (w[0].equals("open") && w.length == 5) {
                    System.out.println("check " + server.openCheck(w[1], Float.parseFloat(w[2]), w[3], w[4]));
                } else if (w[0].equals("approve") && w.length == 2) {
                    server.decideCheck(Integer.parseInt(w[1]), true, null);
                } else if (w[0].equals("reject") && w.length == 3) {
                    server.decideCheck(Integer.parseInt(w[1]), false, Float.parseFloat(w[2]));
                } else if (!w[0].isEmpty()) {
                    System.out.println("unknown command: " + line);
                }
            } catch (RuntimeException e) {
                System.out.println("failed: " + e.getMessage());
            }
        }
        // Standard input has closed: serve on until the process is stopped.
        new CountDownLatch(1).await();
    }

    /** Starts the server and its web part and waits until it listens. */
    public void startAndWait() throws InterruptedException {
        web.start();
        start();
        if (!started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("server did not start");
        }
    }

    @Override
    public int getPort() {
        int port = super.getPort();
        return port != 0 ? port : getAddress().getPort();
    }

    /** The address the app's bellera.url setting takes. */
    public String url() {
        return "ws://127.0.0.1:" + getPort() + "/Device.ashx?username=c_";
    }

    public int getWebPort() {
        return web.getAddress().getPort();
    }

    /** The address the app's bellera.web setting takes. */
    public String webUrl() {
        return "http://127.0.0.1:" + getWebPort() + "/";
    }

    @Override
    public void onStart() {
        flusher.setDaemon(true);
        flusher.start();
        started.countDown();
    }

    @Override
    public void stop(int timeout, String closeMessage) throws InterruptedException {
        flusher.interrupt();
        super.stop(timeout, closeMessage);
        web.stop(0);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        if (!handshake.getResourceDescriptor().startsWith("/Device.ashx")) {
            conn.close(1008, "unknown path");
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        // Closed connections are dropped when their user's next request binds one.
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        String reply = handle(conn, message);
        if (reply != null) {
            conn.send(reply);
        }
    }

    // ---- the vendor's side and what tests read

    /** Opens a check for the QR text "uid|promoUid" and pushes it (218) to the buyer. */
    public synchronized int openCheck(String qrText, float sum, String currency, String vendorName) {
        String[] parts = qrText.split("\\|", -1);
        User user = users.get(parts[0]);
        if (user == null) {
            throw new IllegalArgumentException("no user for " + qrText);
        }
        Check check = new Check();
        check.id = nextCheckId++;
        check.uid = user.uid;
        check.promoUid = parts.length > 1 ? parts[1] : "";
        check.sum = sum;
        check.currency = currency;
        check.vendorName = vendorName;
        checks.put(check.id, check);
        JsonObject c = new JsonObject();
        c.addProperty("CID", check.id);
        c.addProperty("SUM", sum);
        c.addProperty("CUR", currency);
        c.addProperty("VNM", vendorName);
        push(user.uid, 218, c);
        return check.id;
    }

    /**
     * Approves or rejects a check and pushes the decision (222), and an approval's ConfirmCheckData
     * (219) with it; a rejection may correct the sum.
     */
    public synchronized void decideCheck(int checkId, boolean approved, Float correctedSum) {
        Check check = checks.get(checkId);
        if (check == null) {
            throw new IllegalArgumentException("no check " + checkId);
        }
        check.approved = approved;
        check.status = approved ? "approved" : "rejected";
        if (correctedSum != null) {
            check.sum = correctedSum;
        }
        if (approved) {
            supportCause(users.get(check.uid), check.promoUid);
        }
        JsonObject c = new JsonObject();
        c.addProperty("CID", check.id);
        c.addProperty("CCN", confirmedChecks(check.uid));
        c.addProperty("SUM", check.sum);
        c.addProperty("CUR", check.currency);
        c.addProperty("IAP", approved);
        push(check.uid, 222, c);
        if (approved) {
            // The success screen's texts come only with an approved ConfirmCheckData (219).
            push(check.uid, 219, confirmation(check, users.get(check.uid)));
        }
    }

    /** Makes a member with a password, as a finished registration does; returns its uid. */
    public synchronized String createUser(String phoneCode, String phone, String password, String fullName,
                                          String referrerPhone) {
        User user = newUser(phoneCode, phone, referrerPhone == null ? null : byPhone(digits(referrerPhone)));
        user.password = password;
        user.fullName = fullName;
        user.email = fullName.toLowerCase(Locale.US).replace(' ', '.') + "@mail.example";
        return user.uid;
    }

    /** Tells every connected app which version it needs at least (GetVersion, 8888). */
    public synchronized void pushVersion(String clientVersion) {
        JsonObject c = new JsonObject();
        c.addProperty("VD", clientVersion);
        c.addProperty("CL", clientVersion);
        broadcast(reply(8888, OK, null, 0, c));
    }

    public synchronized String lastSms(String phone) {
        return lastSms.get(digits(phone));
    }

    public synchronized User user(String phone) {
        return byPhone(digits(phone));
    }

    public synchronized Cause cause(String causeUid) {
        return causes.get(causeUid);
    }

    public synchronized Check check(int checkId) {
        return checks.get(checkId);
    }

    // ---- requests

    synchronized String handle(WebSocket conn, String message) {
        JsonObject envelope = JsonParser.parseString(message).getAsJsonObject();
        int method = envelope.get("M").getAsInt();
        JsonObject rq = envelope.has("RQS") && envelope.get("RQS").isJsonObject()
                ? envelope.getAsJsonObject("RQS") : new JsonObject();
        User user = users.get(str(rq, "UID"));
        if (user != null && conn != null) {
            bind(user.uid, conn);
        }
        try {
            return reply(method, OK, null, 0, answer(method, rq, user));
        } catch (Failure f) {
            return reply(method, ERROR, f.getMessage(), f.code,
                    BOOLEAN_METHODS.contains(method) ? new com.google.gson.JsonPrimitive(false) : JsonNull.INSTANCE);
        }
    }

    private JsonElement answer(int method, JsonObject rq, User user) {
        switch (method) {
            case 200: return login(rq);
            case 201: return loginFb(rq);
            case 203: return register(rq);
            case 205: return getSms(rq);
            case 206: return confirmSms(rq);
            case 223: return recovery(rq);
            case 227: return friendByCode(rq);
            case 212: return vendors(rq);
            case 213: return seed.getAsJsonArray("categories");
            case 235: return stores();
            case 221: return activePromos();
            case 245: return cause(rq);
            case 252: return seed.getAsJsonObject("info");
            case 8888: return seed.getAsJsonObject("version");
            default: break;
        }
        if (user == null) {
            throw new Failure("Unknown user", 2000);
        }
        switch (method) {
            case 208:
                user.pushId = str(rq, "PID");
                user.currentPromo = str(rq, "CPR");
                return bool(true);
            case 9999: {
                JsonObject c = new JsonObject();
                c.addProperty("UID", user.uid);
                c.addProperty("STS", 0);
                c.addProperty("IAC", true);
                return c;
            }
            case 210: return profile(user);
            case 211: return saveProfile(rq, user);
            case 251: return changePassword(rq, user);
            case 214: return agents(user);
            case 236: return myMoney(user);
            case 225: return payToFriend(rq, user);
            case 220: return emptyBalance(user);
            case 233: return withdraw(rq, user);
            case 219: return confirmCheck(rq, user);
            case 226: return payFromBalance(rq, user);
            case 230: return cancelCheck(rq, user);
            case 215: return messages(rq, user);
            case 231: return bool(user.hasCreatedCause);
            case 228: return createPromo(rq, user);
            case 237: return clientCauses(user);
            case 243: return fullCause(rq, user);
            case 242: return updatePromo(rq, user);
            case 244: return stopPromo(rq, user);
            case 246: return sendComment(rq, user);
            case 247: return comments(rq, user);
            case 248: return paymentDetail(rq, user);
            case 249: return achievements(user);
            case 250:
                user.donateStatus = rq.get("STI").getAsInt();
                return bool(true);
            case 238:
                user.phoneBook = rq.has("PNL") && rq.get("PNL").isJsonArray() ? rq.getAsJsonArray("PNL") : new JsonArray();
                return bool(true);
            default:
                // The methods the app never sends.
                return bool(true);
        }
    }

    // ---- accounts

    private JsonElement login(JsonObject rq) {
        String login = digits(str(rq, "PHC") + str(rq, "PHN"));
        User user = byPhone(login.isEmpty() ? digits(str(rq, "LGN")) : login);
        if (user != null && user.password == null) {
            throw new Failure("This account was created with Facebook", 2035);
        }
        if (user == null || !user.password.equals(str(rq, "PAS"))) {
            throw new Failure("Wrong phone number or password", 2001);
        }
        user.androidId = str(rq, "PID");
        return loginReply(user, false);
    }

    private JsonElement loginFb(JsonObject rq) {
        // The profile comes from the request alone; Facebook is never asked about it.
        JsonObject profile = JsonParser.parseString(new String(Base64.getMimeDecoder()
                .decode(str(rq, "UPR")), StandardCharsets.UTF_8)).getAsJsonObject();
        String fbId = str(profile, "id");
        for (User user : users.values()) {
            if (fbId.equals(user.fbId)) {
                return loginReply(user, false);
            }
        }
        String phone = digits(str(rq, "PCD") + str(rq, "PNB"));
        if (str(rq, "PNB").isEmpty()) {
            return loginReply(null, true);
        }
        if (byPhone(phone) != null) {
            throw new Failure("This phone number is already registered", 2051);
        }
        User user = newUser(str(rq, "PCD"), str(rq, "PNB"), referrer(str(rq, "PNF"), ""));
        user.fbId = fbId;
        user.isSocial = true;
        user.fullName = str(profile, "name");
        user.email = str(profile, "email");
        user.pushId = str(rq, "PSH");
        return loginReply(user, false);
    }

    private JsonElement register(JsonObject rq) {
        String phone = digits(str(rq, "PHC") + str(rq, "PHN"));
        if (byPhone(phone) != null) {
            throw new Failure("2031", 2031);
        }
        if (!smsApproved.contains(phone)) {
            throw new Failure("2033", 2033);
        }
        User referrer = referrer(str(rq, "RPN"), str(rq, "RCD"));
        User user = newUser(str(rq, "PHC"), str(rq, "PHN"), referrer);
        user.password = str(rq, "PAS");
        user.fullName = str(rq, "FNM");
        user.email = str(rq, "EML");
        user.country = str(rq, "CTR").isEmpty() ? "US" : str(rq, "CTR");
        user.locale = str(rq, "LCL").isEmpty() ? "en" : str(rq, "LCL");
        user.androidId = str(rq, "PID");
        user.pushId = str(rq, "PSH");
        smsApproved.remove(phone);
        return loginReply(user, false);
    }

    /** The referrer a number names: null for "888", else the member, or a failure (2032). */
    private User referrer(String number, String code) {
        if (number.equals("888")) {
            return null;
        }
        User referrer = byPhone(digits(code + number));
        if (referrer == null) {
            throw new Failure("2032", 2032);
        }
        return referrer;
    }

    private User newUser(String phoneCode, String phone, User referrer) {
        User user = new User();
        user.uid = UUID.randomUUID().toString();
        user.phoneCode = phoneCode;
        user.phone = phone;
        user.referrerUid = referrer == null ? null : referrer.uid;
        users.put(user.uid, user);
        return user;
    }

    private JsonObject loginReply(User user, boolean notRegistered) {
        User ref = user == null ? null : users.get(user.referrerUid);
        JsonObject c = new JsonObject();
        c.addProperty("MPC", user == null ? "" : user.phoneCode);
        c.addProperty("MHN", user == null ? "" : user.phone);
        c.addProperty("IEC", user != null);
        c.addProperty("RPN", ref == null ? "888" : ref.phone);
        c.addProperty("RPC", ref == null ? "" : ref.phoneCode);
        c.addProperty("RCD", ref == null ? "" : ref.phoneCode);
        c.addProperty("RNM", ref == null ? "" : nonNull(ref.fullName));
        c.addProperty("TKN", user == null ? "" : user.uid);
        c.addProperty("LCL", user == null ? "en" : user.locale);
        c.addProperty("CTR", user == null ? "US" : user.country);
        c.addProperty("INR", notRegistered);
        c.addProperty("RAP", user != null);
        return c;
    }

    private JsonElement getSms(JsonObject rq) {
        String phone = digits(str(rq, "PHC") + str(rq, "PHN"));
        if (byPhone(phone) != null) {
            throw new Failure("This phone number is already registered", 2051);
        }
        String code = String.format(Locale.US, "%04d", random.nextInt(10000));
        smsCodes.put(phone, code);
        sms(phone, code);
        return bool(true);
    }

    private JsonElement confirmSms(JsonObject rq) {
        String phone = digits(str(rq, "PHC") + str(rq, "PHN"));
        String code = smsCodes.get(phone);
        if (code == null || !code.equals(str(rq, "SMC").trim())) {
            throw new Failure("Incorrect code", 2061);
        }
        smsCodes.remove(phone);
        smsApproved.add(phone);
        return bool(true);
    }

    private JsonElement recovery(JsonObject rq) {
        User user = byPhone(digits(str(rq, "PHC") + str(rq, "PHN")));
        if (user == null) {
            throw new Failure("There is no account with this number", 2231);
        }
        user.password = String.format(Locale.US, "%06d", random.nextInt(1000000));
        sms(user.phoneCode + user.phone, user.password);
        return bool(true);
    }

    private JsonElement friendByCode(JsonObject rq) {
        User friend = byPhone(digits(str(rq, "RCD") + str(rq, "RPN")));
        if (friend == null) {
            return JsonNull.INSTANCE;
        }
        JsonObject c = new JsonObject();
        c.addProperty("NM", nonNull(friend.fullName));
        c.addProperty("PHN", "+" + digits(friend.phoneCode + friend.phone));
        return c;
    }

    private JsonElement profile(User user) {
        User ref = users.get(user.referrerUid);
        JsonObject c = new JsonObject();
        c.addProperty("PHN", user.phone);
        c.addProperty("PHC", user.phoneCode);
        c.addProperty("RPN", ref == null ? "888" : ref.phone);
        c.addProperty("RPC", ref == null ? "" : ref.phoneCode);
        c.add("PSW", JsonNull.INSTANCE);
        c.addProperty("FNM", nonNull(user.fullName));
        c.addProperty("EML", nonNull(user.email));
        c.addProperty("URL", ref == null ? "" : ref.photoUrl);
        c.addProperty("LCL", user.locale);
        c.addProperty("CTR", user.country);
        c.addProperty("RNM", ref == null ? "" : nonNull(ref.fullName));
        c.add("ORC", JsonNull.INSTANCE);
        return c;
    }

    private JsonElement saveProfile(JsonObject rq, User user) {
        String phone = digits(str(rq, "PHC") + str(rq, "PHN"));
        User owner = byPhone(phone);
        JsonObject c = new JsonObject();
        c.addProperty("CBL", user.verifiedBalance);
        c.addProperty("FBL", user.fullBalance);
        if (owner != null && owner != user) {
            c.addProperty("STS", 1);
            return c;
        }
        user.phoneCode = str(rq, "PHC");
        user.phone = str(rq, "PHN");
        user.fullName = str(rq, "FNM");
        user.email = str(rq, "EML");
        if (!str(rq, "LCL").isEmpty()) {
            user.locale = str(rq, "LCL");
        }
        if (!str(rq, "CTR").isEmpty()) {
            user.country = str(rq, "CTR");
        }
        if (!str(rq, "PSW").isEmpty()) {
            user.password = str(rq, "PSW");
        }
        if (!str(rq, "PSH").isEmpty()) {
            user.pushId = str(rq, "PSH");
        }
        c.addProperty("STS", 0);
        return c;
    }

    private JsonElement changePassword(JsonObject rq, User user) {
        if (user.password == null ? !str(rq, "PSO").isEmpty() : !user.password.equals(str(rq, "PSO"))) {
            throw new Failure("Wrong password", 2511);
        }
        user.password = str(rq, "PSN");
        return bool(true);
    }

    // ---- money

    private JsonElement agents(User user) {
        JsonArray list = new JsonArray();
        for (User child : children(user)) {
            JsonObject c = agent(child);
            for (User grandchild : children(child)) {
                c.getAsJsonArray("CLD").add(agent(grandchild));
            }
            list.add(c);
        }
        return list;
    }

    private List<User> children(User user) {
        List<User> list = new ArrayList<>();
        for (User u : users.values()) {
            if (user.uid.equals(u.referrerUid)) {
                list.add(u);
            }
        }
        return list;
    }

    private JsonObject agent(User user) {
        JsonObject c = new JsonObject();
        c.addProperty("NM", nonNull(user.fullName));
        c.addProperty("PHN", "+" + digits(user.phoneCode + user.phone));
        c.addProperty("URL", user.photoUrl);
        c.add("CLD", new JsonArray());
        return c;
    }

    private JsonElement myMoney(User user) {
        JsonObject c = new JsonObject();
        c.addProperty("VBL", user.verifiedBalance);
        c.addProperty("FBL", user.fullBalance);
        c.addProperty("CYR", user.currency);
        JsonArray history = new JsonArray();
        for (JsonObject row : user.history) {
            history.add(row);
        }
        c.add("HBL", history);
        return c;
    }

    /** Adds to both balances and writes a history row. */
    public synchronized void credit(User user, float sum, String type) {
        user.verifiedBalance += sum;
        user.fullBalance += sum;
        JsonObject row = new JsonObject();
        row.addProperty("ID", nextRowId++);
        row.addProperty("DT", wcfDate(System.currentTimeMillis()));
        row.addProperty("TYP", type);
        row.addProperty("SUM", sum);
        row.addProperty("CYR", user.currency);
        row.addProperty("IVR", true);
        user.history.add(row);
    }

    private JsonElement payToFriend(JsonObject rq, User user) {
        User friend = byPhone(digits(str(rq, "RCD") + str(rq, "RPN")));
        float sum = rq.get("SUM").getAsFloat();
        if (friend == null) {
            throw new Failure("2551", 2551);
        }
        if (friend == user) {
            throw new Failure("2553", 2553);
        }
        if (sum > user.verifiedBalance) {
            throw new Failure("2554", 2554);
        }
        credit(user, -sum, "Transfer to " + nonNull(friend.fullName));
        credit(friend, sum, "Transfer from " + nonNull(user.fullName));
        return bool(true);
    }

    private JsonElement emptyBalance(User user) {
        credit(user, -user.fullBalance, "Balance emptied");
        user.verifiedBalance = 0;
        user.fullBalance = 0;
        return bool(true);
    }

    private JsonElement withdraw(JsonObject rq, User user) {
        if (user.password == null || !user.password.equals(str(rq, "PAS"))) {
            throw new Failure("Wrong password", 2332);
        }
        float sum = rq.get("SUM").getAsFloat();
        if (sum > user.verifiedBalance) {
            throw new Failure("Your verified balance is not enough", 2331);
        }
        // Nothing is paid out to the account the e-mail names; only the in-memory balance and
        // history change.
        credit(user, -sum, "Withdrawal to " + str(rq, "EML"));
        return bool(true);
    }

    // ---- checks

    private Check ownCheck(JsonObject rq, String key, User user) {
        Check check = checks.get(rq.get(key).getAsInt());
        if (check == null || !check.uid.equals(user.uid)) {
            throw new Failure("There is no such purchase", 2191);
        }
        return check;
    }

    private int confirmedChecks(String uid) {
        int count = 0;
        for (Check check : checks.values()) {
            if (check.uid.equals(uid) && (check.approved || check.status.equals("confirmed"))) {
                count++;
            }
        }
        return count;
    }

    private JsonElement confirmCheck(JsonObject rq, User user) {
        Check check = ownCheck(rq, "CID", user);
        if (rq.get("ICM").getAsBoolean() && check.status.equals("active")) {
            check.status = "confirmed";
        }
        return confirmation(check, user);
    }

    /** ConfirmCheckData's reply for the check: approved or not, with the success screen's texts. */
    private JsonObject confirmation(Check check, User user) {
        Cause cause = causes.get(check.promoUid);
        JsonObject c = new JsonObject();
        c.add("CPR", cause == null ? JsonNull.INSTANCE : promo(cause));
        c.addProperty("CID", check.id);
        c.addProperty("IAP", check.approved);
        c.addProperty("FNM", nonNull(user.fullName));
        c.addProperty("CCN", confirmedChecks(user.uid));
        c.addProperty("QTS", "No one has ever become poor by giving.");
        c.addProperty("QTA", "Anne Frank");
        c.addProperty("PTX", cause == null ? "" : "Your purchase at " + check.vendorName + " supported "
                + cause.title + ".");
        c.addProperty("FTX", "");
        c.addProperty("LFT", "Thank you!");
        return c;
    }

    private JsonElement payFromBalance(JsonObject rq, User user) {
        Check check = ownCheck(rq, "CID", user);
        JsonObject c = new JsonObject();
        boolean pay = !check.status.equals("paid") && check.sum <= user.verifiedBalance;
        if (pay) {
            credit(user, -check.sum, "Purchase at " + check.vendorName);
            check.status = "paid";
        }
        c.addProperty("ISP", pay);
        c.addProperty("SM", user.verifiedBalance);
        return c;
    }

    private JsonElement cancelCheck(JsonObject rq, User user) {
        int id = rq.get("OID").getAsInt();
        if (id < 0) {
            JsonObject receipt = new JsonObject();
            receipt.addProperty("PID", str(rq, "PID"));
            receipt.addProperty("KIND", id == -1 ? "receipt" : "qr");
            receipt.add("IMG", rq.get("IMG"));
            user.receipts.add(receipt);
            return bool(true);
        }
        Check check = ownCheck(rq, "OID", user);
        if (check.status.equals("paid")) {
            return bool(false);
        }
        check.status = rq.get("IDS").getAsBoolean() ? "disputed" : "cancelled";
        check.receiptImage = str(rq, "IMG");
        return bool(true);
    }

    // ---- causes

    private JsonObject promo(Cause cause) {
        JsonObject c = new JsonObject();
        c.addProperty("UID", cause.uid);
        c.addProperty("TIT", cause.title);
        c.addProperty("DTL", nonNull(cause.details));
        c.addProperty("IMG", "https://appservice.example/image?uid=" + cause.uid);
        c.addProperty("SND", cause.sumNeeded);
        c.addProperty("SET", cause.sumExist);
        c.addProperty("CUS", cause.countUsers);
        c.addProperty("CUR", "USD");
        c.addProperty("IMS", imageMask(cause));
        c.addProperty("TYP", cause.type);
        c.addProperty("PHN", nonNull(cause.phone));
        c.addProperty("CVU", nonNull(cause.videoUrl));
        c.addProperty("CTS", cause.comments.size());
        c.addProperty("DT", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cause.created));
        c.addProperty("DTE", "");
        return c;
    }

    private static int imageMask(Cause cause) {
        return (cause.image1 != null ? 1 : 0) | (cause.image2 != null ? 2 : 0) | (cause.image3 != null ? 4 : 0);
    }

    private JsonElement activePromos() {
        JsonArray list = new JsonArray();
        for (Cause cause : causes.values()) {
            if (cause.isPublish) {
                list.add(promo(cause));
            }
        }
        return list;
    }

    private Cause findCause(JsonObject rq) {
        Cause cause = causes.get(str(rq, "PID"));
        if (cause == null) {
            throw new Failure("There is no such cause", 2451);
        }
        return cause;
    }

    private Cause ownCause(JsonObject rq, User user) {
        Cause cause = findCause(rq);
        if (!user.uid.equals(cause.ownerUid)) {
            throw new Failure("This is not your cause", 2431);
        }
        return cause;
    }

    private JsonElement cause(JsonObject rq) {
        return promo(findCause(rq));
    }

    private JsonElement createPromo(JsonObject rq, User user) {
        if (str(rq, "TTL").trim().isEmpty()) {
            return bool(false);
        }
        Cause cause = new Cause();
        cause.uid = UUID.randomUUID().toString();
        cause.ownerUid = user.uid;
        fillCause(cause, rq);
        causes.put(cause.uid, cause);
        user.hasCreatedCause = true;
        return bool(true);
    }

    private void fillCause(Cause cause, JsonObject rq) {
        cause.title = str(rq, "TTL");
        cause.address = str(rq, "ADR");
        cause.city = str(rq, "CTY");
        cause.state = str(rq, "STE");
        cause.zip = str(rq, "ZIP");
        cause.country = str(rq, "CTR");
        cause.adminEmail = str(rq, "EML");
        cause.details = str(rq, "DTL");
        cause.web = str(rq, "WEB");
        cause.videoUrl = str(rq, "CVU");
        cause.thankVideoUrl = str(rq, "CVTU");
        cause.phone = str(rq, "CPN");
        cause.type = rq.get("TYP").isJsonNull() ? 1 : rq.get("TYP").getAsInt();
        cause.sumNeeded = rq.get("SUM").getAsFloat();
        if (!rq.get("IMG").isJsonNull()) {
            cause.image1 = str(rq, "IMG");
        }
        if (!rq.get("IMG2").isJsonNull()) {
            cause.image2 = str(rq, "IMG2");
        }
        if (!rq.get("IMG3").isJsonNull()) {
            cause.image3 = str(rq, "IMG3");
        }
    }

    private JsonElement clientCauses(User user) {
        JsonArray list = new JsonArray();
        for (Cause cause : causes.values()) {
            if (user.uid.equals(cause.ownerUid)) {
                JsonObject c = new JsonObject();
                c.addProperty("UID", cause.uid);
                c.addProperty("TIT", cause.title);
                c.addProperty("SMD", cause.moderation);
                c.addProperty("SMN", cause.sumNeeded);
                c.addProperty("SMB", cause.sumExist);
                c.addProperty("MDS", cause.moderationText);
                c.addProperty("URL", "https://appservice.example/image?uid=" + cause.uid);
                c.add("LTR", cause.lastTransaction == 0 ? JsonNull.INSTANCE
                        : new com.google.gson.JsonPrimitive(wcfDate(cause.lastTransaction)));
                c.addProperty("DTC", wcfDate(cause.created));
                list.add(c);
            }
        }
        return list;
    }

    private JsonElement fullCause(JsonObject rq, User user) {
        Cause cause = ownCause(rq, user);
        JsonObject c = new JsonObject();
        c.addProperty("UID", cause.uid);
        c.addProperty("PID", cause.uid);
        c.addProperty("TTL", cause.title);
        c.addProperty("ADR", cause.address);
        c.addProperty("CTY", cause.city);
        c.addProperty("STE", cause.state);
        c.addProperty("ZIP", cause.zip);
        c.addProperty("CTR", cause.country);
        c.addProperty("EML", cause.adminEmail);
        c.addProperty("DTL", cause.details);
        c.addProperty("WEB", cause.web);
        c.addProperty("CVU", cause.videoUrl);
        c.addProperty("CVTU", cause.thankVideoUrl);
        c.addProperty("CPN", cause.phone);
        c.addProperty("TYP", Math.max(1, cause.type));
        c.addProperty("SUM", cause.sumNeeded);
        c.addProperty("IMG", cause.image1 == null || cause.image1.isEmpty() ? null : cause.image1);
        c.addProperty("IMG2", cause.image2 == null || cause.image2.isEmpty() ? null : cause.image2);
        c.addProperty("IMG3", cause.image3 == null || cause.image3.isEmpty() ? null : cause.image3);
        c.addProperty("DTS", wcfDate(cause.created));
        c.addProperty("DTE", wcfDate(cause.created));
        c.addProperty("SMD", cause.moderation);
        c.addProperty("PUB", cause.isPublish);
        return c;
    }

    private JsonElement updatePromo(JsonObject rq, User user) {
        Cause cause = ownCause(rq, user);
        fillCause(cause, rq);
        cause.moderation = MODERATION_CHANGED;
        return bool(true);
    }

    private JsonElement stopPromo(JsonObject rq, User user) {
        ownCause(rq, user).isPublish = rq.get("PUB").getAsBoolean();
        return bool(true);
    }

    private JsonElement sendComment(JsonObject rq, User user) {
        Cause cause = findCause(rq);
        JsonObject comment = new JsonObject();
        comment.addProperty("author", user.uid);
        comment.addProperty("text", str(rq, "DSC"));
        comment.addProperty("date", System.currentTimeMillis());
        cause.comments.add(comment);
        return comments(rq, user);
    }

    private JsonElement comments(JsonObject rq, User user) {
        JsonArray list = new JsonArray();
        for (JsonObject comment : findCause(rq).comments) {
            User author = users.get(comment.get("author").getAsString());
            JsonObject c = new JsonObject();
            c.addProperty("TTL", author == null ? "" : nonNull(author.fullName));
            c.addProperty("URL", author == null ? "" : author.photoUrl);
            c.addProperty("DSC", comment.get("text").getAsString());
            c.addProperty("DTC", wcfDate(comment.get("date").getAsLong()));
            c.addProperty("My", author == user);
            list.add(c);
        }
        return list;
    }

    private JsonElement paymentDetail(JsonObject rq, User user) {
        Cause cause = findCause(rq);
        // No payment is taken here: the request is only kept in the user's donations and the
        // cause's sum raised.
        user.donations.add(rq);
        // Each ticked recipient gets the same price; the cause's share is one price.
        cause.sumExist += DONATION_PRICE;
        supportCause(user, cause.uid);
        return bool(true);
    }

    /** The user has supported the cause now: counts them once among its supporters. */
    private void supportCause(User user, String causeUid) {
        Cause cause = causes.get(causeUid);
        if (cause == null) {
            return;
        }
        long now = System.currentTimeMillis();
        if (user.supported.put(cause.uid, now) == null) {
            cause.countUsers++;
        }
        cause.lastTransaction = now;
    }

    private JsonElement achievements(User user) {
        JsonObject c = new JsonObject();
        c.addProperty("UNM", nonNull(user.fullName));
        c.addProperty("PCN", user.supported.size());
        c.addProperty("PHT", user.photoUrl);
        JsonArray list = new JsonArray();
        for (Map.Entry<String, Long> e : user.supported.entrySet()) {
            Cause cause = causes.get(e.getKey());
            JsonObject p = new JsonObject();
            p.addProperty("PID", cause.uid);
            p.addProperty("TIT", cause.title);
            p.addProperty("DSC", nonNull(cause.details));
            p.addProperty("LTR", wcfDate(e.getValue()));
            p.addProperty("IMM", imageMask(cause));
            list.add(p);
        }
        c.add("PRM", list);
        return c;
    }

    // ---- support, map, stores

    private JsonElement messages(JsonObject rq, User user) {
        String text = str(rq, "TXT");
        if (!text.trim().isEmpty()) {
            user.messages.add(message(text, 2));
            user.messages.add(message("Thank you for your message. We will answer you soon.", 1));
        }
        boolean history = rq.has("IHS") && rq.get("IHS").getAsBoolean();
        JsonArray list = new JsonArray();
        for (int i = history ? 0 : user.deliveredMessages; i < user.messages.size(); i++) {
            list.add(user.messages.get(i));
        }
        user.deliveredMessages = user.messages.size();
        return list;
    }

    /** Writes a support message to the user (type 1), as the support staff would. */
    public synchronized void supportMessage(String phone, String text) {
        user(phone).messages.add(message(text, 1));
    }

    private JsonObject message(String text, int type) {
        JsonObject m = new JsonObject();
        m.addProperty("ID", nextRowId++);
        m.addProperty("TXT", text);
        m.addProperty("TYP", type);
        m.addProperty("DT", wcfDate(System.currentTimeMillis()));
        return m;
    }

    private JsonElement vendors(JsonObject rq) {
        JsonArray list = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("vendors")) {
            JsonObject v = e.getAsJsonObject();
            if (rq.get("CAT") == null || rq.get("CAT").isJsonNull()
                    || rq.get("CAT").getAsInt() == v.get("CAT").getAsInt()) {
                list.add(v);
            }
        }
        return list;
    }

    private JsonElement stores() {
        JsonArray list = new JsonArray();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (JsonElement e : seed.getAsJsonArray("stores")) {
            JsonObject store = e.getAsJsonObject().deepCopy();
            try {
                store.addProperty("BTD", wcfDate(format.parse(store.get("BTD").getAsString()).getTime()));
            } catch (ParseException ex) {
                throw new IllegalStateException(ex);
            }
            list.add(store);
        }
        return list;
    }

    // ---- the web part

    /** What the web address holds at the uri: a QR code, a cause's photo or a store's logo; else null. */
    private synchronized byte[] webBody(URI uri) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String pair : uri.getRawQuery() == null ? new String[0] : uri.getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8"));
        }
        switch (uri.getPath()) {
            case "/qr":
                return q.containsKey("text") ? qrCode(q.get("text")) : null;
            case "/image":
                return causeImage(q);
            case "/logo":
                JsonElement logo = seed.getAsJsonObject("logos").get(String.valueOf(q.get("id")));
                return logo == null ? null : Base64.getDecoder().decode(logo.getAsString());
            default:
                return null;
        }
    }

    private static byte[] qrCode(String text) throws IOException {
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        } catch (WriterException e) {
            throw new IOException(e);
        }
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * The cause's photo that index (1 to 3) names, or the first one that mask names (or that the
     * cause has) where no index is given.
     */
    private byte[] causeImage(Map<String, String> q) {
        Cause cause = causes.get(q.get("uid"));
        if (cause == null) {
            return null;
        }
        String[] images = {cause.image1, cause.image2, cause.image3};
        int mask = q.containsKey("index") ? 1 << (Integer.parseInt(q.get("index")) - 1)
                : q.containsKey("mask") ? Integer.parseInt(q.get("mask")) : 7;
        for (int i = 0; i < images.length; i++) {
            if ((mask & 1 << i) != 0 && images[i] != null) {
                return Base64.getMimeDecoder().decode(images[i]);
            }
        }
        return null;
    }

    // ---- plumbing

    private void bind(String uid, WebSocket conn) {
        Set<WebSocket> set = connections.get(uid);
        if (set == null) {
            set = new HashSet<>();
            connections.put(uid, set);
        }
        for (Iterator<WebSocket> it = set.iterator(); it.hasNext(); ) {
            if (it.next().isClosed()) {
                it.remove();
            }
        }
        set.add(conn);
    }

    private void push(String uid, int method, JsonElement context) {
        String message = reply(method, OK, null, 0, context);
        Set<WebSocket> set = connections.get(uid);
        for (WebSocket conn : set == null ? Collections.<WebSocket>emptySet() : set) {
            if (conn.isOpen()) {
                conn.send(message);
            }
        }
    }

    private String reply(int method, int status, String message, int errorCode, JsonElement context) {
        JsonObject r = new JsonObject();
        r.addProperty("S", status);
        r.addProperty("MSG", message);
        r.addProperty("EC", errorCode);
        r.addProperty("M", method);
        r.add("C", context);
        return gson.toJson(r);
    }

    private void sms(String phone, String text) {
        lastSms.put(digits(phone), text);
        System.out.println("SMS to +" + digits(phone) + ": " + text);
    }

    private User byPhone(String digits) {
        for (User user : users.values()) {
            if (!digits.isEmpty() && digits.equals(digits(user.phoneCode + user.phone))) {
                return user;
            }
        }
        return null;
    }

    static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("\\D", "");
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    private static JsonElement bool(boolean b) {
        return new com.google.gson.JsonPrimitive(b);
    }

    static String wcfDate(long millis) {
        return "/Date(" + millis + "+0000)/";
    }

    /** A request the server refuses: its message and error code go into the reply. */
    private static class Failure extends RuntimeException {
        final int code;

        Failure(String message, int code) {
            super(message);
            this.code = code;
        }
    }
}
