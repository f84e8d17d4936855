/*
 * The replacement of the school's server, for development and tests: school notices (send, the
 * sender's list, each receiver's list, read receipts), system notices and the text templates.
 */
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import static schoolserver.SchoolServer.*;

class NoticeApi {

    static void register(SchoolServer s) {
        NoticeApi a = new NoticeApi(s);
        s.actions.put("send_notice", a::send);
        s.actions.put("get_sent_notification_list", a::sentList);
        s.actions.put("get_notification_list", a::list);
        s.actions.put("get_notification_list2", a::systemList);
        s.actions.put("send_notice_statistical_receipt", a::receipt);
        s.actions.put("save_template", a::saveTemplate);
        s.actions.put("get_template_categories", a::categories);
        s.actions.put("get_templates", a::templates);
    }

    private final SchoolServer s;

    private NoticeApi(SchoolServer s) {
        this.s = s;
    }

    /** send_notice: stores the notice with its voice, images and files for each receiver; answers nid. */
    JsonObject send(Req r) {
        JsonObject t = s.teacherOf(r);
        JsonObject n = s.newSend(t, r, "receivernames");
        n.addProperty("title", r.need("title", "请填写标题"));
        n.addProperty("content", r.need("content", "请填写内容"));
        n.addProperty("need_return", r.get("need_return", "0"));
        n.add("attachments", s.attachments(r, "notice"));
        s.arr("notices").add(n);
        JsonObject o = ok();
        o.addProperty("nid", String.valueOf(num(n, "id")));
        o.addProperty("info", "通知发布成功");
        return o;
    }

    /** Receivers who have read (sent the receipt of) an item. */
    static int readCount(JsonObject item) {
        int n = 0;
        JsonObject returns = item.getAsJsonObject("returns");
        for (JsonElement k : item.getAsJsonArray("receivers")) if (returns.has(k.getAsString())) n++;
        return n;
    }

    private static JsonObject item(JsonObject n) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "content", "receiver", "senddate", "title", "sender", "senduserid", "need_return"}) {
            o.add(k, n.get(k));
        }
        o.addProperty("categoryid", 1);
        o.add("attachments", n.get("attachments"));
        return o;
    }

    /** The notices this teacher sent, with how many received and how many read them. */
    JsonObject sentList(Req r) {
        JsonObject t = s.teacherOf(r);
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject n : s.all("notices")) if (num(n, "senduserid") == num(t, "id")) mine.add(n);
        JsonArray a = new JsonArray();
        for (JsonObject n : page(mine, r)) {
            JsonObject o = item(n);
            o.addProperty("total", String.valueOf(n.getAsJsonArray("receivers").size()));
            o.addProperty("read", String.valueOf(readCount(n)));
            a.add(o);
        }
        JsonObject o = ok();
        o.add("notifications", a);
        return o;
    }

    /** The notices one receiver got (type = role, userid = child or teacher id); is_return 1 once read. */
    JsonObject list(Req r) {
        s.session(r);
        String key = userKey(r.get("type", "1"), r.get("userid", "0"));
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject n : s.all("notices")) if (has(n.getAsJsonArray("receivers"), key)) mine.add(n);
        JsonArray a = new JsonArray();
        for (JsonObject n : page(mine, r)) {
            JsonObject o = item(n);
            o.addProperty("is_return", n.getAsJsonObject("returns").has(key) ? 1 : 0);
            a.add(o);
        }
        JsonObject o = ok();
        o.add("notifications", a);
        return o;
    }

    /** System notices (from the seed), for everyone. */
    JsonObject systemList(Req r) {
        JsonArray a = new JsonArray();
        for (JsonObject n : page(s.all("systemNotices"), r)) a.add(n);
        JsonObject o = ok();
        o.add("notifications", a);
        return o;
    }

    /**
     * send_notice_statistical_receipt: the user (type, uid) has read item id. Ids are unique across
     * kinds, so the item is a notice, homework, leave, menu, behaviour note or vote (the user's
     * receipt is kept), or a news article or slide (its read count goes up).
     */
    JsonObject receipt(Req r) {
        s.session(r);
        String id = r.need("id", "缺少id");
        String key = userKey(r.get("type", "1"), r.get("uid", "0"));
        for (String kind : new String[]{"notices", "homeworks", "leaves", "menus", "behaves", "votes"}) {
            JsonObject item = s.first(kind, "id", id);
            if (item != null) {
                if (!item.has("returns")) item.add("returns", new JsonObject());
                JsonObject returns = item.getAsJsonObject("returns");
                if (!returns.has(key)) returns.addProperty(key, now());
                return ok();
            }
        }
        JsonObject news = s.first("news", "id", id);
        if (news != null) {
            news.addProperty("readcount", num(news, "readcount") + 1);
            return ok();
        }
        throw new Fail("没有这条信息");
    }

    // ------------------------------------------------------------------ templates

    /** save_template: the user's own template in a category (6 my notice templates, 7 my homework templates). */
    JsonObject saveTemplate(Req r) {
        String owner = s.ownerKey(r);
        String content = r.need("content", "请填写内容");
        String cat = r.need("category_id", "请选择模板分类");
        if (s.first("templateCategories", "Id", cat) == null) throw new Fail("模板分类不存在");
        JsonObject t = new JsonObject();
        t.addProperty("Id", s.newId());
        t.addProperty("Content", content);
        t.addProperty("TemplateCategoryId", Integer.parseInt(cat));
        t.addProperty("owner", owner);
        s.arr("templates").add(t);
        JsonObject o = ok();
        o.addProperty("info", "模板保存成功");
        return o;
    }

    /** The sub-categories of category_id (1 notices, 2 homework); without it the top ones. */
    JsonObject categories(Req r) {
        s.session(r);
        String parent = r.get("category_id", "0");
        JsonArray a = new JsonArray();
        for (JsonObject c : s.all("templateCategories")) if (parent.equals(str(c, "ParentId"))) a.add(c);
        JsonObject o = ok();
        o.add("data", a);
        return o;
    }

    /** The templates of a category: the school's and the asking user's own. */
    JsonObject templates(Req r) {
        String owner = s.ownerKey(r);
        String cat = r.get("category_id", "1");
        JsonArray a = new JsonArray();
        for (JsonObject t : s.all("templates")) {
            if (cat.equals(str(t, "TemplateCategoryId")) && (!t.has("owner") || owner.equals(str(t, "owner")))) {
                JsonObject o = new JsonObject();
                o.add("Id", t.get("Id"));
                o.add("Content", t.get("Content"));
                o.add("TemplateCategoryId", t.get("TemplateCategoryId"));
                a.add(o);
            }
        }
        JsonObject o = ok();
        o.add("data", a);
        return o;
    }
}
