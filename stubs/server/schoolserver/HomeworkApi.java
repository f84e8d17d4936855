/*
 * The replacement of the school's server, for development and tests: homework (send, the
 * teacher's list, each child's list), leave requests (send, lists, approve, cancel) and class
 * attendance (publish, read and change a day's record).
 */
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import static schoolserver.SchoolServer.*;

class HomeworkApi {

    static void register(SchoolServer s) {
        HomeworkApi a = new HomeworkApi(s);
        s.actions.put("add_homework", a::addHomework);
        s.actions.put("get_assign_homework_list", a::assignedList);
        s.actions.put("get_homework_list", a::homeworkList);
        s.actions.put("send_leave_for_student", a::sendLeave);
        s.actions.put("get_leave_list", a::leaveList);
        s.actions.put("send_audit_leave_for_teacher", a::approveLeave);
        s.actions.put("cancel_leave", a::cancelLeave);
        s.actions.put("send_attendance", a::sendAttendance);
        s.actions.put("get_attendance_list", a::attendanceList);
        s.actions.put("change_attendance", a::changeAttendance);
    }

    private final SchoolServer s;

    private HomeworkApi(SchoolServer s) {
        this.s = s;
    }

    // ------------------------------------------------------------------ homework

    /** add_homework: stores the homework with its voice, images and files for each receiver; answers hwid. */
    JsonObject addHomework(Req r) {
        JsonObject t = s.teacherOf(r);
        JsonObject h = s.newSend(t, r, "receivernames");
        h.addProperty("subject", r.need("subject", "请选择科目"));
        h.addProperty("content", r.need("content", "请填写内容"));
        h.add("attachments", s.attachments(r, "homework"));
        s.arr("homeworks").add(h);
        JsonObject o = ok();
        o.addProperty("hwid", String.valueOf(num(h, "id")));
        o.addProperty("info", "作业发送成功");
        return o;
    }

    private static JsonArray homeworks(List<JsonObject> l) {
        JsonArray a = new JsonArray();
        for (JsonObject h : l) {
            JsonObject o = new JsonObject();
            for (String k : new String[]{"id", "content", "receiver", "senddate", "subject", "senduserid", "sender", "attachments"}) {
                o.add(k, h.get(k));
            }
            a.add(o);
        }
        return a;
    }

    /** The homework this teacher sent. */
    JsonObject assignedList(Req r) {
        JsonObject t = s.teacherOf(r);
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject h : s.all("homeworks")) if (num(h, "senduserid") == num(t, "id")) mine.add(h);
        JsonObject o = ok();
        o.add("homeworks", homeworks(page(mine, r)));
        return o;
    }

    /** The homework one child (userid) received. */
    JsonObject homeworkList(Req r) {
        s.session(r);
        String key = userKey("1", r.get("userid", "0"));
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject h : s.all("homeworks")) if (has(h.getAsJsonArray("receivers"), key)) mine.add(h);
        JsonObject o = ok();
        o.add("homeworks", homeworks(page(mine, r)));
        return o;
    }

    // ------------------------------------------------------------------ leave

    /** The teacher ids in the picker's JSON text {"students":"", "teachers":"12, 13"}. */
    private static JsonArray teacherIds(String json) {
        JsonArray a = new JsonArray();
        for (String k : receivers(json)) if (k.startsWith("T")) a.add(Integer.parseInt(k.substring(1)));
        return a;
    }

    private String names(JsonArray ids) {
        StringBuilder b = new StringBuilder();
        for (JsonElement e : ids) {
            JsonObject t = s.teacher(e.getAsInt());
            if (t != null) b.append(b.length() > 0 ? "," : "").append(str(t, "name"));
        }
        return b.toString();
    }

    /** send_leave_for_student: a parent asks leave for a child from the tea_one teachers, copying tea_zero. */
    JsonObject sendLeave(Req r) {
        JsonObject p = s.parentOf(r);
        JsonObject st = s.student(r.num("uid", 0));
        if (st == null || !has(p.getAsJsonArray("children"), str(st, "id"))) throw new Fail("请先选择孩子");
        JsonArray to = teacherIds(r.get("tea_one"));
        if (to.size() == 0) throw new Fail("请填写请假信息接收人");
        JsonObject l = new JsonObject();
        l.addProperty("id", s.newId());
        l.addProperty("studentid", num(st, "id"));
        l.addProperty("parentid", num(p, "userid"));
        l.addProperty("student_name", r.get("student_name", str(st, "name")));
        l.addProperty("start_time", r.need("start_time", "请填写请假开始日期"));
        l.addProperty("end_time", r.need("end_time", "请填写请假结束日期"));
        l.addProperty("leave_type", r.get("leave_type", ""));
        l.addProperty("content", r.need("content", "请填写请假理由"));
        l.addProperty("is_all_day", r.get("is_all_day", "0"));
        l.add("tea_one", to);
        l.add("tea_zero", teacherIds(r.get("tea_zero")));
        l.addProperty("status", "0"); // 0 waiting, 1 approved, 2 cancelled
        l.addProperty("add_date", now());
        l.add("attachments", s.attachments(r, "leave"));
        l.add("returns", new JsonObject());
        s.arr("leaves").add(l);
        JsonObject o = ok();
        o.addProperty("info", "提交成功");
        return o;
    }

    /** A child's requests (type 1, userid = child), or those sent or copied to a teacher (userid = teacher id). */
    JsonObject leaveList(Req r) {
        s.session(r);
        boolean parent = "1".equals(r.get("type", "1"));
        int uid = r.num("userid", 0);
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject l : s.all("leaves")) {
            if (parent ? num(l, "studentid") == uid
                    : has(l.getAsJsonArray("tea_one"), String.valueOf(uid)) || has(l.getAsJsonArray("tea_zero"), String.valueOf(uid))) {
                mine.add(l);
            }
        }
        JsonArray a = new JsonArray();
        for (JsonObject l : page(mine, r)) {
            JsonObject st = s.student(num(l, "studentid"));
            JsonObject o = new JsonObject();
            for (String k : new String[]{"id", "add_date", "start_time", "end_time", "leave_type", "content", "student_name", "status", "is_all_day", "attachments"}) {
                o.add(k, l.get(k));
            }
            o.addProperty("tea_one", names(l.getAsJsonArray("tea_one")));
            o.addProperty("tea_zero", names(l.getAsJsonArray("tea_zero")));
            o.addProperty("is_teacher", !parent && has(l.getAsJsonArray("tea_one"), String.valueOf(uid)) ? "1" : "0");
            o.addProperty("hxname", st == null ? "" : s.hxStudent(st));
            o.addProperty("avatar", str(st, "avatar"));
            o.addProperty("username", str(st, "name") + str(st, "rolename"));
            a.add(o);
        }
        JsonObject o = ok();
        o.add("leave", a);
        return o;
    }

    /** send_audit_leave_for_teacher: a teacher the request was sent to approves it. */
    JsonObject approveLeave(Req r) {
        JsonObject t = s.teacherOf(r);
        JsonObject l = s.first("leaves", "id", r.get("id"));
        if (l == null) throw new Fail("请假信息不存在");
        if (!has(l.getAsJsonArray("tea_one"), str(t, "id"))) throw new Fail("您不是该请假的审批人");
        if ("2".equals(str(l, "status"))) throw new Fail("该请假已取消");
        l.addProperty("status", "1");
        l.addProperty("auditor", num(t, "id"));
        l.addProperty("audit_date", now());
        JsonObject o = ok();
        o.addProperty("nid", num(l, "id"));
        o.addProperty("info", "已同意");
        return o;
    }

    /** cancel_leave: by id (the list's cancel button sends nothing else). */
    JsonObject cancelLeave(Req r) {
        JsonObject l = s.first("leaves", "id", r.get("id"));
        if (l == null) throw new Fail("请假信息不存在");
        if ("2".equals(str(l, "status"))) throw new Fail("该请假已取消");
        l.addProperty("status", "2");
        JsonObject o = ok();
        o.addProperty("info", "已取消");
        return o;
    }

    // ------------------------------------------------------------------ attendance

    /** One day's record: child id -> checked. */
    private JsonObject day(String date) {
        JsonObject all = s.obj("attendance");
        if (!all.has(date)) all.add(date, new JsonObject());
        return all.getAsJsonObject(date);
    }

    /** send_attendance: today's record of the class the teacher heads: the listed children checked, the others not. */
    JsonObject sendAttendance(Req r) {
        JsonObject t = s.teacherOf(r);
        List<String> checked = Arrays.asList(r.get("receivers", "").replace(" ", "").split(","));
        JsonObject d = day(today());
        for (JsonObject st : s.all("students")) {
            if (str(st, "classid").equals(str(t, "headof"))) d.addProperty(str(st, "id"), false);
        }
        for (String id : checked) if (!id.isEmpty()) d.addProperty(id, true);
        JsonObject o = ok();
        o.addProperty("info", "考勤发布成功");
        return o;
    }

    /** The children of the teacher's classes checked on daytime, as comma-separated ids. */
    JsonObject attendanceList(Req r) {
        JsonObject t = s.teacherOf(r);
        String date = r.need("daytime", "请选择日期");
        Set<String> classes = AccountApi.classesOf(t);
        JsonObject d = s.obj("attendance").has(date) ? day(date) : new JsonObject();
        StringBuilder b = new StringBuilder();
        for (JsonObject st : s.all("students")) {
            String id = str(st, "id");
            if (classes.contains(str(st, "classid")) && d.has(id) && d.get(id).getAsBoolean()) {
                b.append(b.length() > 0 ? "," : "").append(id);
            }
        }
        JsonObject o = ok();
        o.addProperty("students", b.toString());
        return o;
    }

    /** change_attendance: students and state (t/f) at the same positions, for daytime. */
    JsonObject changeAttendance(Req r) {
        s.teacherOf(r);
        String date = r.need("daytime", "请选择日期");
        String[] ids = r.get("students", "").split(","), state = r.get("state", "").split(",");
        if (ids.length != state.length) throw new Fail("考勤数据不完整");
        JsonObject d = day(date);
        for (int i = 0; i < ids.length; i++) if (!ids[i].trim().isEmpty()) d.addProperty(ids[i].trim(), "t".equals(state[i].trim()));
        JsonObject o = ok();
        o.addProperty("info", "考勤修改成功");
        return o;
    }
}
