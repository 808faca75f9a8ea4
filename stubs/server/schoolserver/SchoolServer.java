/*
 * Stands in for the school's server, which cannot be had here: a small working replacement that
 * serves every URL the app calls (the MadyarAPI calls, the chat and exam uploads, the web pages
 * the web screens open, images and uploaded files) on 127.0.0.1 only. It loads its made-up data
 * from /schoolserver/seed.json at start, keeps it in memory, answers from that data and the
 * request, and changes it as the app writes (tokens, passwords, messages, answers, requests).
 * Billing is not rebuilt: payment and activation pages answer unpaid / not activated.
 */
package schoolserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class SchoolServer implements HttpHandler {
    /** Seed accounts (seed.json holds only the md5 of the passwords). */
    public static final String PARENT_PHONE = "09121111111";
    public static final String PARENT_PASSWORD = "parent1234";
    public static final int PARENT_ID = 201;
    public static final String STUDENT_PHONE = "09122222222";
    public static final String STUDENT_PASSWORD = "student1234";
    public static final int STUDENT_ID = 102;

    static final ZoneOffset TEHRAN = ZoneOffset.ofHoursMinutes(3, 30);
    static final long TEHRAN_OFFSET_MS = 12_600_000L;

    // Calls that need no token: the app's IgnoreToken calls, the request form (sent without a
    // token when none is stored), the public guide and info pages (help, page/*) and the pages
    // opened in an external browser.
    private static final Set<String> OPEN_PATHS = Set.of("loginapi/checkcell_pass", "help",
            "home/forgetapi", "appdataapi/getappdata", "appdataapi/insertapprequest", "invoiceapi/payinvoice",
            "home/activateuser", "android/exampleschool", "buffetresponsewebview/increasecredit");

    static final String[] NEWS = {"ID", "Title", "Content", "SendingDate", "Image"};
    static final String[] PHOTO = {"ID", "PhotoUrl", "Title", "VideoUrl", "Kind", "IsBanner"};
    static final String[] GRADE = {"ID", "Date", "Score", "Maximum", "Exam", "Kind", "Title"};
    static final String[] ABSENCE = {"ID", "Date", "LateOrAbsence", "Description", "TeacherName", "Response"};
    static final String[] EXAM = {"ID", "StartDate", "Deadline", "Title", "IsFinished", "GroupID", "Time",
            "ImageAddress", "ImageorText", "OriginalTime", "BackAvoid", "Random"};
    static final String[] QUESTION = {"ID", "Title", "Option1", "Option2", "Option3", "Option4",
            "Attachment0", "Attachment1", "Attachment2", "Attachment3", "Attachment4"};
    static final String[] FLAGS = {"Competition", "Absences", "DisciplineRecords", "Calendars", "Survey",
            "Testimonials", "OnlineClass", "Report", "QuestionBank", "Message", "Grade", "Financial", "Gallery",
            "Schedule", "News", "Buffet", "Curriculum", "OnlineExam"};

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Map<String, List<JsonObject>> db = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    /** The school's settings (e.g. PlanID); tests change them through it. */
    public final JsonObject school;
    private final WebPages pages = new WebPages(this);

    private SchoolServer(int port) throws IOException {
        JsonObject seed;
        try (InputStream in = SchoolServer.class.getResourceAsStream("/schoolserver/seed.json")) {
            if (in == null) throw new IOException("seed.json is not on the class path");
            seed = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        school = seed.getAsJsonObject("school");
        for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
            if (!e.getValue().isJsonArray()) continue;
            List<JsonObject> rows = new ArrayList<>();
            for (JsonElement row : e.getValue().getAsJsonArray()) rows.add(row.getAsJsonObject());
            db.put(e.getKey(), rows);
        }
        if (seed.has("files")) {
            for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("files").entrySet())
                files.put(e.getKey(), e.getValue().getAsString().getBytes(StandardCharsets.UTF_8));
        }
        // Exam dates are Jalali wall-clock strings; the seed gives them in minutes from now.
        long now = System.currentTimeMillis();
        for (JsonObject exam : rows("exams")) {
            exam.addProperty("StartDate", "");
            exam.addProperty("Deadline", "");
            if (exam.has("StartMinutes")) {
                long at = now + exam.get("StartMinutes").getAsLong() * 60_000L;
                exam.addProperty("_start", at);
                exam.addProperty("StartDate", jalali(at, "-"));
            }
            if (exam.has("EndMinutes")) {
                long at = now + exam.get("EndMinutes").getAsLong() * 60_000L;
                exam.addProperty("_end", at);
                exam.addProperty("Deadline", jalali(at, "-"));
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this);
        http.setExecutor(pool);
        http.start();
    }

    public static SchoolServer start(int port) {
        try {
            return new SchoolServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        SchoolServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(server.baseUrl());
    }

    /** A copy of one data table as it stands now (e.g. "messages", "answers", "contacts"). */
    public synchronized List<JsonObject> table(String name) {
        List<JsonObject> copy = new ArrayList<>();
        for (JsonObject row : rows(name)) copy.add(row.deepCopy());
        return copy;
    }

    /** A stored upload, by its path under the base URL (e.g. "uploads/chat/1-a.jpg"), or null. */
    public synchronized byte[] file(String path) {
        return files.get(path);
    }

    /** A fresh token for a seed account, as a login would give. */
    public synchronized String issueToken(int accountId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, accountId);
        return token;
    }

    // ---------------------------------------------------------------------------------------
    // HTTP plumbing

    static final class Req {
        String method, path, lpath;
        final Map<String, String> params = new HashMap<>();
        final Map<String, byte[]> parts = new HashMap<>();
        final Map<String, String> partNames = new HashMap<>();

        String p(String key) {
            return params.get(key.toLowerCase(Locale.ROOT));
        }

        String s(String key) {
            String v = p(key);
            return v == null ? "" : v;
        }

        int i(String key) {
            try {
                return Integer.parseInt(p(key).trim());
            } catch (RuntimeException e) {
                return -1;
            }
        }
    }

    static final class Res {
        final int code;
        final String type;
        final byte[] body;

        Res(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        static Res json(JsonElement e) {
            return new Res(200, "application/json; charset=utf-8", new Gson().toJson(e).getBytes(StandardCharsets.UTF_8));
        }

        static Res html(int code, String html) {
            return new Res(code, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Res res;
        try {
            Req r = parse(ex);
            synchronized (this) {
                res = route(r);
            }
        } catch (RuntimeException e) {
            res = Res.html(500, WebPages.html("500", WebPages.esc(String.valueOf(e))));
        }
        ex.getResponseHeaders().set("Content-Type", res.type);
        ex.sendResponseHeaders(res.code, res.body.length == 0 ? -1 : res.body.length);
        if (res.body.length > 0) ex.getResponseBody().write(res.body);
        ex.close();
    }

    private static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        String p = ex.getRequestURI().getRawPath();
        if (ex.getRequestURI().getRawAuthority() != null) p = "/" + ex.getRequestURI().getRawAuthority() + p; // "//uploads/x" parses as authority "uploads"
        r.path = URLDecoder.decode(p.replaceFirst("^/+", ""), StandardCharsets.UTF_8);
        r.lpath = r.path.toLowerCase(Locale.ROOT).replaceAll("/+$", "");
        parseForm(ex.getRequestURI().getRawQuery(), r);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && body.length > 0) {
            if (type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), r);
            } else if (type.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
                Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
                if (m.find()) parseMultipart(body, m.group(1), r);
            }
        }
        return r;
    }

    private static void parseForm(String raw, Req r) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            r.params.put(URLDecoder.decode(k, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT),
                    URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            int headEnd = indexOf(body, blank, start);
            int next = headEnd < 0 ? -1 : indexOf(body, delim, headEnd + 4);
            if (next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            String name = headerAttr(head, "name"), fileName = headerAttr(head, "filename");
            if (name != null && fileName != null) {
                r.parts.put(name, content);
                r.partNames.put(name, fileName);
            } else if (name != null) {
                r.params.put(name.toLowerCase(Locale.ROOT), new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String headerAttr(String head, String key) {
        Matcher m = Pattern.compile("(?i)[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------------------------------
    // Routing

    private Res route(Req r) {
        String lp = r.lpath;
        if (lp.startsWith("images/") || lp.startsWith("uploads/")) return staticFile(r.path);
        if (lp.equals("download")) return staticFile(r.s("file"));
        String token = r.p("Token");
        Integer account = token == null ? null : tokens.get(token);
        if (account == null && !OPEN_PATHS.contains(lp) && !lp.startsWith("page/")) {
            return Res.html(405, WebPages.html("405 - HTTP Method Not Allowed",
                    "<p>405 - HTTP: توکن نامعتبر است. دوباره وارد شوید.</p>"));
        }
        JsonElement answer = api(lp, r, account == null ? -1 : account, token);
        if (answer != null) return Res.json(answer);
        String html = pages.render(r, account == null ? -1 : account, token);
        if (html != null) return Res.html(200, html);
        return Res.html(404, WebPages.html("404", "<p>صفحه پیدا نشد: " + WebPages.esc(r.path) + "</p>"));
    }

    /** The JSON API; null when the path is not an API path. */
    private JsonElement api(String lp, Req r, int account, String token) {
        switch (lp) {
            case "loginapi/checkcell_pass": {
                JsonObject acc = accountByPhone(r.s("UserID"));
                JsonObject out = new JsonObject();
                boolean ok = acc != null && str(acc, "Password").equalsIgnoreCase(r.s("Password"));
                out.addProperty("ID", ok ? num(acc, "ID") : -1);
                out.addProperty("Token", ok ? issueToken(num(acc, "ID")) : "");
                out.addProperty("Parent", ok && bool(acc, "Parent"));
                return out;
            }
            case "home/forgetapi": {
                JsonObject acc = accountByPhone(r.s("usename"));
                JsonObject out = new JsonObject();
                out.addProperty("ok", acc != null);
                // Only answers with this text, which says the password went out by SMS to the
                // account's phone; nothing is sent and the stored password stays as it is.
                out.addProperty("msg", acc != null
                        ? "رمز عبور با پیامک به شماره " + str(acc, "Phone") + " فرستاده شد."
                        : "کاربری با این نام کاربری پیدا نشد.");
                return out;
            }
            case "loginapi/exit":
                tokens.remove(token);
                return new JsonPrimitive("200");
            case "loginapi/insertcode": {
                JsonObject acc = account(r.i("CurrentUserID"));
                if (acc == null) acc = account(account);
                if (r.p("ActivationCode") != null) acc.addProperty("ActivationCode", r.s("ActivationCode"));
                acc.addProperty("TokenID", r.s("TokenID"));
                return new JsonPrimitive("1");
            }
            case "loginapi/change_password": {
                JsonObject acc = account(account);
                if (acc == null || !str(acc, "Password").equalsIgnoreCase(r.s("OldPassword")))
                    return new JsonPrimitive("-1");
                return setPassword(acc, r.s("NewPassword"));
            }
            case "loginapi/changestudent_password": {
                JsonObject acc = account(student(r.i("CurrentUserID")));
                return acc == null ? new JsonPrimitive("-1") : setPassword(acc, r.s("NewPassword"));
            }
            case "appdataapi/getappdata": {
                JsonObject out = new JsonObject();
                for (String k : new String[]{"Rules", "AboutApp", "AppVersionStudent", "AppBack"})
                    out.addProperty(k, str(school, k));
                return out;
            }
            case "appdataapi/insertapprequest": {
                JsonObject row = new JsonObject();
                for (String k : new String[]{"Name", "SchoolName", "City", "SchoolAddress", "Phone", "Mobile", "Role"})
                    row.addProperty(k, r.s(k));
                rows("requests").add(row);
                return new JsonPrimitive("200");
            }
            case "schoolapi/getschooldata":
                return schoolUser(r.i("UserID"));
            case "userapi/getuserdata":
                return profile(r.i("CurrentUserID"), account);
            case "messageapi/messagecounter":
                return counters(r.i("UserID"));
            case "schoolapi/currenttime":
                return new JsonPrimitive(System.currentTimeMillis() + TEHRAN_OFFSET_MS);
            case "personnelapi/getpersonnel": {
                JsonArray out = new JsonArray();
                for (JsonObject p : rows("personnel")) out.add(pick(p, "ID", "FullName"));
                return out;
            }
            case "newsapi/getnews": {
                String search = r.s("SearchString").trim();
                JsonArray out = new JsonArray();
                for (JsonObject n : rows("news")) {
                    if (search.isEmpty() || str(n, "Title").contains(search) || str(n, "Content").contains(search))
                        out.add(pick(n, NEWS));
                }
                return orEmpty(out);
            }
            case "newsapi/getappslider": {
                JsonArray out = new JsonArray();
                for (JsonObject s : rows("slides")) out.add(pick(s, PHOTO));
                return out;
            }
            case "scoreapi/getscores":
                return orEmpty(pickAll(forStudent("scores", student(r.i("UserID"))), GRADE));
            case "absenceapi/getstudentabsence":
                return orEmpty(pickAll(forStudent("absences", student(r.i("UserID"))), ABSENCE));
            case "absenceapi/updateresponse": {
                for (JsonObject a : forStudent("absences", student(r.i("UserID"))))
                    if (num(a, "ID") == r.i("AbsenceID")) a.addProperty("Response", r.s("Response"));
                return new JsonPrimitive("200");
            }
            case "contactapi/sendmessage": {
                JsonObject row = new JsonObject();
                row.addProperty("UserID", r.i("UserID"));
                row.addProperty("Content", r.s("Content"));
                row.addProperty("Date", jalali(System.currentTimeMillis(), " "));
                rows("contacts").add(row);
                return new JsonPrimitive("200");
            }
            case "messageapi/postmessage":
                return pick(addMessage(r.i("id"), r.i("contactid"), r.s("message")),
                        "ID", "Message", "FromCurrentUserID", "SendingDate", "Delivered");
            case "messageapi/postfilemessage": {
                byte[] data = r.parts.get("file");
                if (data == null) return null;
                String name = nextId("messages") + "-" + r.partNames.get("file").replaceAll("[^A-Za-z0-9._-]", "_");
                files.put("uploads/chat/" + name, data);
                JsonObject m = addMessage(r.i("id"), r.i("contactid"), "~/uploads/chat/" + name);
                return pick(m, "Message", "SendingDate");
            }
            case "messageapi/getconversation":
                return conversations(r.i("id"));
            case "messageapi/getmessages": {
                int me = r.i("id"), other = r.i("contactid");
                JsonArray out = new JsonArray();
                for (JsonObject m : rows("messages")) {
                    if (num(m, "FromCurrentUserID") == other && num(m, "To") == me) m.addProperty("Delivered", true);
                    if (between(m, me, other)) out.add(pick(m, "ID", "Message", "FromCurrentUserID", "SendingDate", "Delivered"));
                }
                return out;
            }
            case "messageapi/getdeliveredcounter": {
                int n = 0;
                for (JsonObject m : rows("messages"))
                    if (num(m, "FromCurrentUserID") == r.i("id") && num(m, "To") == r.i("contactid") && bool(m, "Delivered")) n++;
                return new JsonPrimitive(n);
            }
            case "onlineexamapi/getexams": {
                int sid = student(r.i("UserID"));
                JsonArray out = new JsonArray();
                for (JsonObject e : rows("exams")) out.add(examFor(e, sid));
                return orEmpty(out);
            }
            case "onlineexamapi/getquestions": {
                int sid = student(r.i("UserID")), exam = r.i("ExamID");
                if (startedAt(sid, exam) == null) {
                    JsonObject row = new JsonObject();
                    row.addProperty("UserID", sid);
                    row.addProperty("ExamID", exam);
                    row.addProperty("StartTime", jalali(System.currentTimeMillis(), "-"));
                    rows("started").add(row);
                }
                return orEmpty(pickAll(questions(exam), QUESTION));
            }
            case "onlineexamapi/insertanswersjson": {
                int sid = student(r.i("UserID")), exam = r.i("ExamID");
                JsonArray images = new JsonArray();
                for (int n = 0; r.parts.containsKey("Image" + n); n++) {
                    String path = "uploads/answers/" + exam + "-" + sid + "-" + n + "-"
                            + r.partNames.get("Image" + n).replaceAll("[^A-Za-z0-9._-]", "_");
                    files.put(path, r.parts.get("Image" + n));
                    images.add(path);
                }
                saveAnswers(sid, exam, r.s("Json"), images);
                return new JsonPrimitive("200");
            }
            case "onlineexamapi/finish":
                finish(student(r.i("UserID")), r.i("ExamID"));
                return new JsonPrimitive("200");
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Data

    /** The live rows of one data table; tests change the data through it (e.g. empty a list). */
    public synchronized List<JsonObject> rows(String table) {
        return db.computeIfAbsent(table, k -> new ArrayList<>());
    }

    List<JsonObject> forStudent(String table, int sid) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject row : rows(table)) if (!row.has("StudentID") || num(row, "StudentID") == sid) out.add(row);
        return out;
    }

    JsonObject byId(String table, int id) {
        for (JsonObject row : rows(table)) if (num(row, "ID") == id) return row;
        return null;
    }

    JsonObject account(int id) {
        return byId("accounts", id);
    }

    JsonObject accountByPhone(String phone) {
        for (JsonObject a : rows("accounts")) if (str(a, "Phone").equals(phone.trim())) return a;
        return null;
    }

    /** The student a user ID stands for: a parent account acts for its student. */
    int student(int id) {
        JsonObject acc = account(id);
        return acc != null && acc.has("StudentID") ? num(acc, "StudentID") : id;
    }

    String name(int id) {
        JsonObject p = byId("personnel", id);
        if (p == null) p = account(id);
        return p == null ? "" : str(p, "FullName");
    }

    private JsonElement setPassword(JsonObject acc, String md5) {
        // -2: the parent's and the student's passwords must differ.
        for (JsonObject other : rows("accounts")) {
            if (other != acc && student(num(other, "ID")) == student(num(acc, "ID"))
                    && str(other, "Password").equalsIgnoreCase(md5)) return new JsonPrimitive("-2");
        }
        acc.addProperty("Password", md5.toLowerCase(Locale.ROOT));
        return new JsonPrimitive("200");
    }

    private JsonObject schoolUser(int id) {
        JsonObject acc = account(id);
        JsonObject u = counters(id);
        for (String f : FLAGS) u.addProperty(f, bool(school, f));
        for (String k : new String[]{"SchoolName", "Logo", "BackgroundImage", "AboutSchool"}) u.addProperty(k, str(school, k));
        u.addProperty("PlanID", num(school, "PlanID"));
        u.addProperty("SendMessage", bool(school, "SendMessage"));
        u.addProperty("LoginStatus", true);
        u.addProperty("ActivationStatus", acc != null && bool(acc, "ActivationStatus"));
        u.addProperty("Mobile", acc == null ? "" : str(acc, "Phone"));
        u.addProperty("UserID", student(id));
        u.addProperty("RoleID", acc != null && bool(acc, "Parent") ? 2 : 1);
        u.addProperty("FullName", name(student(id)));
        u.addProperty("BaseUrl", baseUrl());
        u.addProperty("BaseUrlOnlineClass", baseUrl() + "OnlineClass/Room");
        return u;
    }

    private JsonObject profile(int id, int caller) {
        JsonObject st = account(student(id));
        JsonObject u = st == null ? new JsonObject()
                : pick(st, "FullName", "Image", "FullImage", "Username", "Age", "Phone", "Address", "Stage", "ClassNum", "School", "Term");
        JsonObject acc = account(caller) != null ? account(caller) : account(id);
        u.addProperty("UserID", student(id));
        u.addProperty("Mobile", acc == null ? "" : str(acc, "Phone"));
        u.addProperty("Activation", acc != null && bool(acc, "Activation"));
        return u;
    }

    JsonObject counters(int id) {
        int sid = student(id);
        JsonObject u = new JsonObject();
        // the messages sent to the user's own ID: the home badge takes off those seen, and the chat
        // reloads when the count grows
        int toMe = 0;
        for (JsonObject m : rows("messages")) if (num(m, "To") == id) toMe++;
        u.addProperty("MessageCounter", toMe);
        u.addProperty("NewsCounter", rows("news").size());
        u.addProperty("ScoreCounter", forStudent("scores", sid).size());
        u.addProperty("AbsenceCounter", forStudent("discipline", sid).size());
        u.addProperty("Absence2Counter", forStudent("absences", sid).size());
        u.addProperty("GalleryCounter", forStudent("gallery", sid).size());
        u.addProperty("InvoiceCounter", forStudent("invoices", sid).size());
        u.addProperty("HomeworkCounter", forStudent("calendar", sid).size());
        u.addProperty("WeekPlanCounter", forStudent("weekplans", sid).size());
        u.addProperty("QbankCounter", forStudent("qbank", sid).size());
        u.addProperty("TestimonialCounter", forStudent("testimonials", sid).size());
        u.addProperty("CurriculumCounter", forStudent("curriculum", sid).size());
        u.addProperty("BuffetCounter", forStudent("buffet", sid).size());
        u.addProperty("ReportCounter", forStudent("reports", sid).size());
        int[] open = new int[4];
        for (JsonObject e : rows("exams")) if (status(e, sid) == 0) open[num(e, "GroupID") & 3]++;
        u.addProperty("PollCounter", open[1]);
        u.addProperty("ExamCounter", open[2]);
        u.addProperty("CompetitionCounter", open[3]);
        for (JsonObject n : rows("news")) if (bool(n, "Featured")) u.addProperty("FeaturedNews", str(n, "Title"));
        return u;
    }

    // --- messages

    JsonObject addMessage(int from, int to, String text) {
        JsonObject m = new JsonObject();
        m.addProperty("ID", nextId("messages"));
        m.addProperty("FromCurrentUserID", from);
        m.addProperty("To", to);
        m.addProperty("Message", text);
        m.addProperty("SendingDate", jalali(System.currentTimeMillis(), " "));
        m.addProperty("Delivered", false);
        rows("messages").add(m);
        return m;
    }

    static boolean between(JsonObject m, int a, int b) {
        int from = num(m, "FromCurrentUserID"), to = num(m, "To");
        return (from == a && to == b) || (from == b && to == a);
    }

    /** The last message with each contact, newest first; the FromCurrentUserID is the contact. */
    JsonArray conversations(int me) {
        Map<Integer, JsonObject> last = new LinkedHashMap<>();
        for (JsonObject m : rows("messages")) {
            int from = num(m, "FromCurrentUserID"), to = num(m, "To");
            if (from == me) last.put(to, m);
            else if (to == me) last.put(from, m);
        }
        List<Map.Entry<Integer, JsonObject>> entries = new ArrayList<>(last.entrySet());
        entries.sort((x, y) -> num(y.getValue(), "ID") - num(x.getValue(), "ID"));
        JsonArray out = new JsonArray();
        for (Map.Entry<Integer, JsonObject> e : entries) {
            JsonObject c = pick(e.getValue(), "ID", "Message", "SendingDate");
            c.addProperty("FromCurrentUserID", e.getKey());
            c.addProperty("FullName", name(e.getKey()));
            out.add(c);
        }
        // MessageActivity reads Message of every entry, the empty-list marker's too.
        if (out.size() == 0) orEmpty(out).get(0).getAsJsonObject().addProperty("Message", "");
        return out;
    }

    // --- exams

    int status(JsonObject exam, int sid) {
        if (finished(sid, num(exam, "ID"))) return bool(exam, "ResultsOut") ? 2 : 1;
        long now = System.currentTimeMillis();
        if (exam.has("_start") && now < exam.get("_start").getAsLong()) return 4;
        if (exam.has("_end") && now > exam.get("_end").getAsLong()) return 3;
        return 0;
    }

    JsonObject examFor(JsonObject exam, int sid) {
        JsonObject out = pick(exam, EXAM);
        out.addProperty("Status", status(exam, sid));
        out.addProperty("QuestionCounter", questions(num(exam, "ID")).size());
        String started = startedAt(sid, num(exam, "ID"));
        out.addProperty("StartTime", started == null ? "" : started);
        return out;
    }

    List<JsonObject> questions(int exam) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject q : rows("questions")) if (num(q, "ExamID") == exam) out.add(q);
        return out;
    }

    private String startedAt(int sid, int exam) {
        for (JsonObject s : rows("started")) if (num(s, "UserID") == sid && num(s, "ExamID") == exam) return str(s, "StartTime");
        return null;
    }

    boolean finished(int sid, int exam) {
        for (JsonObject f : rows("finished")) if (num(f, "UserID") == sid && num(f, "ExamID") == exam) return true;
        return false;
    }

    void finish(int sid, int exam) {
        if (finished(sid, exam) || byId("exams", exam) == null) return;
        JsonObject row = new JsonObject();
        row.addProperty("UserID", sid);
        row.addProperty("ExamID", exam);
        rows("finished").add(row);
    }

    JsonObject answers(int sid, int exam) {
        for (JsonObject a : rows("answers")) if (num(a, "UserID") == sid && num(a, "ExamID") == exam) return a;
        return null;
    }

    void saveAnswers(int sid, int exam, String json, JsonArray images) {
        JsonObject row = answers(sid, exam);
        if (row == null) {
            row = new JsonObject();
            row.addProperty("UserID", sid);
            row.addProperty("ExamID", exam);
            rows("answers").add(row);
        }
        row.addProperty("Json", json);
        row.add("Images", images);
    }

    // ---------------------------------------------------------------------------------------
    // Helpers

    int nextId(String table) {
        int max = 0;
        for (JsonObject row : rows(table)) max = Math.max(max, num(row, "ID"));
        return max + 1;
    }

    static JsonObject pick(JsonObject row, String... keys) {
        JsonObject out = new JsonObject();
        for (String k : keys) if (row.has(k) && !row.get(k).isJsonNull()) out.add(k, row.get(k).deepCopy());
        return out;
    }

    static JsonArray pickAll(List<JsonObject> rows, String... keys) {
        JsonArray out = new JsonArray();
        for (JsonObject row : rows) out.add(pick(row, keys));
        return out;
    }

    /** The code's empty-list marker: a first element with a negative ID. */
    static JsonArray orEmpty(JsonArray list) {
        if (list.size() == 0) {
            JsonObject none = new JsonObject();
            none.addProperty("ID", -1);
            list.add(none);
        }
        return list;
    }

    static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    static int num(JsonObject o, String k) {
        try {
            return o.has(k) ? o.get(k).getAsInt() : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static boolean bool(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonPrimitive() && o.get(k).getAsBoolean();
    }

    public static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Tehran wall-clock time of an instant as a Jalali "yyyy/MM/dd<sep>HH:mm". */
    static String jalali(long epochMs, String sep) {
        LocalDateTime t = LocalDateTime.ofEpochSecond(epochMs / 1000, 0, TEHRAN);
        int gy = t.getYear(), gm = t.getMonthValue(), gd = t.getDayOfMonth();
        int[] monthStart = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        int gy2 = gm > 2 ? gy + 1 : gy;
        long days = 355666 + 365L * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + gd + monthStart[gm - 1];
        long jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        long jm = days < 186 ? 1 + days / 31 : 7 + (days - 186) / 30;
        long jd = days < 186 ? 1 + days % 31 : 1 + (days - 186) % 30;
        return String.format(Locale.ROOT, "%04d/%02d/%02d%s%02d:%02d", jy, jm, jd, sep, t.getHour(), t.getMinute());
    }

    private Res staticFile(String path) {
        byte[] data = files.get(path);
        String lower = path.toLowerCase(Locale.ROOT);
        if (data == null) {
            for (Map.Entry<String, byte[]> e : files.entrySet()) if (e.getKey().equalsIgnoreCase(path)) data = e.getValue();
        }
        if (data != null) return new Res(200, contentType(lower), data);
        if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            // A missing .png, .jpg or .jpeg path gets a generated 64x64 PNG here rather than a
            // 404, made once per lower-cased path and kept in images, so each such image URL loads
            // and the same name always gives the same colour.
            return new Res(200, "image/png", images.computeIfAbsent(lower, SchoolServer::placeholder));
        }
        return Res.html(404, WebPages.html("404", "<p>فایل پیدا نشد.</p>"));
    }

    private static String contentType(String name) {
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".mp4")) return "video/mp4";
        if (name.endsWith(".m4a")) return "audio/mp4";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".txt")) return "text/plain; charset=utf-8";
        if (name.endsWith(".pdf")) return "application/pdf";
        return "application/octet-stream";
    }

    /** A small solid-colour PNG, its colour drawn from the name so that images tell apart. */
    private static byte[] placeholder(String name) {
        System.setProperty("java.awt.headless", "true");
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color c = Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, c.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
