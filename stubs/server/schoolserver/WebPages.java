/*
 * The web pages of the stand-in for the school's server (see SchoolServer): plain HTML built from
 * its data for the user in the query, with the links the app's web screens look for (back
 * targets, target=download, target=browser, http://profile.app, madyar://), keeping the Token in
 * every internal link. Payment and activation pages answer unpaid / not activated.
 */
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import static schoolserver.SchoolServer.bool;
import static schoolserver.SchoolServer.num;
import static schoolserver.SchoolServer.str;

final class WebPages {
    private static final String[] STATUS = {"در حال برگزاری", "انجام شده", "اعلام نتایج", "پایان مهلت", "شروع نشده"};
    private static final String[] DESCRIPTIVE = {"", "نیاز به تلاش", "خوب", "عالی"};

    private final SchoolServer s;
    private String token;

    WebPages(SchoolServer s) {
        this.s = s;
    }

    static String esc(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String html(String title, String body) {
        return "<!DOCTYPE html><html dir=\"rtl\" lang=\"fa\"><head><meta charset=\"utf-8\"><title>" + esc(title)
                + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
    }

    /** An internal link that keeps the token. */
    private String a(String pathAndQuery, String text) {
        return "<a href=\"" + esc(url(pathAndQuery)) + "\">" + esc(text) + "</a>";
    }

    private String url(String pathAndQuery) {
        return "/" + pathAndQuery + (pathAndQuery.contains("?") ? "&" : "?") + "Token=" + token;
    }

    private static String download(String file) {
        // the file name ends the link: the app names the download by what follows the last "/"
        return "<a href=\"/download?target=download&amp;file=" + esc(file) + "\">دریافت فایل</a>";
    }

    private static String tableOf(List<JsonObject> rows, String empty, Cell... cells) {
        if (rows.isEmpty()) return "<p>" + esc(empty) + "</p>";
        StringBuilder sb = new StringBuilder("<table border=\"1\">");
        for (JsonObject row : rows) {
            sb.append("<tr>");
            for (Cell c : cells) sb.append("<td>").append(c.html(row)).append("</td>");
            sb.append("</tr>");
        }
        return sb.append("</table>").toString();
    }

    interface Cell {
        String html(JsonObject row);
    }

    private static Cell text(String key) {
        return row -> esc(str(row, key));
    }

    private static Cell file() {
        return row -> row.has("File") ? download(str(row, "File")) : "";
    }

    private static String grade(JsonObject g) {
        return num(g, "Kind") == 1 ? str(g, "Score") + "/" + str(g, "Maximum")
                : DESCRIPTIVE[Math.max(0, Math.min(3, num(g, "Score")))];
    }

    /** The page for a request, or null when the path is not a page. */
    String render(SchoolServer.Req r, int account, String token) {
        this.token = token;
        String lp = r.lpath;
        int uid = s.student(firstId(r, account, "studentid", "userid", "studendid"));
        String sid = String.valueOf(uid);
        if (lp.equals("help")) return textPage("help");
        if (lp.startsWith("page/")) return textPage(r.path.substring(5));
        if (lp.startsWith("home/news/")) return news(lp.substring(10));
        switch (lp) {
            case "scoreswebview/indexstudent":
                return html("نمرات", tableOf(s.forStudent("scores", uid), "نمره ای ثبت نشده است.",
                        text("Date"), text("Title"), text("Exam"), WebPages::grade,
                        row -> a("ScoresWebView/ScoresStudent?StudentID=" + sid + "&Title=" + enc(str(row, "Title")), "همه نمرات درس")
                ) + "<p>" + a("ScoresWebView/FinalScoresList?StudentID=" + sid, "کارنامه پایانی") + " "
                        + a("scorechartwebview/indexstudent?studentid=" + sid, "نمودار") + "</p>");
            case "scoreswebview/scoresstudent":
                return html("نمرات " + r.s("Title"), tableOf(subject(uid, r.s("Title")), "نمره ای ثبت نشده است.",
                        text("Date"), text("Exam"), WebPages::grade));
            case "scoreswebview/finalscoreslist": {
                StringBuilder sb = new StringBuilder("<ul>");
                for (Map.Entry<String, double[]> e : averages(uid).entrySet()) {
                    sb.append("<li>").append(a("ScoresWebView/FinalScores?StudentID=" + sid + "&Title=" + enc(e.getKey()), e.getKey()))
                            .append(": ").append(String.format(Locale.ROOT, "%.2f", e.getValue()[0] / e.getValue()[1])).append("</li>");
                }
                return html("کارنامه پایانی", sb.append("</ul>").toString());
            }
            case "scoreswebview/finalscores": {
                double[] avg = averages(uid).getOrDefault(r.s("Title"), new double[]{0, 1});
                return html("نمره پایانی " + r.s("Title"), "<p>میانگین: " + String.format(Locale.ROOT, "%.2f", avg[0] / avg[1]) + "</p>"
                        + tableOf(subject(uid, r.s("Title")), "", text("Date"), text("Exam"), WebPages::grade));
            }
            case "scorechartwebview/indexstudent":
                return html("نمودار نمرات", tableOf(s.forStudent("scores", uid), "نمره ای ثبت نشده است.", text("Title"),
                        row -> "<div style=\"background:#3a7;height:12px;width:" + bar(row) + "px\"></div>"));
            case "discipline_recordswebview/indexstudent":
                return html("پرونده انضباطی", tableOf(s.forStudent("discipline", uid), "موردی ثبت نشده است.",
                        text("Date"), text("Title"), text("Text")));
            case "absencewebview/index":
                return html("غیبت ها", tableOf(s.forStudent("absences", uid), "غیبتی ثبت نشده است.", text("Date"),
                        row -> num(row, "LateOrAbsence") == 1 ? "غیبت" : "تاخیر",
                        text("TeacherName"), text("Description"), row -> "پاسخ: " + esc(str(row, "Response"))));
            case "students/smessages/send":
                if (s.byId("personnel", r.i("contactid")) == null || r.s("message").trim().isEmpty())
                    return messages(uid, "<p>گیرنده یا متن پیام نیامده است.</p>");
                s.addMessage(uid, r.i("contactid"), r.s("message").trim());
                return messages(uid, "<p>پیام فرستاده شد.</p>");
            case "students/smessages/mymessages":
                return messages(uid, "");
            case "gallerieswebview/index":
                return html("گالری", tableOf(s.forStudent("gallery", uid), "آلبومی نیست.", text("Date"),
                        row -> a("gallerieswebview/items?studentid=" + sid + "&id=" + num(row, "ID"), str(row, "Title")))
                        + "<p><a href=\"madyar://\">صفحه اصلی</a></p>");
            case "gallerieswebview/items": {
                JsonObject album = s.byId("gallery", r.i("id"));
                StringBuilder sb = new StringBuilder();
                if (album != null) for (JsonElement item : album.getAsJsonArray("Items")) {
                    String f = item.getAsString();
                    sb.append("<p><img src=\"/").append(esc(f)).append("\" width=\"120\"> ").append(download(f)).append("</p>");
                }
                return html(album == null ? "آلبوم" : str(album, "Title"), sb.toString());
            }
            case "onlineexamswebview/list":
                return exams(uid, r.i("CurrentMode"));
            case "onlineexamswebview/exam":
                return exam(uid, r.i("ExamID"));
            case "onlineexamswebview/submit":
                return submit(uid, r);
            case "answerswebview":
                return answers(uid, r.i("examid"));
            case "invoicewebview/index":
                return html("فاکتورها", tableOf(s.forStudent("invoices", uid), "فاکتوری نیست.", text("CreationDateTime"),
                        text("InvoiceTitle"), row -> esc(str(row, "Amount")) + " ریال",
                        row -> bool(row, "IsPaid") ? "پرداخت شده"
                                : a("invoiceAPI/payInvoice?UserID=" + sid + "&InvoiceID=" + num(row, "ID") + "&target=browser", "پرداخت")));
            case "invoiceapi/payinvoice": {
                JsonObject inv = s.byId("invoices", r.i("InvoiceID"));
                return html("پرداخت فاکتور", inv == null ? "<p>فاکتور پیدا نشد.</p>"
                        : "<p>" + esc(str(inv, "InvoiceTitle")) + " به مبلغ " + esc(str(inv, "Amount")) + " ریال: "
                        + (bool(inv, "IsPaid") ? "پرداخت شده است." : "پرداخت نشده است. درگاه پرداخت در دسترس نیست.") + "</p>");
            }
            case "home/activateuser":
                return html("فعال سازی حساب", "<p>حساب شما فعال نشده است: پرداخت انجام نشده و درگاه پرداخت در دسترس نیست.</p>");
            case "buffetresponsewebview/increasecredit":
                return html("افزایش اعتبار", "<p>اعتبار افزایش نیافت: پرداخت انجام نشده و درگاه پرداخت در دسترس نیست.</p>");
            case "android/exampleschool":
                return html("نسخه برنامه", "<p>آخرین نسخه: " + esc(str(s.school, "AppVersionStudent")) + "</p>");
            case "qgwebview/indexstudent":
                return html("بانک سوال", tableOf(s.forStudent("qbank", uid), "سوالی نیست.", text("Date"),
                        row -> a("qgwebview/details?userid=" + sid + "&id=" + num(row, "ID"), str(row, "Title")))
                        + "<p><a href=\"http://profile.app\">پروفایل</a></p>");
            case "qgwebview/details":
                return item("qbank", r.i("id"), "<p><a href=\"http://profile.app\">پروفایل</a></p>");
            case "onlineclasswebview/list":
                return html("کلاس آنلاین", tableOf(s.forStudent("onlineclasses", uid), "کلاسی نیست.", text("Date"), text("Title"),
                        row -> "<a href=\"" + esc(s.baseUrl() + url("OnlineClass/Room?id=" + num(row, "ID")).substring(1))
                                + "\">ورود به کلاس</a>", file()));
            case "onlineclass/room":
                return item("onlineclasses", r.i("id"), "<p>کلاس در حال برگزاری است.</p>");
            case "calendarswebview/index":
                return html("تقویم و تکالیف", tableOf(s.forStudent("calendar", uid), "موردی نیست.", text("Date"), text("Title"), text("Text"), file()));
            case "buffetwebview/index": {
                JsonObject acc = s.account(uid);
                return html("بوفه", "<p>اعتبار: " + (acc == null ? "0" : esc(str(acc, "Credit"))) + " ریال "
                        + a("BuffetResponseWebView/IncreaseCredit?UserID=" + sid, "افزایش اعتبار") + "</p>"
                        + tableOf(s.forStudent("buffet", uid), "منو خالی است.", text("Title"), text("Text"))
                        + "<p><a href=\"madyar://\">تازه سازی</a></p>");
            }
            case "testimonialwebview/index":
                return html("رضایت نامه ها", tableOf(s.forStudent("testimonials", uid), "موردی نیست.", text("Date"),
                        row -> a("testimonialwebview/response?studentid=" + sid + "&id=" + num(row, "ID"), str(row, "Title"))));
            case "testimonialwebview/response":
                return item("testimonials", r.i("id"), "");
            case "curriculumwebview/curriculumcalendar":
                return html("تقویم آموزشی", tableOf(s.forStudent("curriculum", uid), "موردی نیست.", text("Date"), text("Title"), text("Text"), file()));
            case "weekplanswebview/homestudent":
                return html("برنامه هفتگی", "<p>" + s.forStudent("weekplans", uid).size() + " برنامه. "
                        + a("WeekPlansWebView/IndexStudent?StudentID=" + sid, "فهرست برنامه ها") + "</p>");
            case "weekplanswebview/indexstudent":
                return html("برنامه های هفتگی", tableOf(s.forStudent("weekplans", uid), "برنامه ای نیست.", text("Date"),
                        row -> a("WeekPlansWebView/DetailStudent?StudentID=" + sid + "&id=" + num(row, "ID"), str(row, "Title"))));
            case "weekplanswebview/detailstudent":
                return item("weekplans", r.i("id"), "");
            case "reportwebview/index":
                return html("گزارش ها", tableOf(s.forStudent("reports", uid), "گزارشی نیست.", text("Date"), text("Title"), text("Text"), file()));
            default:
                return null;
        }
    }

    private static int firstId(SchoolServer.Req r, int account, String... keys) {
        for (String k : keys) if (r.i(k) > 0) return r.i(k);
        return account;
    }

    private static String enc(String v) {
        return java.net.URLEncoder.encode(v, java.nio.charset.StandardCharsets.UTF_8);
    }

    private static String bar(JsonObject g) {
        double max = num(g, "Kind") == 1 ? Math.max(1, num(g, "Maximum")) : 3;
        return String.valueOf((int) (200 * num(g, "Score") / max));
    }

    private List<JsonObject> subject(int uid, String title) {
        List<JsonObject> out = new java.util.ArrayList<>();
        for (JsonObject g : s.forStudent("scores", uid)) if (str(g, "Title").equals(title)) out.add(g);
        return out;
    }

    private Map<String, double[]> averages(int uid) {
        Map<String, double[]> sums = new TreeMap<>();
        for (JsonObject g : s.forStudent("scores", uid)) {
            if (num(g, "Kind") != 1) continue;
            double[] sum = sums.computeIfAbsent(str(g, "Title"), k -> new double[2]);
            sum[0] += 20.0 * num(g, "Score") / Math.max(1, num(g, "Maximum"));
            sum[1]++;
        }
        return sums;
    }

    private String textPage(String id) {
        for (JsonObject p : s.rows("pages")) {
            if (str(p, "ID").equalsIgnoreCase(id)) {
                return html(str(p, "Title"), "<p>" + esc(str(p, "Body")) + "</p>"
                        + (bool(p, "Contact") ? "<p><a href=\"http://message.app\">پیام به مدرسه</a></p>" : "")
                        + "<p><a href=\"http://profile.app\">پروفایل</a></p>");
            }
        }
        return null;
    }

    private String news(String id) {
        for (JsonObject n : s.rows("news")) {
            if (str(n, "ID").equals(id)) {
                return html(str(n, "Title"), "<p>" + esc(str(n, "SendingDate")) + "</p><img src=\"/" + esc(str(n, "Image"))
                        + "\" width=\"200\"><p>" + esc(str(n, "Content")) + "</p>");
            }
        }
        return null;
    }

    private String item(String table, int id, String extra) {
        JsonObject row = s.byId(table, id);
        if (row == null) return html("پیدا نشد", "<p>موردی پیدا نشد.</p>");
        return html(str(row, "Title"), "<p>" + esc(str(row, "Date")) + "</p><p>" + esc(str(row, "Text")) + "</p>"
                + (row.has("File") ? "<p>" + download(str(row, "File")) + "</p>" : "") + extra);
    }

    private String messages(int uid, String notice) {
        StringBuilder sb = new StringBuilder(notice);
        for (JsonObject m : s.rows("messages")) {
            int from = num(m, "FromCurrentUserID"), to = num(m, "To");
            if (from != uid && to != uid) continue;
            String body = str(m, "Message");
            sb.append("<p><b>").append(esc(s.name(from))).append(" ← ").append(esc(s.name(to))).append("</b> ")
                    .append(esc(str(m, "SendingDate"))).append(": ")
                    .append(body.startsWith("~") ? download(body.replaceFirst("^~/?", "")) : esc(body)).append("</p>");
        }
        sb.append("<form method=\"get\" action=\"/Students/SMessages/Send\"><input type=\"hidden\" name=\"Token\" value=\"")
                .append(esc(token)).append("\"><select name=\"contactid\">");
        for (JsonObject p : s.rows("personnel"))
            sb.append("<option value=\"").append(num(p, "ID")).append("\">").append(esc(str(p, "FullName"))).append("</option>");
        sb.append("</select><input name=\"message\"><button type=\"submit\">ارسال</button></form>")
                .append("<p><a href=\"/Students/SHome\">بازگشت</a></p>");
        return html("پیام ها", sb.toString());
    }

    private String exams(int uid, int mode) {
        StringBuilder sb = new StringBuilder("<table border=\"1\">");
        for (JsonObject e : s.rows("exams")) {
            if (num(e, "GroupID") != mode) continue;
            int status = s.status(e, uid);
            sb.append("<tr><td>").append(esc(str(e, "Title"))).append("</td><td>").append(esc(str(e, "StartDate")))
                    .append("</td><td>").append(esc(str(e, "Deadline"))).append("</td><td>").append(STATUS[status]).append("</td><td>");
            if (status == 0) sb.append(a("OnlineExamsWebView/Exam?UserID=" + uid + "&ExamID=" + num(e, "ID"), "شرکت"));
            if (status == 2) sb.append(a("answerswebview?userid=" + uid + "&examid=" + num(e, "ID"), "نتیجه"));
            sb.append("</td></tr>");
        }
        String title = mode == 1 ? "نظرسنجی ها" : mode == 3 ? "مسابقات" : "آزمون های آنلاین";
        return html(title, sb.append("</table>").toString());
    }

    private String exam(int uid, int examId) {
        JsonObject e = s.byId("exams", examId);
        if (e == null || s.status(e, uid) != 0) return html("آزمون", "<p>این آزمون در دسترس نیست.</p>");
        StringBuilder sb = new StringBuilder("<form method=\"get\" action=\"/OnlineExamsWebView/Submit\">")
                .append("<input type=\"hidden\" name=\"Token\" value=\"").append(esc(token)).append("\">")
                .append("<input type=\"hidden\" name=\"UserID\" value=\"").append(uid).append("\">")
                .append("<input type=\"hidden\" name=\"ExamID\" value=\"").append(examId).append("\">");
        for (JsonObject q : s.questions(examId)) {
            String name = "q" + num(q, "ID");
            sb.append("<fieldset><legend>").append(esc(str(q, "Title"))).append("</legend>");
            if (str(q, "Attachment0").length() > 2)
                sb.append("<img src=\"/uploads/questions/").append(esc(str(q, "Attachment0"))).append("\" width=\"120\"><br>");
            if (num(e, "ImageorText") == 2) sb.append("<textarea name=\"").append(name).append("\"></textarea>");
            for (int o = 1; o <= 4; o++) {
                if (q.has("Option" + o)) sb.append("<label><input type=\"radio\" name=\"").append(name).append("\" value=\"")
                        .append(o).append("\">").append(esc(str(q, "Option" + o))).append("</label><br>");
            }
            sb.append("</fieldset>");
        }
        return html(str(e, "Title"), sb.append("<button type=\"submit\">پایان و ارسال</button></form>").toString());
    }

    private String submit(int uid, SchoolServer.Req r) {
        int examId = r.i("ExamID");
        JsonObject e = s.byId("exams", examId);
        if (e == null || s.status(e, uid) != 0) return html("آزمون", "<p>این آزمون در دسترس نیست.</p>");
        JsonArray json = new JsonArray();
        for (JsonObject q : s.questions(examId)) {
            JsonObject ans = new JsonObject();
            ans.addProperty("ID", num(q, "ID"));
            ans.addProperty("Answer", r.p("q" + num(q, "ID")) == null ? "0" : r.s("q" + num(q, "ID")));
            json.add(ans);
        }
        s.saveAnswers(uid, examId, json.toString(), new JsonArray());
        s.finish(uid, examId);
        return html("پاسخ ها ثبت شد", "<p>پاسخ های شما ثبت شد.</p><p>"
                + a("OnlineExamsWebView/List?UserID=" + uid + "&CurrentMode=" + num(e, "GroupID"), "بازگشت به فهرست") + "</p>");
    }

    private String answers(int uid, int examId) {
        JsonObject e = s.byId("exams", examId);
        JsonObject saved = s.answers(uid, examId);
        Map<Integer, String> given = new HashMap<>();
        if (saved != null && !str(saved, "Json").isEmpty()) {
            for (JsonElement el : new JsonParser().parse(str(saved, "Json")).getAsJsonArray()) {
                JsonObject ans = el.getAsJsonObject();
                given.put(num(ans, "ID"), str(ans, "Answer"));
            }
        }
        int right = 0, graded = 0;
        StringBuilder sb = new StringBuilder("<table border=\"1\">");
        for (JsonObject q : s.questions(examId)) {
            String answer = given.getOrDefault(num(q, "ID"), "");
            if (!answer.isEmpty() && answer.equals(str(q, "Correct"))) right++;
            sb.append("<tr><td>").append(esc(str(q, "Title"))).append("</td><td>پاسخ شما: ").append(esc(answer)).append("</td><td>")
                    .append(q.has("Correct") ? "پاسخ درست: " + esc(str(q, "Correct")) : "").append("</td></tr>");
            if (q.has("Correct")) graded++;
        }
        sb.append("</table><p>پاسخ درست: ").append(right).append(" از ").append(graded).append("</p>")
                .append("<p><a href=\"http://message.app\">پیام</a> <a href=\"http://profile.app\">پروفایل</a></p>");
        return html(e == null ? "نتیجه آزمون" : "نتیجه " + str(e, "Title"), sb.toString());
    }
}
