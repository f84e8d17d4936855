/*
 * The replacement of the school's server, for development and tests: timetables, daily menus,
 * school-performance notes, votes, news and the class circle (photos, hiding, comments).
 */
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static schoolserver.SchoolServer.*;

class ClassApi {

    static void register(SchoolServer s) {
        ClassApi a = new ClassApi(s);
        s.actions.put("get_course_list", a::courseList);
        s.actions.put("send_course", a::sendCourse);
        s.actions.put("send_menus", a::sendMenu);
        s.actions.put("get_menu_date", a::menuDates);
        s.actions.put("get_menus_list", a::menuList);
        s.actions.put("send_behave", a::sendBehave);
        s.actions.put("get_behave_list", a::behaveList);
        s.actions.put("send_vote", a::sendVote);
        s.actions.put("get_vote_list", a::voteList);
        s.actions.put("get_vote_list_detail", a::voteDetail);
        s.actions.put("get_vote", a::vote);
        s.actions.put("send_vote_result", a::voteResult);
        s.actions.put("get_news_category", a::newsCategories);
        s.actions.put("get_news_list", a::newsList);
        s.actions.put("get_userclass_list", a::classList);
        s.actions.put("get_phototype_list", a::photoTypes);
        s.actions.put("send_photoshow", a::sendPhoto);
        s.actions.put("get_photoshow_all", a::photoList);
        s.actions.put("delete_photoshow", a::deletePhoto);
        s.actions.put("update_photoshow_isshow", a::togglePhoto);
        s.actions.put("send_pscomment", a::comment);
    }

    private final SchoolServer s;

    private ClassApi(SchoolServer s) {
        this.s = s;
    }

    /** The classes of a user: a child's own class (type 1), else the classes the teacher heads or teaches. */
    private Set<String> classesOf(String type, int userid) {
        if ("1".equals(type)) {
            Set<String> one = new LinkedHashSet<>();
            JsonObject st = s.student(userid);
            if (st != null) one.add(str(st, "classid"));
            return one;
        }
        JsonObject t = s.teacher(userid);
        return t == null ? new LinkedHashSet<>() : AccountApi.classesOf(t);
    }

    /** Items of a collection the user sees (receiver, or a teacher's own), newest first. */
    private List<JsonObject> visibleTo(String collection, Req r) {
        String type = r.get("type", "1"), userid = r.get("userid", "0");
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject o : s.all(collection)) if (visible(o, type, userid)) l.add(o);
        return l;
    }

    private static JsonObject copy(JsonObject from, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) o.add(k, from.get(k));
        return o;
    }

    // ------------------------------------------------------------------ timetable

    /** get_course_list: each class of the user with its stored weekdays, period_1..period_10. */
    JsonObject courseList(Req r) {
        s.session(r);
        JsonArray classes = new JsonArray();
        for (String cid : classesOf(r.get("type", "1"), r.num("userid", 0))) {
            JsonObject c = new JsonObject();
            c.addProperty("classid", cid);
            c.addProperty("classname", str(s.cls(cid), "name"));
            JsonArray courses = new JsonArray();
            for (int week = 1; week <= 7; week++) {
                for (JsonObject day : s.all("courses")) {
                    if (cid.equals(str(day, "classid")) && num(day, "week") == week) {
                        JsonObject o = new JsonObject();
                        o.addProperty("week", week);
                        JsonArray p = day.getAsJsonArray("periods");
                        for (int k = 1; k <= 10; k++) o.addProperty("period_" + k, k <= p.size() ? p.get(k - 1).getAsString() : "");
                        courses.add(o);
                    }
                }
            }
            c.add("courses", courses);
            classes.add(c);
        }
        JsonObject o = ok();
        o.add("classes", classes);
        return o;
    }

    /** send_course: replaces one weekday of a class with the ten comma-joined periods. */
    JsonObject sendCourse(Req r) {
        s.teacherOf(r);
        String cid = r.need("classid", "请选择班级");
        if (s.cls(cid) == null) throw new Fail("班级不存在");
        int week = r.num("week", 0);
        if (week < 1 || week > 7) throw new Fail("请选择星期");
        String[] parts = r.get("period", "").split(",", -1);
        JsonArray periods = new JsonArray();
        for (int k = 0; k < 10; k++) periods.add(k < parts.length ? parts[k].trim() : "");
        for (Iterator<JsonElement> it = s.arr("courses").iterator(); it.hasNext(); ) {
            JsonObject day = it.next().getAsJsonObject();
            if (cid.equals(str(day, "classid")) && num(day, "week") == week) it.remove();
        }
        JsonObject day = new JsonObject();
        day.addProperty("classid", Integer.parseInt(cid));
        day.addProperty("week", week);
        day.add("periods", periods);
        s.arr("courses").add(day);
        return ok();
    }

    // ------------------------------------------------------------------ daily menus

    /** send_menus: one meal of one day with its images, for each receiver; answers menuid. */
    JsonObject sendMenu(Req r) {
        JsonObject t = s.teacherOf(r);
        JsonObject m = s.newSend(t, r, "receivernames");
        m.addProperty("daytime", r.need("daytime", "请选择餐单日期"));
        m.addProperty("title", r.get("title", ""));
        m.addProperty("content", r.need("content", "请填写内容"));
        m.addProperty("datetype", r.get("datetype", ""));
        m.add("attachments", s.attachments(r, "menu"));
        s.arr("menus").add(m);
        JsonObject o = ok();
        o.addProperty("menuid", num(m, "id"));
        return o;
    }

    /** The days that have menus for the user, for the calendar. */
    JsonObject menuDates(Req r) {
        s.session(r);
        Set<String> days = new TreeSet<>();
        for (JsonObject m : visibleTo("menus", r)) days.add(str(m, "daytime"));
        JsonArray a = new JsonArray();
        for (String d : days) {
            JsonObject o = new JsonObject();
            o.addProperty("DayTime", d);
            a.add(o);
        }
        JsonObject o = ok();
        o.add("daytimes", a);
        return o;
    }

    /** The user's menus of one day. */
    JsonObject menuList(Req r) {
        s.session(r);
        String day = r.need("daytime", "请选择日期");
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject m : visibleTo("menus", r)) if (day.equals(str(m, "daytime"))) l.add(m);
        JsonArray a = new JsonArray();
        for (JsonObject m : l) {
            a.add(copy(m, "id", "content", "datetype", "title", "sender", "receiver", "senddate", "daytime", "attachments"));
        }
        JsonObject o = ok();
        o.add("menus", a);
        return o;
    }

    // ------------------------------------------------------------------ school performance

    /** send_behave: a note under a subject (sent as type) for each receiver; answers behaveid. */
    JsonObject sendBehave(Req r) {
        JsonObject t = s.teacherOf(r);
        JsonObject b = s.newSend(t, r, "receiverNames");
        b.addProperty("type", r.need("type", "请选择科目"));
        b.addProperty("content", r.need("content", "请填写内容"));
        s.arr("behaves").add(b);
        JsonObject o = ok();
        o.addProperty("behaveid", num(b, "id"));
        return o;
    }

    JsonObject behaveList(Req r) {
        s.session(r);
        JsonArray a = new JsonArray();
        for (JsonObject b : page(visibleTo("behaves", r), r)) a.add(copy(b, "id", "content", "receiver", "senddate", "type", "sender"));
        JsonObject o = ok();
        o.add("behaves", a);
        return o;
    }

    // ------------------------------------------------------------------ votes

    /** send_vote: a vote with its options (comma-joined) and the most choices a voter may make. */
    JsonObject sendVote(Req r) {
        JsonObject t = s.teacherOf(r);
        JsonObject v = s.newSend(t, r, "receivernames");
        v.addProperty("title", r.need("title", "请填写投票主题"));
        v.addProperty("content", r.get("content", ""));
        v.addProperty("starttime", r.need("starttime", "请填写开始时间"));
        v.addProperty("endtime", r.need("endtime", "请填写结束时间"));
        v.addProperty("adddate", now());
        JsonArray options = new JsonArray();
        for (String title : r.need("options", "请添加选项").split(",")) {
            if (title.trim().isEmpty()) continue;
            JsonObject op = new JsonObject();
            op.addProperty("id", s.newId());
            op.addProperty("title", title.trim());
            op.addProperty("voteid", num(v, "id"));
            options.add(op);
        }
        int number = r.num("number", 1);
        if (number < 1 || number > options.size()) throw new Fail("最多投" + options.size() + "票");
        v.addProperty("number", number);
        v.add("options", options);
        v.add("ballots", new JsonObject()); // receiver key -> chosen option ids
        v.addProperty("result", "");
        s.arr("votes").add(v);
        JsonObject o = ok();
        o.addProperty("voteid", num(v, "id"));
        return o;
    }

    /** isvote: for a child whether it has voted; for a teacher 1 on the votes it started (or voted in). */
    private static int isVote(JsonObject v, String type, String userid) {
        if (v.getAsJsonObject("ballots").has(userKey(type, userid))) return 1;
        return !"1".equals(type) && userid.equals(str(v, "senduserid")) ? 1 : 0;
    }

    private JsonObject voteJson(JsonObject v, Req r, boolean detail) {
        String type = r.get("type", "1"), userid = r.get("userid", "0");
        JsonObject o = copy(v, "id", "title", "adddate", "endtime", "starttime", "sender", "result");
        o.add("senderuserid", v.get("senduserid"));
        o.addProperty("isvote", isVote(v, type, userid));
        JsonObject ballots = v.getAsJsonObject("ballots");
        JsonArray mine = ballots.has(userKey(type, userid)) ? ballots.getAsJsonArray(userKey(type, userid)) : new JsonArray();
        JsonArray options = new JsonArray();
        for (int i = 0; i < v.getAsJsonArray("options").size(); i++) {
            JsonObject op = v.getAsJsonArray("options").get(i).getAsJsonObject();
            JsonObject p = copy(op, "id", "title", "voteid");
            if (detail) {
                int count = 0;
                for (String k : ballots.keySet()) if (has(ballots.getAsJsonArray(k), str(op, "id"))) count++;
                p.addProperty("countvote", count);
                p.addProperty("isvote", has(mine, str(op, "id")) ? 1 : 0);
            }
            options.add(p);
        }
        o.add("options", options);
        if (detail) {
            o.add("content", v.get("content"));
            o.add("number", v.get("number"));
        }
        return o;
    }

    /** The votes a child received, or a teacher started or received. */
    JsonObject voteList(Req r) {
        s.session(r);
        JsonArray a = new JsonArray();
        for (JsonObject v : page(visibleTo("votes", r), r)) a.add(voteJson(v, r, false));
        JsonObject o = ok();
        o.add("votes", a);
        return o;
    }

    private JsonObject voteOf(Req r) {
        JsonObject v = s.first("votes", "id", r.get("voteid"));
        if (v == null) throw new Fail("投票不存在");
        return v;
    }

    JsonObject voteDetail(Req r) {
        s.session(r);
        JsonObject o = ok();
        o.add("vote", voteJson(voteOf(r), r, true));
        return o;
    }

    /** get_vote: casts the user's ballot (comma-joined option ids), once, at most number choices. */
    JsonObject vote(Req r) {
        s.session(r);
        JsonObject v = voteOf(r);
        String key = userKey(r.get("type", "1"), r.get("userid", "0"));
        if (!has(v.getAsJsonArray("receivers"), key)) throw new Fail("您不在此次投票的范围内");
        if (v.getAsJsonObject("ballots").has(key)) throw new Fail("您已经投过票了");
        JsonArray chosen = new JsonArray();
        for (String id : r.get("optionids", "").split(",")) {
            if (id.trim().isEmpty()) continue;
            boolean known = false;
            for (int i = 0; i < v.getAsJsonArray("options").size(); i++) {
                known |= id.trim().equals(str(v.getAsJsonArray("options").get(i).getAsJsonObject(), "id"));
            }
            if (!known) throw new Fail("选项不存在");
            if (!has(chosen, id.trim())) chosen.add(Integer.parseInt(id.trim()));
        }
        if (chosen.size() == 0) throw new Fail("您至少要选择一项哦");
        if (chosen.size() > num(v, "number")) throw new Fail("此次投票最多投" + num(v, "number") + "票");
        v.getAsJsonObject("ballots").add(key, chosen);
        JsonObject o = ok();
        o.addProperty("info", "投票成功");
        return o;
    }

    /** send_vote_result: the teacher who started the vote publishes its result. */
    JsonObject voteResult(Req r) {
        JsonObject t = s.teacherOf(r);
        JsonObject v = voteOf(r);
        if (num(v, "senduserid") != num(t, "id")) throw new Fail("只有发起人可以发布结果");
        v.addProperty("result", r.need("result", "请填写投票结果"));
        return ok();
    }

    // ------------------------------------------------------------------ news

    JsonObject newsCategories(Req r) {
        JsonObject o = ok();
        o.add("newscategory", s.arr("newsCategories"));
        return o;
    }

    JsonObject newsList(Req r) {
        String cat = r.get("newscategoryid", "");
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject n : s.all("news")) if (cat.equals(str(n, "newscategoryid"))) l.add(n);
        JsonArray a = new JsonArray();
        for (JsonObject n : page(l, r)) a.add(n);
        JsonObject o = ok();
        o.add("news", a);
        return o;
    }

    // ------------------------------------------------------------------ class circle

    /** get_userclass_list: the classes a teacher (userid = teacher id) can post to. */
    JsonObject classList(Req r) {
        s.session(r);
        JsonArray a = new JsonArray();
        for (String cid : classesOf("2", r.num("userid", 0))) {
            JsonObject c = new JsonObject();
            c.addProperty("classid", cid);
            c.addProperty("classname", str(s.cls(cid), "name"));
            a.add(c);
        }
        JsonObject o = ok();
        o.add("class", a);
        return o;
    }

    /** The album kinds, as one comma-joined text. */
    JsonObject photoTypes(Req r) {
        s.session(r);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.arr("photoTypes").size(); i++) b.append(i > 0 ? "," : "").append(s.arr("photoTypes").get(i).getAsString());
        JsonObject o = ok();
        o.addProperty("phototype", b.toString());
        return o;
    }

    /** Name a photo or comment is shown with: the child's name and the parent's title, or the teacher's name. */
    private String senderName(String type, int userid) {
        if ("1".equals(type)) {
            JsonObject st = s.student(userid);
            return str(st, "name") + str(st, "rolename");
        }
        return str(s.teacher(userid), "name");
    }

    /** send_photoshow: a photo (file part image) with its title into a class's album kind. */
    JsonObject sendPhoto(Req r) {
        s.session(r);
        Upload img = r.files.get("image");
        if (img == null) throw new Fail("请选择文件后再试");
        String type = r.get("type", "1");
        int userid = r.num("userid", 0);
        JsonObject p = new JsonObject();
        p.addProperty("id", s.newId());
        p.addProperty("classid", r.need("classid", "请选择班级"));
        p.addProperty("phototype", r.need("phototype", "请选择相册类型"));
        p.addProperty("content", r.need("content", "请填写标题"));
        p.addProperty("url", s.store(img, "photo"));
        p.addProperty("senddate", now());
        p.addProperty("sendertype", "1".equals(type) ? "1" : "2");
        p.addProperty("senduserid", userid);
        p.addProperty("sender", senderName(type, userid));
        p.addProperty("raisecount", 0);
        p.addProperty("isshow", 1);
        s.arr("photos").add(p);
        return ok();
    }

    private static boolean mine(JsonObject p, String type, String userid) {
        return str(p, "sendertype").equals("1".equals(type) ? "1" : "2") && userid.equals(str(p, "senduserid"));
    }

    /** The photos of a class (and album kind when given); parents do not see hidden ones but their own. */
    JsonObject photoList(Req r) {
        s.session(r);
        String type = r.get("type", "1"), userid = r.get("userid", "0");
        String classid = r.get("classid"), kind = r.get("phototype");
        Set<String> classes = classid != null && !classid.isEmpty() ? new LinkedHashSet<>(List.of(classid))
                : classesOf(type, r.num("userid", 0));
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject p : s.all("photos")) {
            if (!classes.contains(str(p, "classid"))) continue;
            if (kind != null && !kind.isEmpty() && !kind.equals(str(p, "phototype"))) continue;
            if ("1".equals(type) && num(p, "isshow") != 1 && !mine(p, type, userid)) continue;
            l.add(p);
        }
        JsonArray a = new JsonArray();
        for (JsonObject p : page(l, r)) {
            a.add(copy(p, "id", "content", "url", "senddate", "sender", "senduserid", "raisecount", "isshow", "classid", "phototype"));
        }
        JsonObject o = ok();
        o.add("photoshow", a);
        return o;
    }

    private JsonObject photo(Req r) {
        JsonObject p = s.first("photos", "id", r.get("photoshowid"));
        if (p == null) throw new Fail("照片不存在");
        return p;
    }

    /** delete_photoshow: only the one who posted it; its comments go with it. */
    JsonObject deletePhoto(Req r) {
        s.session(r);
        JsonObject p = photo(r);
        if (!mine(p, r.get("type", "1"), r.get("userid", "0"))) throw new Fail("只能删除自己上传的照片");
        s.arr("photos").remove(p);
        for (Iterator<JsonElement> it = s.arr("comments").iterator(); it.hasNext(); ) {
            if (str(it.next().getAsJsonObject(), "photoshowid").equals(str(p, "id"))) it.remove();
        }
        return ok();
    }

    /** update_photoshow_isshow: hides a shown photo or shows a hidden one; answers the new state. */
    JsonObject togglePhoto(Req r) {
        s.session(r);
        JsonObject p = photo(r);
        p.addProperty("isshow", num(p, "isshow") == 1 ? 0 : 1);
        JsonObject o = ok();
        o.addProperty("isshow", num(p, "isshow"));
        return o;
    }

    /** send_pscomment: a comment on a photo, or a reply to one of its comments (pscommentid). */
    JsonObject comment(Req r) {
        s.session(r);
        JsonObject p = photo(r);
        String to = r.get("pscommentid");
        if (to != null && s.first("comments", "id", to) == null) throw new Fail("评论不存在");
        String type = r.get("type", "1");
        int userid = r.num("userid", 0);
        JsonObject c = new JsonObject();
        c.addProperty("id", s.newId());
        c.addProperty("photoshowid", num(p, "id"));
        if (to != null) c.addProperty("pscommentid", Integer.parseInt(to));
        c.addProperty("content", r.need("content", "请填写评论内容"));
        c.addProperty("sendertype", "1".equals(type) ? "1" : "2");
        c.addProperty("senduserid", userid);
        c.addProperty("sender", senderName(type, userid));
        c.addProperty("senddate", now());
        s.arr("comments").add(c);
        return ok();
    }
}
