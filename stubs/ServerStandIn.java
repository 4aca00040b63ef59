// A stand-in for the app's web server, for running the app on this machine.
// Run from the project root: java stubs/ServerStandIn.java [port] [essays file]
// Serves essays from stubs/essays.txt; keeps accounts and uploaded images in memory.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServerStandIn {
    static class Essay { int id; String type, label, grade, unit, title, text; }
    static class Account { String username, netname = "", usertag = "", grade = "", realname = ""; int givescore; Set<String> days = new HashSet<>(); }

    static final List<Essay> essays = new ArrayList<>();
    static final Map<String, Account> accounts = new HashMap<>();
    static final Map<String, byte[]> images = new HashMap<>();
    static final Pattern PAGE = Pattern.compile("/(\\w+)/\\1-(\\d+)\\.html");
    static final Pattern ESSAY = Pattern.compile("/essay/(\\d+)\\.txt");
    static final Pattern IMG = Pattern.compile("/userimg/(.+)\\.jpg");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String file = args.length > 1 ? args[1] : "stubs/essays.txt";
        for (String line : Files.readAllLines(Path.of(file), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", 6);
            Essay e = new Essay();
            e.id = essays.size() + 1;
            e.type = f[0]; e.label = f[1]; e.grade = f[2]; e.unit = f[3]; e.title = f[4]; e.text = f[5];
            essays.add(e);
        }
        // No executor is set, so all requests run on one thread and the maps need no locking.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ServerStandIn::handle);
        server.start();
        System.out.println("ServerStandIn listening on http://localhost:" + port + "/");
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
        Map<String, String> form = path.equals("/upload_userimg.asp") ? Map.of() : parse(new String(body, StandardCharsets.UTF_8));
        Matcher m;
        switch (path) {
            case "/save_reguser.asp": send(ex, 200, saveRegUser(form)); return;
            case "/save_findrealuser.asp": send(ex, 200, findRealUser(q.getOrDefault("realname", ""))); return;
            case "/save_realname.asp": send(ex, 200, saveRealname(form)); return;
            case "/upload_userimg.asp": send(ex, 200, upload(ex.getRequestHeaders().getFirst("Content-Type"), body)); return;
            case "/sms.asp": {
                String mobile = q.getOrDefault("mobile", ""), code = q.getOrDefault("content", "");
                if (!isMobile(mobile) || !code.matches("\\d{4,8}")) { send(ex, 200, "<Code>InvalidMobile</Code>"); return; }
                System.out.println("SMS to " + mobile + ": " + code);
                send(ex, 200, "<Code>OK</Code>");
                return;
            }
            case "/get_writelist_new.asp": {
                StringBuilder sb = new StringBuilder();
                int n = 0;
                for (int i = essays.size() - 1; i >= 0 && n < 3; i--)
                    if (essays.get(i).label.equals(q.get("key1"))) { sb.append(record(essays.get(i))); n++; }
                send(ex, 200, sb.toString());
                return;
            }
            case "/get_writelist.asp": {
                String key = q.getOrDefault("key", "");
                StringBuilder sb = new StringBuilder();
                for (Essay e : essays)
                    if (e.grade.equals(q.get("grade")) && e.unit.equals(q.get("unit")) && e.label.equals(q.get("type"))
                            && (e.title.contains(key) || e.text.contains(key))) sb.append(record(e));
                send(ex, 200, sb.toString());
                return;
            }
        }
        if ((m = PAGE.matcher(path)).matches()) {
            List<Essay> list = new ArrayList<>();
            for (Essay e : essays) if (e.type.equals(m.group(1))) list.add(e);
            int n = toInt(m.group(2), 0), pages = (list.size() + 2) / 3;
            if (pages == 0 || n < 1) { send(ex, 404, "not found"); return; }
            int start = (n - 1) % pages * 3;
            StringBuilder sb = new StringBuilder();
            for (Essay e : list.subList(start, Math.min(start + 3, list.size()))) sb.append(record(e));
            send(ex, 200, sb.toString());
        } else if ((m = ESSAY.matcher(path)).matches() && toInt(m.group(1), 0) >= 1 && toInt(m.group(1), 0) <= essays.size()) {
            send(ex, 200, essays.get(toInt(m.group(1), 0) - 1).text);
        } else if ((m = IMG.matcher(path)).matches() && images.containsKey(clean(m.group(1)))) {
            ex.getResponseHeaders().set("Content-Type", "image/jpeg");
            byte[] img = images.get(clean(m.group(1)));
            ex.sendResponseHeaders(200, img.length);
            ex.getResponseBody().write(img);
            ex.close();
        } else {
            send(ex, 404, "not found");
        }
    }

    static String saveRegUser(Map<String, String> f) {
        String user = f.getOrDefault("username", "");
        if (user.isEmpty()) return "error:no username";
        Account a = accounts.get(user);
        if (a == null) {
            a = new Account();
            a.username = user;
            a.givescore = toInt(f.get("score"), 0);
            accounts.put(user, a);
        }
        if (!f.getOrDefault("netname", "").isEmpty()) a.netname = f.get("netname");
        if (!f.getOrDefault("usertag", "").isEmpty()) a.usertag = f.get("usertag");
        if (!f.getOrDefault("grade", "").isEmpty()) a.grade = f.get("grade");
        if (!f.getOrDefault("realname", "").isEmpty()) a.realname = f.get("realname");
        if (!f.getOrDefault("realday", "").isEmpty()) a.days.add(f.get("realday"));
        return "success";
    }

    static String findRealUser(String phone) {
        for (Account a : accounts.values())
            if (!phone.isEmpty() && a.realname.equals(phone))
                return "successfull;username=" + a.username + ";netname=" + a.netname + ";grade=" + a.grade
                        + ";givescore=" + a.givescore + ";newdays=" + a.days.size()
                        + ";valid=" + (isMobile(a.realname) ? 1 : 0) + ";cantalk=1;";
        return "没有找到绑定该手机号的用户";
    }

    static String saveRealname(Map<String, String> f) {
        String user = f.getOrDefault("username", ""), phone = f.getOrDefault("realname", "");
        if (user.isEmpty() || !isMobile(phone)) return "error:bad request";
        Account a = accounts.computeIfAbsent(user, k -> new Account());
        a.username = user;
        a.realname = phone;
        if (!f.getOrDefault("realday", "").isEmpty()) a.days.add(f.get("realday"));
        return "success";
    }

    // Multipart body kept as ISO-8859-1 text so every byte maps to one char and back.
    static String upload(String contentType, byte[] body) {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) return "error";
        String boundary = "--" + contentType.substring(b + 9).split(";")[0].replace("\"", "").trim();
        String user = "";
        byte[] file = null;
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0 || !part.endsWith("\r\n")) continue;
            String head = part.substring(0, h), content = part.substring(h + 4, part.length() - 2);
            if (head.contains("filename=")) file = content.getBytes(StandardCharsets.ISO_8859_1);
            else if (head.contains("name=\"username\""))
                user = clean(new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        if (user.isEmpty() || file == null || file.length == 0) return "error";
        images.put(user, file);
        return "success";
    }

    static String record(Essay e) {
        return "name=" + clean(e.title) + ";maintype=" + clean(e.grade) + ";subtype=essay/" + e.id
                + ".txt;wordnum=" + e.text.codePointCount(0, e.text.length()) + ";<br>";
    }

    static Map<String, String> parse(String s) {
        Map<String, String> map = new HashMap<>();
        if (s == null || s.isEmpty()) return map;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                    clean(URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8)));
        }
        return map;
    }

    static String clean(String s) { return s.replaceAll("[;=<>]", ""); }

    static boolean isMobile(String s) { return s.matches("1\\d{10}"); }

    static int toInt(String s, int dflt) {
        try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return dflt; }
    }

    static void send(HttpExchange ex, int code, String text) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }
}
