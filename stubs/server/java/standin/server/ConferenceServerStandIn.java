/*
 * Stand-in of the outside servers the app calls (none can be had here): the conference server (https/wss on :443),
 * its licence check (always refuses), the WeChat sign-in, the priralio api on :8036 (client version, APK, MCU detect)
 * and the whiteboard host. MockWebServer carries the transport; every answer is computed from the state held in
 * memory. Host names reach 127.0.0.1 through -Djdk.net.hosts.file=stubs/server/hosts, TLS through stubs/server/*.p12.
 * Calls reach the devices' engines through org.linphone.core.SipNetwork, whose registrar it is.
 */
package standin.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.linphone.core.SipNetwork;

public final class ConferenceServerStandIn extends Dispatcher implements SipNetwork.Server {
    private static final String BOARD = "https://vboard.whiteboard-host.example/confBoard/tenant/";
    private static final long TOKEN_LIFE = 24 * 3600 * 1000L;
    private static final String SIP_DOMAIN = "127.0.0.1";
    private static ConferenceServerStandIn running;

    private final ObjectMapper mapper = new ObjectMapper();
    private final SecureRandom random = new SecureRandom();
    private final ExecutorService sip = Executors.newSingleThreadExecutor();
    private final List<MockWebServer> servers = new ArrayList<>();
    private final String mcuIdentity = UUID.randomUUID().toString();
    private final Map<String, Session> tokens = new HashMap<>();
    private final Map<String, WxUser> wxByName = new HashMap<>();
    private final Map<String, WxUser> wxCodes = new HashMap<>();
    private final Map<String, WxUser> wxAccess = new HashMap<>();
    private final Map<String, Conf> confs = new LinkedHashMap<>();
    private final Map<Account, List<Client>> sockets = new HashMap<>();
    private final Map<String, Account> sipAccounts = new HashMap<>(); // by device: the account last issued to it
    private Map<String, Boolean> mediaServers; // detect list: address -> a media server answers there; null: API host
    private int devices;
    private String versionName;
    private int versionCode;
    private byte[] apk;
    private boolean forced;

    private static final class Account {
        final String deviceId, userId, nickName, password;

        Account(String deviceId, String userId, String nickName, String password) {
            this.deviceId = deviceId;
            this.userId = userId;
            this.nickName = nickName;
            this.password = password;
        }
    }

    private static final class Session {
        final Account account;
        final long expire;

        Session(Account account, long expire) {
            this.account = account;
            this.expire = expire;
        }
    }

    private static final class WxUser {
        final String openid, unionid, nickname;
        Account account;

        WxUser(String openid, String unionid, String nickname) {
            this.openid = openid;
            this.unionid = unionid;
            this.nickname = nickname;
        }
    }

    private static final class Part {
        final Account account;
        final int ssrc;
        boolean mute, beSeen, sharing;
        int internalMs;
        String status, mode;
        List<String> media;

        Part(Account account, int ssrc) {
            this.account = account;
            this.ssrc = ssrc;
        }

        /** In the conference until it leaves it (or it ends), whether its invite rang or not (OFFLINE). */
        boolean present() {
            return !"LEAVE".equals(status);
        }
    }

    private static final class Conf {
        final String id, subject;
        final int accessCode;
        final Account creator;
        final Map<Account, Part> parts = new LinkedHashMap<>();
        boolean valid = true, muteAll;
        String board;

        Conf(String id, int accessCode, String subject, Account creator) {
            this.id = id;
            this.accessCode = accessCode;
            this.subject = subject;
            this.creator = creator;
        }
    }

    /** Starts the server on 127.0.0.1:443 and :8036; a second call while it runs does nothing. */
    public static synchronized void start() throws Exception {
        if (running != null) {
            return;
        }
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        ConferenceServerStandIn server = new ConferenceServerStandIn();
        String dir = System.getProperty("standin.server.dir", "stubs/server");
        char[] pass = "standin".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(dir + "/server.p12")) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        try {
            for (int port : new int[]{443, 8036}) {
                MockWebServer web = new MockWebServer();
                web.setDispatcher(server);
                web.useHttps(tls.getSocketFactory(), false);
                web.setProtocolNegotiationEnabled(false);
                server.servers.add(web);
                web.start(InetAddress.getByName("127.0.0.1"), port);
            }
        } catch (IOException e) {
            server.close();
            throw e;
        }
        SipNetwork.attachServer(server);
        running = server;
    }

    public static synchronized void stop() {
        if (running != null) {
            SipNetwork.attachServer(null);
            running.close();
            running = null;
        }
    }

    /** What the WeChat app hands to WXEntryActivity after the user signs in: a one-time code. */
    public static synchronized String wechatCode(String nickname) {
        ConferenceServerStandIn s = running;
        synchronized (s) {
            WxUser user = s.wxByName.get(nickname);
            if (user == null) {
                user = new WxUser("o" + s.hex(12), "u" + s.hex(12), nickname);
                s.wxByName.put(nickname, user);
            }
            String code = s.hex(16);
            s.wxCodes.put(code, user);
            return code;
        }
    }

    /** For tests: the token JSON a licence check passed in the past gave the device (the licence endpoint refuses now). */
    public static synchronized String pastLicenceToken(String deviceId, String name) {
        ConferenceServerStandIn s = running;
        synchronized (s) {
            return s.write(s.issue(new Account(deviceId, UUID.randomUUID().toString(), name, s.hex(8))));
        }
    }

    /** Publishes a client build: the version check offers it and connected older devices get a version message. */
    public static synchronized void publishVersion(String name, int code, byte[] apkFile, boolean force) {
        ConferenceServerStandIn s = running;
        synchronized (s) {
            s.versionName = name;
            s.versionCode = code;
            s.apk = apkFile;
            s.forced = force;
            for (List<Client> list : s.sockets.values()) {
                for (Client c : list) {
                    s.sendVersion(c);
                }
            }
        }
    }

    /** Plays the server's console: has a connected device create a meeting with this subject. */
    public static void callCreate(String deviceId, String subject) {
        running.command(deviceId, "CallCreate", a -> running.write(map("conference", map("subject", subject))));
    }

    /** Plays the server's console: has a connected device join this meeting by its access code. */
    public static void callJoin(String deviceId, String conferenceId) {
        running.command(deviceId, "CallJoin", a -> {
            Conf c = running.confs.get(conferenceId);
            return c == null ? null : running.write(map("conference", map("confCode", c.accessCode)));
        });
    }

    /** Plays the server's console: has a connected device end the meeting it is in. */
    public static void callEnd(String deviceId) {
        running.command(deviceId, "CallEnd", a -> {
            Conf c = running.confOf(a);
            return c == null ? null : running.write(running.data(c));
        });
    }

    /** The server's console: sends the devices connected as {@code deviceId} "preview" (show the camera preview) or
     * "ShowOrHideSmallWindows" (toggle the meeting's small windows). */
    public static void console(String deviceId, String command) {
        if (!command.equals("preview") && !command.equals("ShowOrHideSmallWindows")) {
            throw new IllegalArgumentException("no such console command: " + command);
        }
        running.command(deviceId, command, a -> "");
    }

    /** Sends the device's clients the command with the payload made for its account; nothing when that is null. */
    private synchronized void command(String deviceId, String command, Function<Account, String> payload) {
        for (Account a : sockets.keySet()) {
            String p = a.deviceId.equals(deviceId) ? payload.apply(a) : null;
            if (p != null) {
                send(a, command + p);
            }
        }
    }

    /** The MCU detect list given to devices: each address, and whether a media server is there to answer its probe
     * (as this server's own one does at the API host while no list is set). */
    public static synchronized void mediaServers(Map<String, Boolean> servers) {
        ConferenceServerStandIn s = running;
        synchronized (s) {
            s.mediaServers = new LinkedHashMap<>(servers);
        }
    }

    /** Tells every member still in the meeting that {@code sharer} started or ended sharing its desktop. */
    private void shareMessage(Conf c, Part sharer) {
        String message = "DesktopShare" + write(map("conference", map("id", c.id), "flag", sharer.sharing ? "start" : "end",
                "desktopShareDeviceId", sharer.account.deviceId));
        for (Part q : c.parts.values()) {
            if (q.present()) {
                send(q.account, message);
            }
        }
    }

    private void close() {
        for (MockWebServer web : servers) {
            try {
                web.shutdown();
            } catch (IOException ignored) {
            }
        }
        sip.shutdownNow();
    }

    @Override
    public MockResponse dispatch(RecordedRequest r) {
        HttpUrl url = r.getRequestUrl();
        List<String> seg = url.pathSegments();
        String path = url.encodedPath();
        String method = r.getMethod();
        String host = r.getHeader("Host");
        try {
            synchronized (this) {
                if (path.startsWith("/sns/")) {
                    return wechat(path, url);
                }
                if (path.startsWith("/confBoard/")) {
                    return boardPage(seg);
                }
                if (path.startsWith("/cs/v1/app/")) {
                    return api(path, r, host);
                }
                if (seg.get(0).equals("devices") && seg.size() == 3 && seg.get(2).equals("token")) {
                    return text(403, "licence refused");
                }
                if (path.equals("/wechat/app/token") && method.equals("POST")) {
                    return appToken(body(r));
                }
                Session session = session(r);
                if (session == null) {
                    return text(401, "unknown or expired token");
                }
                Account me = session.account;
                if (seg.get(0).equals("devices") && seg.size() == 3 && seg.get(2).equals("qrcode")) {
                    return qrcode(me, seg.get(1), host);
                }
                if (path.equals("/websocket")) {
                    return new MockResponse().withWebSocketUpgrade(new Client(me, r.getHeader("VERSION"), host));
                }
                if (seg.get(0).equals("whiteboards") && seg.size() == 2) {
                    return whiteboard(me, seg.get(1), Boolean.parseBoolean(url.queryParameter("active")));
                }
                if (seg.get(0).equals("conferences")) {
                    return conferences(me, method, seg, url, r);
                }
            }
            return text(404, "no such resource");
        } catch (Exception e) {
            return text(400, String.valueOf(e));
        }
    }

    private MockResponse conferences(Account me, String method, List<String> seg, HttpUrl url, RecordedRequest r)
            throws IOException {
        int n = seg.size();
        if (n == 1 && method.equals("POST")) {
            return create(me, body(r));
        }
        if (n == 1 || (n == 2 && seg.get(1).equals("in"))) {
            Conf c = confOf(me);
            return c == null ? text(404, "not in a conference") : json(200, data(c));
        }
        if (n == 3 && seg.get(1).equals("search")) {
            String code = url.queryParameter("accessCode"); // a number: 0042 is 42; what is no such number finds none
            Conf c = code != null && code.matches("0*\\d{1,9}") ? byCode(Integer.parseInt(code)) : null;
            return c == null ? text(404, "no conference with this access code") : json(200, data(c));
        }
        Conf c = confs.get(seg.get(1));
        if (c == null) {
            return text(404, "no such conference");
        }
        if (n == 2 && method.equals("DELETE")) {
            if (me != c.creator) {
                return text(403, "only the creator ends a conference");
            }
            end(c);
            return json(200, data(c));
        }
        if (n == 3 && seg.get(2).equals("profile") && method.equals("PUT")) {
            if (me != c.creator) {
                return text(403, "only the creator mutes all");
            }
            c.muteAll = body(r).path("mute").path("active").asBoolean();
            for (Part p : c.parts.values()) {
                p.mute = c.muteAll && p.account != c.creator;
            }
            push(c);
            return json(200, data(c));
        }
        if (n == 3 && seg.get(2).equals("participants") && method.equals("POST")) {
            return join(me, c, body(r));
        }
        Part p = n >= 4 ? find(c, seg.get(3)) : null;
        if (p == null) {
            return text(404, "no such participant");
        }
        if (p.account != me && me != c.creator) {
            return text(403, "not your participant");
        }
        if (n == 4 && method.equals("DELETE")) {
            leave(c, p, true);
            return json(200, data(c));
        }
        if (n == 5 && seg.get(4).equals("status") && method.equals("PUT")) {
            JsonNode b = body(r);
            if (b.has("microphone")) {
                p.mute = !"on".equals(b.get("microphone").asText());
            }
            if (b.has("camera")) {
                p.beSeen = "on".equals(b.get("camera").asText());
            }
            if (b.has("desktopShare")) {
                p.sharing = "start".equals(b.get("desktopShare").asText());
                shareMessage(c, p);
            }
        } else if (n == 5 && seg.get(4).equals("screen") && method.equals("PUT") && p.account == me) {
            JsonNode b = body(r);
            p.mode = b.path("mode").asText("FULLSCREEN");
            p.media = new ArrayList<>();
            for (JsonNode m : b.path("media")) {
                p.media.add(m.asText());
            }
        } else {
            return text(405, "not allowed");
        }
        push(c);
        return json(200, data(c));
    }

    private MockResponse create(Account me, JsonNode b) {
        if (confOf(me) != null) {
            return text(409, "this device is already in a conference");
        }
        int code;
        do {
            code = 100000 + random.nextInt(900000);
        } while (byCode(code) != null);
        Conf c = new Conf(UUID.randomUUID().toString(), code, b.path("subject").asText(""), me);
        confs.put(c.id, c);
        return join(me, c, b);
    }

    private MockResponse join(Account me, Conf c, JsonNode b) {
        Conf other = confOf(me);
        if (other != null && other != c) {
            return text(409, "this device is in another conference");
        }
        Part p = c.parts.get(me);
        if (p == null) {
            p = new Part(me, 1 + random.nextInt(Integer.MAX_VALUE - 1));
            c.parts.put(me, p);
        }
        p.beSeen = b.path("beSeen").asBoolean(true);
        p.mute = c.muteAll && me != c.creator;
        p.internalMs = 0;
        for (JsonNode ms : b.path("mediaServers")) {
            if (mcuIdentity.equals(ms.asText())) {
                p.internalMs = 1;
            }
        }
        p.status = "INVITING";
        push(c);
        final Part invited = p;
        sip.execute(() -> {
            boolean rang;
            try {
                rang = SipNetwork.invite(me.deviceId, String.valueOf(c.accessCode));
            } catch (RuntimeException e) {
                rang = false;
            }
            synchronized (this) {
                if ("INVITING".equals(invited.status)) {
                    invited.status = rang ? "ONLINE" : "OFFLINE";
                    push(c);
                }
            }
        });
        return json(201, data(c));
    }

    private void leave(Conf c, Part p, boolean hangUp) {
        if (!p.present()) {
            return;
        }
        p.status = "LEAVE";
        p.sharing = false;
        if (p.account.deviceId.equals(c.board)) {
            c.board = null;
            boardMessage(c, p);
        }
        if (hangUp) {
            sip.execute(() -> SipNetwork.hangUp(p.account.deviceId, String.valueOf(c.accessCode)));
        }
        boolean anyone = false;
        for (Part q : c.parts.values()) {
            anyone |= "ONLINE".equals(q.status) || "INVITING".equals(q.status); // it ends when no one is reached
        }
        if (anyone) {
            push(c);
        } else {
            end(c);
        }
    }

    private void end(Conf c) {
        c.valid = false;
        push(c);
        confs.remove(c.id);
        for (Part p : c.parts.values()) {
            boolean inCall = p.present();
            p.status = "LEAVE";
            if (inCall) {
                sip.execute(() -> SipNetwork.hangUp(p.account.deviceId, String.valueOf(c.accessCode)));
            }
        }
    }

    /** The registrar: a device registers with the SIP password and at the domain its profile gave it. */
    @Override
    public synchronized boolean registers(String user, String password, String domain) {
        Account a = sipAccounts.get(user);
        return a != null && a.password.equals(password) && domain != null && domain.split(":")[0].equals(SIP_DOMAIN);
    }

    /** The engine of {@code user} ended its call with {@code peer}. */
    @Override
    public synchronized void hungUp(String user, String peer) {
        for (Conf c : new ArrayList<>(confs.values())) {
            for (Part p : c.parts.values()) {
                if (p.account.deviceId.equals(user) && String.valueOf(c.accessCode).equals(peer)) {
                    leave(c, p, false);
                    return;
                }
            }
        }
    }

    private MockResponse whiteboard(Account me, String cid, boolean active) {
        Conf c = confs.get(cid);
        Part p = c == null ? null : c.parts.get(me);
        if (p == null || !p.present()) {
            return text(404, "not in this conference");
        }
        if (active && c.board != null && !c.board.equals(me.deviceId)) {
            return text(409, "a whiteboard is already open");
        }
        if (!active && c.board != null && !c.board.equals(me.deviceId) && me != c.creator) {
            return text(403, "only its opener or the creator closes the whiteboard");
        }
        c.board = active ? me.deviceId : null;
        boardMessage(c, p);
        push(c);
        return json(200, map("active", active, "url", active ? BOARD + "master/" + c.id : ""));
    }

    /** Tells the other present members that the board opened (with its assist URL) or closed. */
    private void boardMessage(Conf c, Part opener) {
        for (Part q : c.parts.values()) {
            if (q != opener && q.present()) {
                send(q.account, "WhiteBoard" + write(map("active", c.board != null,
                        "url", c.board != null ? BOARD + "assist/" + c.id : "")));
            }
        }
    }

    private MockResponse boardPage(List<String> seg) {
        if (seg.size() == 4 && seg.get(1).equals("board") && seg.get(3).equals(":init")) {
            return new MockResponse().setHeader("Content-Type", "text/html").setBody("<html><body></body></html>");
        }
        Conf c = seg.size() == 4 && seg.get(1).equals("tenant") ? confs.get(seg.get(3)) : null;
        if (c == null || c.board == null) {
            return text(404, "no open whiteboard");
        }
        return new MockResponse().setHeader("Content-Type", "text/html")
                .setBody("<html><body><h1>" + c.subject + "</h1><canvas id=\"" + seg.get(2) + "\"></canvas></body></html>");
    }

    private MockResponse api(String path, RecordedRequest r, String host) throws IOException {
        if (path.equals("/cs/v1/app/general/client/version")) {
            JsonNode b = body(r);
            if (!b.has("VersionNum")) {
                return json(200, map("Status", 1, "Message", "VersionNum missing"));
            }
            if (apk == null || versionCode <= b.get("VersionNum").asInt()) {
                return json(200, map("Status", 0, "IsUpdate", 0));
            }
            return json(200, map("Status", 0, "IsUpdate", forced ? 2 : 1, "Version", versionName,
                    "DownloadUrl", "https://" + host + "/cs/v1/app/general/client/apk/" + versionCode + ".apk"));
        }
        if (path.startsWith("/cs/v1/app/general/client/apk/")) {
            if (apk == null || !path.endsWith("/" + versionCode + ".apk")) {
                return text(404, "no such build");
            }
            return new MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                    .setBody(new Buffer().write(apk));
        }
        if (path.equals("/cs/v1/app/mcu/ms/detect/list")) {
            List<Object> list = new ArrayList<>();
            for (String address : mediaServers != null ? mediaServers.keySet() : Collections.singleton("https://" + host)) {
                list.add(map("ServerHttpAddr", address));
            }
            return json(200, map("Status", 0, "DetectList", list));
        }
        if (path.equals("/cs/v1/app/mcu/ms/detect/locale")) {
            if (mediaServers != null && !Boolean.TRUE.equals(mediaServers.get("https://" + host))) {
                return text(404, "no media server at this address");
            }
            return json(200, map("Status", 0, "Identity", mcuIdentity));
        }
        return text(404, "no such api");
    }

    private MockResponse wechat(String path, HttpUrl url) {
        if (path.equals("/sns/oauth2/access_token")) {
            // Only the code is checked here: WeChat's access_token endpoint also requires the
            // app's appid, secret and grant_type=authorization_code, and refuses a request without
            // them. As with WeChat, a code works once, because it is removed on use.
            WxUser u = wxCodes.remove(String.valueOf(url.queryParameter("code")));
            if (u == null) {
                return json(200, map("errcode", 40029, "errmsg", "invalid code"));
            }
            String access = hex(24);
            // The access token is kept with no end, although the reply says expires_in 7200;
            // WeChat's own token stops working after that many seconds.
            wxAccess.put(access, u);
            // Nothing here accepts this random refresh_token, since a call to
            // /sns/oauth2/refresh_token gets the 404 below, while WeChat exchanges it for a new
            // access token.
            return json(200, map("access_token", access, "expires_in", 7200, "refresh_token", hex(24),
                    "openid", u.openid, "scope", "snsapi_userinfo", "unionid", u.unionid));
        }
        if (path.equals("/sns/userinfo")) {
            WxUser u = wxAccess.get(String.valueOf(url.queryParameter("access_token")));
            if (u == null || !u.openid.equals(url.queryParameter("openid"))) {
                return json(200, map("errcode", 40001, "errmsg", "invalid credential"));
            }
            return json(200, map("openid", u.openid, "nickname", u.nickname, "sex", 0, "province", "", "city", "",
                    "country", "", "headimgurl", "", "privilege", new ArrayList<>(), "unionid", u.unionid));
        }
        return json(404, map("errcode", 404, "errmsg", "no such api"));
    }

    /** The signed-in WeChat user (access_token and openid from the code exchange) gets a device token. */
    private MockResponse appToken(JsonNode b) {
        WxUser u = wxAccess.get(b.path("access_token").asText());
        if (u == null || !u.openid.equals(b.path("openid").asText())) {
            return text(401, "not signed in");
        }
        if (u.account == null) {
            u.account = new Account(String.valueOf(80000001 + devices++), UUID.randomUUID().toString(), u.nickname, hex(8));
        }
        return json(200, issue(u.account));
    }

    private Map<String, Object> issue(Account a) {
        String token = hex(16);
        long expire = System.currentTimeMillis() + TOKEN_LIFE;
        tokens.put(token, new Session(a, expire));
        sipAccounts.put(a.deviceId, a);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        return map("token", token, "expire", df.format(new Date(expire)), "owner", a.deviceId);
    }

    private MockResponse qrcode(Account me, String which, String host) throws Exception {
        String data = "https://" + host + "/devices/" + me.deviceId;
        if (which.equals("setname") || which.equals("assist")) {
            data += "/" + which;
        } else if (!which.equals(me.deviceId)) {
            return text(403, "not this device's code");
        }
        BitMatrix m = new QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
        for (int x = 0; x < m.getWidth(); x++) {
            for (int y = 0; y < m.getHeight(); y++) {
                img.setRGB(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(png.toByteArray()));
    }

    private final class Client extends WebSocketListener {
        final Account account;
        final int version;
        final String host;
        WebSocket socket;

        Client(Account account, String version, String host) {
            this.account = account;
            this.host = host;
            int v;
            try {
                v = Integer.parseInt(String.valueOf(version).trim());
            } catch (NumberFormatException e) {
                v = 0;
            }
            this.version = v;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            synchronized (ConferenceServerStandIn.this) {
                socket = webSocket;
                sockets.computeIfAbsent(account, a -> new ArrayList<>()).add(this);
                socket.send("profile" + write(map("sipServer", SIP_DOMAIN, "phone", account.deviceId,
                        "password", account.password, "name", account.nickName)));
                Conf c = confOf(account);
                if (c != null) {
                    socket.send("Conference" + write(data(c)));
                    socket.send("Screen" + write(screen(c, c.parts.get(account))));
                }
                sendVersion(this);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            if (!text.startsWith("DeviceJoinConference")) {
                return;
            }
            synchronized (ConferenceServerStandIn.this) {
                try {
                    Conf c = confs.get(mapper.readTree(text.substring(20)).path("conferenceId").asText());
                    Part p = c == null ? null : c.parts.get(account);
                    if (p != null && !"ONLINE".equals(p.status)) {
                        p.status = "ONLINE";
                        push(c);
                    }
                } catch (IOException ignored) {
                }
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            gone();
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            gone();
        }

        private void gone() {
            synchronized (ConferenceServerStandIn.this) {
                List<Client> list = sockets.get(account);
                if (list != null) {
                    list.remove(this);
                }
            }
        }
    }

    private void sendVersion(Client c) {
        if (apk != null && c.socket != null && c.version < versionCode) {
            c.socket.send("version" + write(map("version", versionName,
                    "installUrl", "https://" + c.host + "/cs/v1/app/general/client/apk/" + versionCode + ".apk")));
        }
    }

    /** Sends the clients of each member who has not left the conference and that member's screen. */
    private void push(Conf c) {
        String conference = "Conference" + write(data(c));
        for (Part p : c.parts.values()) {
            if (!"LEAVE".equals(p.status)) {
                send(p.account, conference);
                send(p.account, "Screen" + write(screen(c, p)));
            }
        }
    }

    private void send(Account a, String message) {
        for (Client client : sockets.getOrDefault(a, new ArrayList<>())) {
            client.socket.send(message);
        }
    }

    private Map<String, Object> data(Conf c) {
        List<Object> parts = new ArrayList<>();
        for (Part p : c.parts.values()) {
            parts.add(map("user", map("id", p.account.userId, "nickName", p.account.nickName),
                    "device", map("id", p.account.deviceId), "mute", p.mute, "beSeen", p.beSeen,
                    "isInternalMs", p.internalMs, "status", p.status));
        }
        List<String> exclude = new ArrayList<>();
        if (c.muteAll) {
            exclude.add(c.creator.userId);
        }
        return map("conference", map("id", c.id, "accessCode", c.accessCode, "subject", c.subject,
                        "creatorId", c.creator.userId, "valid", c.valid),
                "participants", parts,
                "profile", map("mute", map("active", c.muteAll, "exclude", exclude),
                        "broadcast", map("active", false, "exclude", new ArrayList<>()),
                        "whiteBoard", map("active", c.board != null, "controllerId", c.board)));
    }

    /** The member's chosen media that are still online, then the other online members (sharers first); a member who
     * chose media without itself is left out (its own picture is then the small local one). */
    private Map<String, Object> screen(Conf c, Part me) {
        Map<String, Part> online = new LinkedHashMap<>();
        for (Part p : c.parts.values()) {
            if (p.sharing && "ONLINE".equals(p.status)) {
                online.put(p.account.userId, p);
            }
        }
        for (Part p : c.parts.values()) {
            if ("ONLINE".equals(p.status)) {
                online.putIfAbsent(p.account.userId, p);
            }
        }
        List<String> media = new ArrayList<>();
        if (me != null && me.media != null) {
            for (String id : me.media) {
                if (online.containsKey(id) && !media.contains(id)) {
                    media.add(id);
                }
            }
        }
        for (String id : online.keySet()) {
            if (!media.contains(id)) {
                media.add(id);
            }
        }
        if (me != null && me.media != null && !me.media.contains(me.account.userId)) {
            media.remove(me.account.userId);
        }
        List<Integer> ssrc = new ArrayList<>();
        for (String id : media) {
            ssrc.add(online.get(id).ssrc);
        }
        return map("mode", me != null && me.mode != null ? me.mode : "FULLSCREEN", "media", media, "ssrc", ssrc);
    }

    /** The valid conference the device is in, or null. */
    private Conf confOf(Account a) {
        for (Conf c : confs.values()) {
            Part p = c.parts.get(a);
            if (p != null && p.present()) {
                return c;
            }
        }
        return null;
    }

    private Conf byCode(int code) {
        for (Conf c : confs.values()) {
            if (c.accessCode == code) {
                return c;
            }
        }
        return null;
    }

    private Part find(Conf c, String id) {
        for (Part p : c.parts.values()) {
            if (p.account.userId.equals(id) || p.account.deviceId.equals(id)) {
                return p;
            }
        }
        return null;
    }

    private Session session(RecordedRequest r) {
        Session s = tokens.get(String.valueOf(r.getHeader("DeviceToken")));
        return s != null && s.expire > System.currentTimeMillis() ? s : null;
    }

    private JsonNode body(RecordedRequest r) throws IOException {
        String s = r.getBody().readUtf8();
        return s.isEmpty() ? mapper.createObjectNode() : mapper.readTree(s);
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private String write(Object o) {
        try {
            return mapper.writeValueAsString(o);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private MockResponse json(int code, Object body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(write(body));
    }

    private static MockResponse text(int code, String message) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "text/plain").setBody(message);
    }
}
