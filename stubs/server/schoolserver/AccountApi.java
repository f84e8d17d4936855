/*
 * The replacement of the school's server, for development and tests: accounts, contacts and the
 * home screens' calls (login, activation, passwords, children, push/nickname flags, avatar,
 * sign-in points, ad slides, card password, module switch, user info, help).
 */
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import static schoolserver.SchoolServer.*;

class AccountApi {

    static void register(SchoolServer s) {
        AccountApi a = new AccountApi(s);
        s.actions.put("login2", a::login2);
        s.actions.put("verify_mobile", a::verifyMobile);
        s.actions.put("set_password", a::setPassword);
        s.actions.put("update_password", a::updatePassword);
        s.actions.put("bind_student", a::bindStudent);
        s.actions.put("get_students", r -> a.students(r, false));
        s.actions.put("update_students", r -> a.students(r, true));
        s.actions.put("get_teacher_contacts", a::teacherContacts);
        s.actions.put("get_student_contacts", a::studentContacts);
        s.actions.put("get_ispush", a::push);
        s.actions.put("get_rolename", a::rolename);
        s.actions.put("get_avatar", a::avatar);
        s.actions.put("get_credit", a::credit);
        s.actions.put("get_scoreshop_nowscore", a::score);
        s.actions.put("get_shuffling_figure_top_six", a::slides);
        s.actions.put("get_student_cardpassword", a::cardPassword);
        s.actions.put("get_module_is_open", a::moduleOpen);
        s.actions.put("get_user_info", a::userInfo);
        s.actions.put("get_help", a::help);
        s.actions.put("get_version", a::version);
    }

    private final SchoolServer s;
    private final Random random = new Random();

    private AccountApi(SchoolServer s) {
        this.s = s;
    }

    /** Any account with this mobile: a parent or a teacher/staff member. */
    private JsonObject byMobile(String mobile) {
        JsonObject p = s.first("parents", "mobile", mobile);
        return p != null ? p : s.first("teachers", "mobile", mobile);
    }

    /** A child as login2, get_students and update_students give it. */
    JsonObject studentJson(JsonObject st) {
        JsonObject c = s.cls(str(st, "classid"));
        JsonObject g = s.first("grades", "id", str(c, "gradeid"));
        JsonObject school = s.obj("school");
        JsonObject o = new JsonObject();
        o.addProperty("id", num(st, "id"));
        o.addProperty("name", str(st, "name"));
        o.addProperty("avatar", str(st, "avatar"));
        o.addProperty("schoolid", str(school, "id"));
        o.addProperty("schoolname", str(school, "name"));
        o.addProperty("gradeid", str(g, "id"));
        o.addProperty("gradename", str(g, "name"));
        o.addProperty("classid", str(c, "id"));
        o.addProperty("classname", str(c, "name"));
        o.addProperty("rolename", str(st, "rolename"));
        o.addProperty("ispush", str(st, "ispush"));
        o.addProperty("cardid", str(st, "cardid"));
        o.addProperty("cardpassword", str(st, "cardpassword"));
        o.addProperty("hxname", s.hxStudent(st));
        o.addProperty("hxpwd", HX_PASSWORD);
        return o;
    }

    private JsonObject teacherJson(JsonObject t) {
        JsonObject school = s.obj("school");
        JsonObject o = new JsonObject();
        o.addProperty("id", num(t, "id"));
        o.addProperty("name", str(t, "name"));
        o.addProperty("avatar", str(t, "avatar"));
        o.addProperty("schoolid", str(school, "id"));
        o.addProperty("schoolname", str(school, "name"));
        o.addProperty("userid", str(t, "userid"));
        o.addProperty("subject", str(t, "subject"));
        o.addProperty("typeid", num(t, "headof") != 0 ? "1" : "0"); // 1 = head teacher of a class
        o.addProperty("ispush", str(t, "ispush"));
        o.addProperty("hxname", hxTeacher(t));
        o.addProperty("hxpwd", HX_PASSWORD);
        o.addProperty("isleader", num(t, "isleader"));
        return o;
    }

    // ------------------------------------------------------------------ login, activation, passwords

    /** login2: checks md5(md5(password)) against the stored one and opens a session. */
    JsonObject login2(Req r) {
        String mobile = r.need("mobile", "请输入手机号或学号");
        String pwd = r.get("password", "");
        String role = r.get("roleId", "1");
        if ("1".equals(role)) {
            String type = "mobile";
            JsonObject child = null;
            JsonObject parent = s.first("parents", "mobile", mobile);
            if (parent == null) {
                // a student card number and its card password
                child = s.first("students", "cardid", mobile);
                if (child == null || !pwd.equals(md5(md5(str(child, "cardpassword"))))) throw new Fail("用户名或密码错误");
                List<JsonObject> ps = s.parentsOf(child);
                if (ps.isEmpty()) throw new Fail("该学生还没有绑定家长手机，请先激活");
                parent = ps.get(0);
                type = "code";
            } else {
                if (!flag(parent, "activated")) throw new Fail("账号未激活，请先激活");
                if (!pwd.equals(str(parent, "password"))) throw new Fail("用户名或密码错误");
                JsonArray children = parent.getAsJsonArray("children");
                String wanted = r.get("studentid", "0");
                if (has(children, wanted)) child = s.student(Integer.parseInt(wanted));
                else if (children.size() > 0) child = s.student(children.get(0).getAsInt());
            }
            remember(parent, r);
            JsonObject o = ok();
            o.addProperty("mobile", str(parent, "mobile"));
            o.addProperty("token", s.issueToken("P", num(parent, "userid")));
            o.addProperty("type", type);
            JsonArray list = new JsonArray();
            if (child != null) {
                list.add(studentJson(child));
            } else {
                JsonObject none = new JsonObject();
                none.addProperty("id", 0); // no child bound yet: the app opens the child chooser
                list.add(none);
            }
            o.add("student", list);
            return o;
        }
        JsonObject a = s.first("teachers", "mobile", mobile);
        if (a == null || !role.equals(str(a, "role")) || !pwd.equals(str(a, "password"))) throw new Fail("用户名或密码错误");
        remember(a, r);
        JsonObject o = ok();
        o.addProperty("mobile", str(a, "mobile"));
        o.addProperty("token", s.issueToken("T", num(a, "id")));
        JsonArray list = new JsonArray();
        list.add(teacherJson(a));
        o.add("teacher", list);
        return o;
    }

    /** The device and push ids the login came with. */
    private void remember(JsonObject account, Req r) {
        JsonObject d = new JsonObject();
        d.addProperty("deviceNumber", r.get("deviceNumber", ""));
        d.addProperty("deviceType", r.get("deviceType", ""));
        d.addProperty("userId", r.get("userId", ""));
        d.addProperty("channelId", r.get("channelId", ""));
        d.addProperty("date", now());
        account.add("device", d);
    }

    /** verify_mobile: mode 1 activates a parent account the school registered, mode 2 resets a password. */
    JsonObject verifyMobile(Req r) {
        String mobile = r.need("mobile", "请输入手机号");
        String mode = r.get("mode", "1");
        JsonObject a = byMobile(mobile);
        if (a == null) throw new Fail("该手机号未在学校登记");
        boolean activated = !a.has("activated") || flag(a, "activated");
        if ("1".equals(mode) && activated) throw new Fail("该手机号已激活，请直接登录");
        if (!"1".equals(mode) && !activated) throw new Fail("该手机号尚未激活，请先激活");
        String code = String.format("%06d", random.nextInt(1000000));
        JsonObject c = new JsonObject();
        c.addProperty("code", code);
        c.addProperty("mode", mode);
        c.addProperty("date", now());
        s.obj("codes").add(mobile, c);
        JsonObject o = ok();
        o.addProperty("code", code);
        return o;
    }

    /** set_password after verify_mobile: mode 1 activates and logs in, mode 2 only sets the password. */
    JsonObject setPassword(Req r) {
        String mobile = r.need("mobile", "请输入手机号");
        String mode = r.get("mode", "1");
        String pwd = r.need("password", "请输入密码");
        JsonObject code = s.obj("codes").getAsJsonObject(mobile);
        if (code == null || !mode.equals(str(code, "mode"))) throw new Fail("请先获取验证码");
        JsonObject a = byMobile(mobile);
        if (a == null) throw new Fail("该手机号未在学校登记");
        s.obj("codes").remove(mobile);
        a.addProperty("password", pwd);
        JsonObject o = ok();
        if ("1".equals(mode)) {
            a.addProperty("activated", true);
            o.addProperty("info", "激活成功");
            boolean parent = a == s.first("parents", "mobile", mobile);
            o.addProperty("token", parent ? s.issueToken("P", num(a, "userid")) : s.issueToken("T", num(a, "id")));
        } else {
            o.addProperty("info", "密码设置成功");
        }
        return o;
    }

    JsonObject updatePassword(Req r) {
        JsonObject a = s.account(r);
        if (!r.get("oldpwd", "").equals(str(a, "password"))) throw new Fail("原密码不正确");
        a.addProperty("password", r.need("newpwd", "新密码不能为空"));
        return ok();
    }

    // ------------------------------------------------------------------ children

    /** bind_student: the card number and the card's plain password bind a child to this parent. */
    JsonObject bindStudent(Req r) {
        JsonObject p = s.parentOf(r);
        String num = r.need("stu_num", "请输入学号");
        JsonObject st = s.first("students", "cardid", num);
        if (st == null || !str(st, "cardpassword").equals(r.get("password", ""))) throw new Fail("学号或卡号密码不正确");
        JsonArray children = p.getAsJsonArray("children");
        if (has(children, str(st, "id"))) throw new Fail("您已经绑定了该学生");
        children.add(num(st, "id"));
        JsonObject o = ok();
        o.addProperty("info", "绑定成功");
        return o;
    }

    /** get_students lists the bound children; update_students first binds the ones the school lists under this mobile. */
    JsonObject students(Req r, boolean update) {
        JsonObject p = s.parentOf(r);
        JsonArray children = p.getAsJsonArray("children");
        if (update) {
            for (JsonObject st : s.all("students")) {
                if (str(p, "mobile").equals(str(st, "guardian")) && !has(children, str(st, "id"))) children.add(num(st, "id"));
            }
        }
        JsonArray list = new JsonArray();
        for (int i = 0; i < children.size(); i++) {
            JsonObject st = s.student(children.get(i).getAsInt());
            if (st != null) list.add(studentJson(st));
        }
        JsonObject o = ok();
        o.add("students", list);
        return o;
    }

    JsonObject cardPassword(Req r) {
        JsonObject st = s.student(r.num("studentid", 0));
        if (st == null) throw new Fail("学生不存在");
        JsonObject o = ok();
        o.addProperty("cardpassword", str(st, "cardpassword"));
        return o;
    }

    // ------------------------------------------------------------------ contacts

    private JsonObject contactOfStudent(JsonObject st) {
        List<JsonObject> ps = s.parentsOf(st);
        JsonObject u = new JsonObject();
        u.addProperty("avatar", str(st, "avatar"));
        u.addProperty("contactid", num(st, "id"));
        u.addProperty("type", 1);
        u.addProperty("name", str(st, "name"));
        u.addProperty("rolename", str(st, "rolename"));
        u.addProperty("userid", ps.isEmpty() ? 0 : num(ps.get(0), "userid"));
        u.addProperty("hxname", s.hxStudent(st));
        u.addProperty("remark", str(st, "name") + str(st, "rolename"));
        return u;
    }

    private JsonObject contactOfTeacher(JsonObject t) {
        JsonObject u = new JsonObject();
        u.addProperty("avatar", str(t, "avatar"));
        u.addProperty("contactid", num(t, "id"));
        u.addProperty("type", num(t, "role"));
        u.addProperty("name", str(t, "name"));
        u.addProperty("rolename", str(t, "subject"));
        u.addProperty("userid", num(t, "userid"));
        u.addProperty("hxname", hxTeacher(t));
        return u;
    }

    /** A group as the contact screens read it; null when it has nobody (the app needs a member). */
    private JsonObject group(int groupid, String name, JsonArray users) {
        if (users.size() == 0) return null;
        JsonObject g = new JsonObject();
        g.addProperty("groupid", groupid);
        g.addProperty("groupname", name);
        g.add("users", users);
        return g;
    }

    private String groupName(int groupid) {
        JsonObject g = s.first("contactGroups", "groupid", String.valueOf(groupid));
        return g == null ? "" : str(g, "groupname");
    }

    private JsonArray classmates(String classid, int except) {
        JsonArray users = new JsonArray();
        for (JsonObject st : s.all("students")) {
            if (classid.equals(str(st, "classid")) && num(st, "id") != except) users.add(contactOfStudent(st));
        }
        return users;
    }

    /** Staff (role 3): the "知心姐姐" group 4. */
    private JsonArray staff() {
        JsonArray users = new JsonArray();
        for (JsonObject t : s.all("teachers")) if (num(t, "role") == 3) users.add(contactOfTeacher(t));
        return users;
    }

    static Set<String> classesOf(JsonObject t) {
        Set<String> ids = new LinkedHashSet<>();
        if (num(t, "headof") != 0) ids.add(str(t, "headof"));
        if (t.has("classes")) for (int i = 0; i < t.getAsJsonArray("classes").size(); i++) ids.add(t.getAsJsonArray("classes").get(i).getAsString());
        return ids;
    }

    private static JsonObject contactsAnswer(List<JsonObject> groups) {
        JsonArray a = new JsonArray();
        for (JsonObject g : groups) if (g != null) a.add(g);
        JsonObject o = ok();
        o.add("contacts", a);
        return o;
    }

    /**
     * A teacher's address book: group 1 the class the teacher heads, group 3 the other classes the
     * teacher teaches, group 2 the other teachers, group 4 the staff.
     */
    JsonObject teacherContacts(Req r) {
        JsonObject me = s.teacherOf(r);
        List<JsonObject> groups = new ArrayList<>();
        for (String cid : classesOf(me)) {
            JsonObject c = s.cls(cid);
            groups.add(group(cid.equals(str(me, "headof")) ? 1 : 3, str(c, "name"), classmates(cid, 0)));
        }
        JsonArray teachers = new JsonArray();
        for (JsonObject t : s.all("teachers")) if (num(t, "role") == 2 && num(t, "id") != num(me, "id")) teachers.add(contactOfTeacher(t));
        groups.add(group(2, groupName(2), teachers));
        groups.add(group(4, groupName(4), staff()));
        return contactsAnswer(groups);
    }

    /** A parent's address book for one child: group 1 the classmates, group 2 the class's teachers, group 4 the staff. */
    JsonObject studentContacts(Req r) {
        JsonObject p = s.parentOf(r);
        JsonObject st = s.student(r.num("userid", 0));
        if (st == null || !has(p.getAsJsonArray("children"), str(st, "id"))) throw new Fail("请先选择孩子");
        String cid = str(st, "classid");
        List<JsonObject> groups = new ArrayList<>();
        groups.add(group(1, str(s.cls(cid), "name"), classmates(cid, num(st, "id"))));
        JsonArray teachers = new JsonArray();
        for (JsonObject t : s.all("teachers")) if (num(t, "role") == 2 && classesOf(t).contains(cid)) teachers.add(contactOfTeacher(t));
        groups.add(group(2, groupName(2), teachers));
        groups.add(group(4, groupName(4), staff()));
        return contactsAnswer(groups);
    }

    /** get_user_info: one contact by contactid and type (1 a child, else a teacher or staff). */
    JsonObject userInfo(Req r) {
        s.session(r);
        int id = r.num("contactid", 0);
        String type = r.get("type", "");
        JsonObject o = ok();
        JsonObject school = s.obj("school");
        o.addProperty("schoolname", str(school, "name"));
        if ("1".equals(type)) {
            JsonObject st = s.student(id);
            if (st == null) throw new Fail("用户不存在");
            JsonObject j = studentJson(st);
            o.addProperty("gradename", str(j, "gradename"));
            o.addProperty("classname", str(j, "classname"));
            o.addProperty("username", str(st, "name"));
            o.addProperty("hxname", str(j, "hxname"));
            o.addProperty("avatar", str(st, "avatar"));
            o.addProperty("rolename", str(st, "rolename"));
            o.addProperty("mobile", s.childMobile(st));
        } else {
            JsonObject t = s.teacher(id);
            if (t == null || !type.equals(str(t, "role"))) throw new Fail("用户不存在");
            JsonObject c = s.cls(str(t, "headof"));
            o.addProperty("gradename", str(s.first("grades", "id", str(c, "gradeid")), "name"));
            o.addProperty("classname", str(c, "name"));
            o.addProperty("username", str(t, "name"));
            o.addProperty("hxname", hxTeacher(t));
            o.addProperty("avatar", str(t, "avatar"));
            o.addProperty("rolename", str(t, "subject"));
            o.addProperty("mobile", str(t, "mobile"));
        }
        return o;
    }

    // ------------------------------------------------------------------ home screens

    /** Whose flag: a child by studentid (parents), else a teacher/staff member by userid. */
    private JsonObject holder(Req r) {
        s.session(r);
        JsonObject o = r.get("studentid") != null ? s.student(r.num("studentid", 0)) : s.first("teachers", "userid", r.get("userid"));
        if (o == null) throw new Fail("用户不存在");
        return o;
    }

    /** get_ispush: with state ("on"/"off") it writes the push flag, without it reads it. */
    JsonObject push(Req r) {
        JsonObject o = holder(r);
        String v = r.get("state");
        JsonObject a = ok();
        if (v != null) {
            o.addProperty("ispush", v);
        } else {
            a.addProperty("state", str(o, "ispush"));
        }
        return a;
    }

    /** get_rolename: a parent's title for a child (妈妈/爸爸/家长) or a teacher's subject; written when rolename is sent. */
    JsonObject rolename(Req r) {
        JsonObject o = holder(r);
        String field = r.get("studentid") != null ? "rolename" : "subject";
        String v = r.get("rolename");
        JsonObject a = ok();
        if (v != null) o.addProperty(field, v);
        a.addProperty("rolename", str(o, field));
        return a;
    }

    /** get_avatar: stores the uploaded picture and makes it the avatar. */
    JsonObject avatar(Req r) {
        JsonObject a = ok();
        try {
            JsonObject o = holder(r);
            Upload u = r.files.get("file");
            if (u == null) throw new Fail("请选择头像图片");
            String url = s.store(new Upload(r.get("avatar", u.name), u.bytes), "avatar");
            o.addProperty("avatar", url);
            a.addProperty("avatar", url);
        } catch (Fail f) {
            a = fail(f.getMessage());
            a.addProperty("avatar", ""); // the app reads avatar before it looks at status
        }
        return a;
    }

    /** get_credit: type 0 reads the points, type 1 signs in for today (once a day, +5). */
    JsonObject credit(Req r) {
        JsonObject a = s.account(r);
        boolean signed = today().equals(str(a, "signdate"));
        JsonObject o = ok();
        if ("1".equals(r.get("type"))) {
            if (signed) {
                o.addProperty("info", "今日已签到");
            } else {
                a.addProperty("credit", num(a, "credit") + 5);
                a.addProperty("signdate", today());
                o.addProperty("info", "签到成功，积分+5");
            }
        } else {
            o.addProperty("info", signed ? "今日已签到" : "今日未签到");
        }
        o.addProperty("credit", num(a, "credit"));
        return o;
    }

    /** GET get_scoreshop_nowscore?user_id=<teacher id>: the points, Gson-read with status "1". */
    JsonObject score(Req r) {
        JsonObject t = s.teacher(r.num("user_id", 0));
        JsonObject o = new JsonObject();
        o.addProperty("status", t == null ? "0" : "1");
        o.addProperty("score", t == null ? 0 : num(t, "credit"));
        return o;
    }

    /** GET get_module_is_open?moduleId=: status "1" when the module is switched on. */
    JsonObject moduleOpen(Req r) {
        JsonObject m = s.first("modules", "id", r.get("moduleId"));
        JsonObject o = new JsonObject();
        o.addProperty("status", m != null && flag(m, "open") ? "1" : "0");
        return o;
    }

    /** The home screen's ad slides of one kind (1 parents, 2 teachers) for the school, at most six. */
    JsonObject slides(Req r) {
        JsonArray a = new JsonArray();
        for (JsonObject sl : s.all("slides")) {
            if (a.size() < 6 && str(sl, "type").equals(r.get("type")) && str(sl, "schoolid").equals(r.get("school_id"))) {
                JsonObject o = new JsonObject();
                o.addProperty("id", num(sl, "id"));
                o.addProperty("img_url", str(sl, "img_url"));
                a.add(o);
            }
        }
        JsonObject o = ok();
        o.add("shufflingFigure", a);
        return o;
    }

    JsonObject help(Req r) {
        JsonObject o = ok();
        o.add("news", s.arr("help"));
        return o;
    }

    /** get_version: the newest version of the app, its code, name and download path. */
    JsonObject version(Req r) {
        JsonObject o = s.obj("version").deepCopy();
        o.addProperty("status", "y");
        return o;
    }
}
