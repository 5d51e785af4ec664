/*
 * Stand-in for the login server that answers /i-tvbin/open/get_sesskey, a sign-in service that
 * can't be had. It reads the client ticket in the format of the native stand-in
 * (stubs/tv-ticket-tool) and answers with a fresh session key in a server ticket.
 * Run: java stubs/login-server/loginserver/LoginServer.java PORT VUID:VTOKENKEY:ACCESSTOKEN ...
 * and point the program at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 */
package loginserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LoginServer {
    private final Map<String, String[]> accounts = new HashMap<>();
    /** vuid -> the session key issued last */
    public final Map<String, String> issued = new ConcurrentHashMap<>();
    private final HttpServer server;

    public LoginServer(int port, String... accounts) throws IOException {
        for (String account : accounts) {
            String[] parts = account.split(":", 3);
            this.accounts.put(parts[0], new String[] {parts[1], parts[2]});
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/i-tvbin/open/get_sesskey", this::getSessKey);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        LoginServer server = new LoginServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("login server stand-in on 127.0.0.1:" + server.port());
    }

    private void getSessKey(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String vuid = query.getOrDefault("vuid", "");
        String[] account = accounts.get(vuid);
        String answer;
        if (account == null) {
            answer = refuse(1001, "unknown vuid");
        } else if (!account[1].equals(query.get("access_token"))) {
            answer = refuse(1002, "access token refused");
        } else {
            String[] ticket = xor(unhex(query.getOrDefault("ticket_client", "")), account[0]).split("\\|", 3);
            if (ticket.length < 3 || !ticket[0].equals(vuid)) {
                answer = refuse(1003, "client ticket refused");
            } else {
                byte[] key = new byte[16];
                new SecureRandom().nextBytes(key);
                String skey = HexFormat.of().formatHex(key);
                issued.put(vuid, skey);
                System.out.println("issued vuid " + vuid + " TV SKey " + skey);
                String serverTicket = HexFormat.of().formatHex(
                        xor(vuid + "|" + skey, ticket[1]).getBytes(StandardCharsets.ISO_8859_1));
                answer = "{\"result\":{\"ret\":0},\"data\":{\"ticket_server\":\"" + serverTicket + "\",\"expire_in\":7200}}";
            }
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String refuse(int code, String msg) {
        return "{\"result\":{\"ret\":1,\"code\":" + code + ",\"msg\":\"" + msg + "\"},\"data\":{\"sys_time\":"
                + System.currentTimeMillis() / 1000 + "}}";
    }

    private static String unhex(String hex) {
        try {
            return new String(HexFormat.of().parseHex(hex), StandardCharsets.ISO_8859_1);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /** text XOR key, the key repeated, as the native stand-in does */
    private static String xor(String text, String key) {
        char[] out = text.toCharArray();
        for (int i = 0; i < out.length; i++) {
            out[i] ^= key.charAt(i % key.length());
        }
        return new String(out);
    }
}
