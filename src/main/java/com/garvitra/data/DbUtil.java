/*
 * Keeps a local SQLite copy of students, teachers, contact groups and users, notification
 * summaries, notifications, homework, behave records, daily menus, news, attachments and votes,
 * and maps rows to and from the model objects' public fields. All database work goes through one
 * writable handle opened in the constructor. Several writers check for an existing row by _id and
 * then update or insert it, and the list versions run that per item inside one transaction so a
 * failure rolls back the whole batch. Group ids written by addUserContact are the keys that later
 * user and group queries filter on. Readers differ on empty results: null, an empty list, or a
 * blank object.
 */
package com.garvitra.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garvitra.model.Attachment;
import com.garvitra.model.Behave;
import com.garvitra.model.DailyMenu;
import com.garvitra.model.HomeWork;
import com.garvitra.model.News;
import com.garvitra.model.Notification;
import com.garvitra.model.NotificationItem;
import com.garvitra.model.Student;
import com.garvitra.model.Teacher;
import com.garvitra.model.User;
import com.garvitra.model.UserContact;
import com.garvitra.model.Vote;
import com.garvitra.model.VoteOption;

import java.util.ArrayList;
import java.util.List;

public class DbUtil  {
    /**
     * Shared by every query and write; the batch writers begin transactions on this same handle,
     * so the single-item upserts they call run inside that transaction.
     */
    private SQLiteDatabase db;

    /**
     * The writable handle is obtained once, at construction, so a failure to open the database
     * surfaces here rather than on the first query.
     */
    public DbUtil(Context context) {
        DbHelper helper = new DbHelper(context);
        db = helper.getWritableDatabase();
    }

    /**
     * Writes the student with its own _Id as the row key, so the local row carries the same id as
     * the object. db.insert returns -1 instead of throwing when a row cannot be written, and that
     * result is not read here, so when the id may already be stored use hasStudent and
     * updateStudent instead.
     */
    public void addStudent(Student student) {
        ContentValues values = new ContentValues();
        values.put("_id", student._Id);
        values.put("name", student.Name);
        values.put("avatar", student.Avatar);
        values.put("mobile", student.Mobile);
        values.put("schoolid", student.SchoolId);
        values.put("schoolname", student.SchoolName);
        values.put("gradeid", student.GradeId);
        values.put("gradename", student.GradeName);
        values.put("classid", student.ClassId);
        values.put("classname", student.ClassName);
        values.put("rolename", student.RoleName);
        values.put("ispush", student.IsPush);
        values.put("cardid", student.CardId);
        values.put("cardpwd", student.CardPwd);
        values.put("hxname", student.HXName);
        values.put("hxpwd",student.HXPwd);
        db.insert("student", null, values);
    }

    /**
     * Exact match on mobile through a bound argument; every matching row is returned in cursor
     * order, and the result is an empty list, never null, when none match.
     */
    public List<Student> getStudentByMobile(String mobile) {
        List<Student> students = new ArrayList<Student>();
        Cursor c = db.query("student", null, " mobile = ?", new String[]{mobile}, null, null, null);
        while (c.moveToNext()) {
            students.add(initStudent(c));
        }
        c.close();
        return students;
    }

    /**
     * Rewrites every column except _id on the row whose _id equals student._Id; when no such row
     * exists nothing changes and no row is added.
     */
    public void updateStudent(Student student) {
        ContentValues values = new ContentValues();
        values.put("name", student.Name);
        values.put("avatar", student.Avatar);
        values.put("mobile", student.Mobile);
        values.put("schoolid", student.SchoolId);
        values.put("schoolname", student.SchoolName);
        values.put("gradeid", student.GradeId);
        values.put("gradename", student.GradeName);
        values.put("classid", student.ClassId);
        values.put("classname", student.ClassName);
        values.put("rolename", student.RoleName);
        values.put("ispush", student.IsPush);
        values.put("cardid", student.CardId);
        values.put("cardpwd", student.CardPwd);
        values.put("hxname", student.HXName);
        values.put("hxpwd",student.HXPwd);
        db.update("student", values, "_id = ?", new String[]{String.valueOf(student._Id)});
    }

    /**
     * True when at least one student row has this _id; moveToFirst fails on an empty result, which
     * gives false.
     */
    public boolean hasStudent(int userId) {
        Cursor c = db.query("student", null, "_id = ?", new String[]{String.valueOf(userId)}, null, null, null);
        if (c != null && c.moveToFirst()) {
            return true;
        }
        return false;
    }

    /**
     * Deleting an id that is not stored removes zero rows and raises no error.
     */
    public void deleteStudent(int studentId) {
        db.delete("student", "_id = ?", new String[]{String.valueOf(studentId)});
    }

    /**
     * A null where clause deletes every row of the named table; the name is used as given, so it
     * must be an existing table or the delete throws.
     */
    public void deleteAll(String tableName) {
        db.delete(tableName, null, null);
    }

    /**
     * Never returns null: when no row matches, the blank Student created first is returned, so a
     * missing student can only be told apart by its field values.
     */
    public Student getLoginedStudent(int studentId) {
        Student student = new Student();
        Cursor c = db.query("student", null, "_id = ?", new String[]{String.valueOf(studentId)}, null, null, null);
        if (c.moveToFirst()) {
            student = initStudent(c);
        }
        c.close();
        return student;
    }

    /**
     * Reads the cursor's current row by column name, so the cursor must already sit on a row and
     * the query must have selected the student columns, as the select-all queries here do;
     * getColumnIndex gives -1 for a missing column and the getter then fails.
     */
    private Student initStudent(Cursor c) {
        Student student = new Student();
        student._Id = c.getInt(c.getColumnIndex("_id"));
        student.Avatar = c.getString(c.getColumnIndex("avatar"));
        student.Name = c.getString(c.getColumnIndex("name"));
        student.Mobile = c.getString(c.getColumnIndex("mobile"));
        student.SchoolId = c.getString(c.getColumnIndex("schoolid"));
        student.SchoolName = c.getString(c.getColumnIndex("schoolname"));
        student.GradeId = c.getString(c.getColumnIndex("gradeid"));
        student.GradeName = c.getString(c.getColumnIndex("gradename"));
        student.ClassId = c.getString(c.getColumnIndex("classid"));
        student.ClassName = c.getString(c.getColumnIndex("classname"));
        student.RoleName = c.getString(c.getColumnIndex("rolename"));
        student.IsPush = c.getString(c.getColumnIndex("ispush"));
        student.CardId = c.getString(c.getColumnIndex("cardid"));
        student.CardPwd = c.getString(c.getColumnIndex("cardpwd"));
        student.HXName = c.getString(c.getColumnIndex("hxname"));
        student.HXPwd = c.getString((c.getColumnIndex("hxpwd")));
        return student;
    }

    /**
     * Same pattern as addStudent for the teacher table; teacher rows hold userid, subjectid and
     * typeid instead of the student's grade, class and card columns, and the same unchecked insert
     * result applies.
     */
    public void addTeacher(Teacher teacher) {
        ContentValues values = new ContentValues();
        values.put("_id", teacher._Id);
        values.put("userid", teacher.UserId);
        values.put("name", teacher.Name);
        values.put("avatar", teacher.Avatar);
        values.put("mobile", teacher.Mobile);
        values.put("schoolid", teacher.SchoolId);
        values.put("schoolname", teacher.SchoolName);
        values.put("subjectid", teacher.SubjectId);
        values.put("typeid", teacher.TypeId);
        values.put("ispush", teacher.IsPush);
        values.put("hxname", teacher.HXName);
        values.put("hxpwd", teacher.HXPwd);
        db.insert("teacher", null, values);
    }

    /**
     * Matches by _id only; UserId is an ordinary column here and is overwritten like the rest.
     */
    public void updateTeacher(Teacher teacher) {
        ContentValues values = new ContentValues();
        values.put("userid", teacher.UserId);
        values.put("name", teacher.Name);
        values.put("avatar", teacher.Avatar);
        values.put("mobile", teacher.Mobile);
        values.put("schoolid", teacher.SchoolId);
        values.put("schoolname", teacher.SchoolName);
        values.put("subjectid", teacher.SubjectId);
        values.put("typeid", teacher.TypeId);
        values.put("ispush", teacher.IsPush);
        values.put("hxname", teacher.HXName);
        values.put("hxpwd", teacher.HXPwd);
        db.update("teacher", values, "_id = ?", new String[]{String.valueOf(teacher._Id)});
    }

    /**
     * The parameter is compared with _id, not the userid column, so pass the value stored as _Id
     * by addTeacher.
     */
    public boolean hasTeacher(int userId) {
        Cursor c = db.query("teacher", null, "_id = ?", new String[]{String.valueOf(userId)}, null, null, null);
        if (c != null && c.moveToFirst()) {
            return true;
        }
        return false;
    }

    /**
     * Matches on _id, as hasTeacher does.
     */
    public void deleteTeacher(int userId) {
        db.delete("teacher", "_id = ?", new String[]{String.valueOf(userId)});
    }

    /**
     * Like getLoginedStudent, this yields a blank Teacher rather than null when no row has this
     * _id.
     */
    public Teacher getLoginedTeacher(int userId) {
        Teacher teacher = new Teacher();
        Cursor c = db.query("teacher", null, "_id = ?", new String[]{String.valueOf(userId)}, null, null, null);
        if (c.moveToFirst()) {
            teacher = initTeacher(c);
        }
        return teacher;
    }

    /**
     * Maps the current cursor row; UserId is read as a string here, whereas the user table's
     * userid is read with getInt elsewhere in this class.
     */
    private Teacher initTeacher(Cursor c) {
        Teacher teacher = new Teacher();
        teacher._Id = c.getInt(c.getColumnIndex("_id"));
        teacher.Avatar = c.getString(c.getColumnIndex("avatar"));
        teacher.Name = c.getString(c.getColumnIndex("name"));
        teacher.Mobile = c.getString(c.getColumnIndex("mobile"));
        teacher.SchoolId = c.getString(c.getColumnIndex("schoolid"));
        teacher.SchoolName = c.getString(c.getColumnIndex("schoolname"));
        teacher.UserId = c.getString(c.getColumnIndex("userid"));
        teacher.SubjectId = c.getString(c.getColumnIndex("subjectid"));
        teacher.TypeId = c.getString(c.getColumnIndex("typeid"));
        teacher.IsPush = c.getString(c.getColumnIndex("ispush"));
        teacher.HXName = c.getString(c.getColumnIndex("hxname"));
        teacher.HXPwd = c.getString(c.getColumnIndex("hxpwd"));
        return teacher;
    }

    /**
     * Replaces the whole contact directory: both tables are emptied and refilled in one
     * transaction, so if any statement throws, the exception is printed, setTransactionSuccessful
     * is skipped and endTransaction rolls back the deletes too, leaving the previous directory in
     * place. Every UserContact and User passed in gets its new local _Id written back onto the
     * object.
     */
    public void addUserContact(List<UserContact> contacts) {
        db.beginTransaction();
        try {
            // Both tables are cleared because user rows point at usercontact rows through the
            // local id assigned below; leaving either would mix old and new ids.
            deleteAll("usercontact");
            deleteAll("user");
            for (UserContact c : contacts) {
                // Only grpname and grpid are stored; the group's _id is assigned by SQLite and
                // read back next.
                db.execSQL("insert into usercontact (grpname, grpid) values (?, ?)", new Object[]{c.GrpName, c.GrpId});
                // last_insert_rowid() belongs to this connection, so it returns the id of the
                // insert just above; selecting it from usercontact yields one identical row per
                // stored group, and only the first is read. With three groups stored the cursor
                // holds three copies of the same id.
                Cursor cursor = db.rawQuery("select last_insert_rowid() from usercontact", null);
                if (cursor != null && cursor.moveToFirst()) {
                    c._Id = cursor.getInt(0);
                }
                if (cursor != null) {
                    cursor.close();
                }
                // c.Users must not be null, or this loop throws and the whole refresh is rolled
                // back. Each user's usercontactid is the group's new local _Id, not its grpid, and
                // that is the value the group filters in getUserByName and getUserContact match
                // against.
                for (User u : c.Users) {
                    db.execSQL("insert into user (typeid, name, avatar, hxname, hxpwd, userid, contactid, usercontactid, rolename, remark) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                            new Object[]{u.TypeId, u.Name, u.Avatar, u.HXName, u.HXPwd, u.UserId, u.ContactId, c._Id, u.RoleName, u.Remark});
                    // Same read-back as for the group, so each User object learns its local row
                    // id.
                    Cursor cursor2 = db.rawQuery("select last_insert_rowid() from user", null);
                    if (cursor2 != null && cursor2.moveToFirst()) {
                        u._Id = cursor2.getInt(0);
                    }
                    if (cursor2 != null) {
                        cursor2.close();
                    }
                }
            }
            // Reached only when every insert succeeded; without it endTransaction discards all
            // changes, including the deletes.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Upserts one user keyed on the triple contactid, typeid and userid rather than on _id. On a
     * match its _id is copied into user._Id and the row is rewritten with usercontactid forced to
     * 0, detaching it from any group; otherwise a new row is inserted with user.UserContactId as
     * given, and user._Id is not updated because no id is read back.
     */
    public void updateUser(User user) {
        String sql = "select * from user where contactid = " + user.ContactId + " and typeid = " + user.TypeId + " and userid = " + user.UserId;
        Cursor c = db.rawQuery(sql, null);
        String statement = "";
        Object[] args;
        if (c.moveToFirst()) {
            user._Id = c.getInt(c.getColumnIndex("_id"));
            c.close();
            statement = "update user set typeid = ?, name = ?, avatar = ?, contactid = ?, hxname = ?, hxpwd = ?, userid = ?"
                    + ", usercontactid = 0, rolename = ?, remark = ? where _id = ?";
            args = new Object[]{user.TypeId, user.Name, user.Avatar, user.ContactId, user.HXName, user.HXPwd, user.UserId,
                    user.RoleName, user.Remark, user._Id};
        } else {
            statement = "insert into user (typeid, name, avatar, contactid, hxname, hxpwd, userid, usercontactid, rolename, remark) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            args = new Object[]{user.TypeId, user.Name, user.Avatar, user.ContactId, user.HXName, user.HXPwd, user.UserId,
                    user.UserContactId, user.RoleName, user.Remark};
        }
        db.execSQL(statement, args);
    }

    /**
     * Looks up by local _id and, unlike getUserByContactId, returns null when no row exists.
     */
    public User getUser(long userId) {
        String sql = "select * from user where _id = " + userId;
        Cursor c = db.rawQuery(sql, null);
        User user = null;
        if (c.moveToFirst()) {
            user = new User();
            user._Id = c.getInt(c.getColumnIndex("_id"));
            user.Name = c.getString(c.getColumnIndex("name"));
            user.Avatar = c.getString(c.getColumnIndex("avatar"));
            user.ContactId = c.getInt(c.getColumnIndex("contactid"));
            user.Remark = c.getString(c.getColumnIndex("remark"));
            user.RoleName = c.getString(c.getColumnIndex("rolename"));
            user.TypeId = c.getInt(c.getColumnIndex("typeid"));
            user.UserContactId = c.getInt(c.getColumnIndex("usercontactid"));
            user.HXName = c.getString(c.getColumnIndex("hxname"));
            user.HXPwd= c.getString(c.getColumnIndex("hxpwd"));
            user.UserId = c.getInt(c.getColumnIndex("userid"));
        }
        c.close();
        return user;
    }
    
    /**
     * Substring search on both name and remark: name "li" becomes the pattern "%li%", matching a
     * name "Li Lei" or a remark "Lily", since SQLite LIKE ignores case for ASCII letters. Any % or
     * _ inside name keeps its wildcard meaning. grpId 0 searches all users; any other value is
     * compared with usercontactid, the local usercontact _id assigned by addUserContact. An empty
     * list is returned when nothing matches.
     */
    public List<User> getUserByName(String name, long grpId){
    	 List<User> users = new ArrayList<User>();
    	 String sql = "select * from user where (name like ? or remark like ?)";
    	 String pattern = "%" + name + "%";
    	 if(grpId != 0){
    		 sql += " and usercontactid = " + grpId;
    	 }
    	 // The two placeholders both receive the same pattern, the first for name and the second
    	 // for remark.
    	 Cursor c = db.rawQuery(sql, new String[]{pattern, pattern});
    	 while (c.moveToNext()) {
    		 User user = new User();
             user._Id = c.getInt(c.getColumnIndex("_id"));
             user.Name = c.getString(c.getColumnIndex("name"));
             user.Avatar = c.getString(c.getColumnIndex("avatar"));
             user.ContactId = c.getInt(c.getColumnIndex("contactid"));
             user.Remark = c.getString(c.getColumnIndex("remark"));
             user.RoleName = c.getString(c.getColumnIndex("rolename"));
             user.TypeId = c.getInt(c.getColumnIndex("typeid"));
             user.UserContactId = c.getInt(c.getColumnIndex("usercontactid"));
             user.UserId = c.getInt(c.getColumnIndex("userid"));
             user.HXName = c.getString(c.getColumnIndex("hxname"));
             user.HXPwd = c.getString(c.getColumnIndex("hxpwd"));
             users.add(user);
    	 }
    	 c.close();
    	 return users;
    }
 
    /**
     * Returns the first row with this typeid and contactid, or a blank User, never null, when none
     * exists; if several rows share the pair, which comes first is up to SQLite.
     */
    public User getUserByContactId(int typeId, int contactId){
        User user = new User();
        String sql = "select * from user where typeid = " + typeId + " and contactid = " + contactId;
        Cursor c = db.rawQuery(sql, null);
        if (c.moveToNext()) {
            user._Id = c.getInt(c.getColumnIndex("_id"));
            user.Name = c.getString(c.getColumnIndex("name"));
            user.Avatar = c.getString(c.getColumnIndex("avatar"));
            user.ContactId = c.getInt(c.getColumnIndex("contactid"));
            user.Remark = c.getString(c.getColumnIndex("remark"));
            user.RoleName = c.getString(c.getColumnIndex("rolename"));
            user.TypeId = c.getInt(c.getColumnIndex("typeid"));
            user.UserContactId = c.getInt(c.getColumnIndex("usercontactid"));
            user.HXName = c.getString(c.getColumnIndex("hxname"));
            user.HXPwd = c.getString(c.getColumnIndex("hxpwd"));
            user.UserId = c.getInt(c.getColumnIndex("userid"));
        }
        c.close();
        return user;
    }

    /**
     * ids is placed verbatim inside IN (...), so it must be a comma-separated list of numbers:
     * "3,7" selects the groups whose server grpid is 3 or 7. Each group found is filled with its
     * members.
     */
    public List<UserContact> getUserContact(String ids) { // 根据组ID数组查询
        List<UserContact> contacts = new ArrayList<UserContact>();
        String sql = "select * from usercontact where grpid in (" + ids + ")";
        Cursor c = db.rawQuery(sql, null);
        // The count check only skips the loop; contacts is already an empty list, so no match
        // still returns an empty list rather than null.
        if (c.getCount() > 0) {
            while (c.moveToNext()) {
                UserContact contact = new UserContact();
                contact._Id = c.getInt(c.getColumnIndex("_id"));
                contact.GrpId = c.getInt(c.getColumnIndex("grpid"));
                contact.GrpName = c.getString(c.getColumnIndex("grpname"));
                // Members are found by the group's local _id, because that is what addUserContact
                // stored in usercontactid; no ordering is applied here, unlike
                // getUserContact(long).
                sql = "select * from user where usercontactid = ?";
                Cursor userCursor = db.rawQuery(sql, new String[]{String.valueOf(contact._Id)});
                // Users is assigned only when the group has members; for an empty group it keeps
                // whatever value a new UserContact starts with.
                if (userCursor.getCount() > 0) {
                    contact.Users = new ArrayList<User>();
                    while (userCursor.moveToNext()) {
                        User user = new User();
                        user._Id = userCursor.getInt(userCursor.getColumnIndex("_id"));
                        user.Avatar = userCursor.getString(userCursor.getColumnIndex("avatar"));
                        user.Name = userCursor.getString(userCursor.getColumnIndex("name"));
                        user.ContactId = userCursor.getInt(userCursor.getColumnIndex("contactid"));
                        user.RoleName = userCursor.getString(userCursor.getColumnIndex("rolename"));
                        user.TypeId = userCursor.getInt(userCursor.getColumnIndex("typeid"));
                        user.UserId = userCursor.getInt(userCursor.getColumnIndex("userid"));
                        user.UserContactId = userCursor.getInt(userCursor.getColumnIndex("usercontactid"));
                        user.Remark = userCursor.getString(userCursor.getColumnIndex("remark"));
                        user.HXName = userCursor.getString(userCursor.getColumnIndex("hxname"));
                        user.HXPwd = userCursor.getString(userCursor.getColumnIndex("hxpwd"));
                        contact.Users.add(user);
                    }
                }
                userCursor.close();
                contacts.add(contact);
            }
        }
        c.close();
        return contacts;
    }

    /**
     * groupId is compared with the local _id of usercontact, not with grpid, so it takes an id
     * from an earlier read; 0 lists every group. Groups are ordered by grpname and their members
     * by name using COLLATE LOCALIZED, Android's collation for the device locale.
     */
    public List<UserContact> getUserContact(long groupId) { // 根据组ID查询
        List<UserContact> contacts = new ArrayList<UserContact>();
        String sql = "";
        if (groupId != 0) {
            sql = "select * from usercontact where _id = " + groupId + "  ORDER BY grpname COLLATE LOCALIZED";
        } else {
            sql = "select * from usercontact  ORDER BY grpname COLLATE LOCALIZED";
        }
        Cursor c = db.rawQuery(sql, null);
        if (c.getCount() > 0) {
            // A fresh empty list replaces the one created above; either way the method returns an
            // empty list, not null, when no group matches.
            contacts = new ArrayList<UserContact>();
            while (c.moveToNext()) {
                UserContact contact = new UserContact();
                contact._Id = c.getInt(c.getColumnIndex("_id"));
                contact.GrpId = c.getInt(c.getColumnIndex("grpid"));
                contact.GrpName = c.getString(c.getColumnIndex("grpname"));
                sql = "select * from user where usercontactid = ?  ORDER BY name COLLATE LOCALIZED";
                Cursor userCursor = db.rawQuery(sql, new String[]{String.valueOf(contact._Id)});
                if (userCursor.getCount() > 0) {
                    contact.Users = new ArrayList<User>();
                    while (userCursor.moveToNext()) {
                        User user = new User();
                        user._Id = userCursor.getInt(userCursor.getColumnIndex("_id"));
                        user.Avatar = userCursor.getString(userCursor.getColumnIndex("avatar"));
                        user.Name = userCursor.getString(userCursor.getColumnIndex("name"));
                        user.ContactId = userCursor.getInt(userCursor.getColumnIndex("contactid"));
                        user.RoleName = userCursor.getString(userCursor.getColumnIndex("rolename"));
                        user.TypeId = userCursor.getInt(userCursor.getColumnIndex("typeid"));
                        user.UserId = userCursor.getInt(userCursor.getColumnIndex("userid"));
                        user.UserContactId = userCursor.getInt(userCursor.getColumnIndex("usercontactid"));
                        user.Remark = userCursor.getString(userCursor.getColumnIndex("remark"));
                        user.HXName = userCursor.getString(userCursor.getColumnIndex("hxname"));
                        user.HXPwd = userCursor.getString(userCursor.getColumnIndex("hxpwd"));
                        contact.Users.add(user);
                    }
                }
                userCursor.close();
                contacts.add(contact);
            }
        }
        c.close();
        return contacts;
    }

    /**
     * roleType 1 selects only this user and role's type 1 rows; any other value selects their rows
     * of every other type plus every row with userid 0. Because that OR sits outside the
     * parentheses, userid 0 rows are included whatever their roleid. Rows come newest lastsenddate
     * first. Returns null, not an empty list, when nothing matches or the query throws.
     */
    public List<NotificationItem> getNotificationItemList(int userId, int roleId, int roleType) {
        List<NotificationItem> items = null;
        try {
            String sql = "";
            if (roleType == 1) {
                sql = "select * from notificationitem where (userid = " + userId + " and roleid = " + roleId + " and type = 1) order by lastsenddate desc";
            } else {
                sql = "select * from notificationitem where (userid = " + userId + " and roleid = " + roleId + " and type != 1) or userid = 0 order by lastsenddate desc";
            }
            Cursor c = db.rawQuery(sql, null);
            if (c.getCount() > 0) {
                items = new ArrayList<NotificationItem>();
                while (c.moveToNext()) {
                    NotificationItem item = new NotificationItem();
                    item._Id = c.getInt(c.getColumnIndex("_id"));
                    item.Title = c.getString(c.getColumnIndex("title"));
                    item.Content = c.getString(c.getColumnIndex("content"));
                    item.LastSendDate = c.getString(c.getColumnIndex("lastsenddate"));
                    item.Type = c.getInt(c.getColumnIndex("type"));
                    item.MsgType = c.getInt(c.getColumnIndex("msgtype"));
                    item.RoleId = c.getInt(c.getColumnIndex("roleid"));
                    item.UserId = c.getInt(c.getColumnIndex("userid"));
                    item.ContactRoleId = c.getInt(c.getColumnIndex("contactroleid"));
                    item.ContactUserId = c.getInt(c.getColumnIndex("contactid"));
                    item.Count = c.getInt(c.getColumnIndex("count"));
                    item.Avatar = c.getString(c.getColumnIndex("avatar"));
                    item.HXName = c.getString(c.getColumnIndex("hxname"));
                    items.add(item);
                }
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Pages are numbered from 1 and hold 15 rows: pageIndex 1 gives offset 0, and pageIndex 3
     * gives offset (3 - 1) * 15 = 30, i.e. rows 31 to 45 by lastsenddate descending. Unlike
     * getNotificationItemList there is no type filter, so all of this user and role's rows and
     * every userid 0 row are paged together. Null marks an empty page or a failed query.
     */
    public List<NotificationItem> getNotificationItemListByPage(int userId, int roleId, int pageIndex) {
        List<NotificationItem> items = null;
        try {
            // Changing this size shifts which rows every pageIndex covers, since the offset is
            // computed from it.
            int pageSize = 15;
            String sql = "select * from notificationitem where (userid = " + userId + " and roleid = " + roleId + ") or userid = 0 order by lastsenddate " +
                    "desc LIMIT " + pageSize + " offset " + (pageIndex - 1) * pageSize;
            Cursor c = db.rawQuery(sql, null);
            if (c.getCount() > 0) {
                items = new ArrayList<NotificationItem>();
                while (c.moveToNext()) {
                    NotificationItem item = new NotificationItem();
                    item._Id = c.getInt(c.getColumnIndex("_id"));
                    item.Title = c.getString(c.getColumnIndex("title"));
                    item.Content = c.getString(c.getColumnIndex("content"));
                    item.LastSendDate = c.getString(c.getColumnIndex("lastsenddate"));
                    item.Type = c.getInt(c.getColumnIndex("type"));
                    item.MsgType = c.getInt(c.getColumnIndex("msgtype"));
                    item.RoleId = c.getInt(c.getColumnIndex("roleid"));
                    item.UserId = c.getInt(c.getColumnIndex("userid"));
                    item.ContactRoleId = c.getInt(c.getColumnIndex("contactroleid"));
                    item.ContactUserId = c.getInt(c.getColumnIndex("contactid"));
                    item.Count = c.getInt(c.getColumnIndex("count"));
                    item.Avatar = c.getString(c.getColumnIndex("avatar"));
                    item.HXName = c.getString(c.getColumnIndex("hxname"));
                    items.add(item);
                }
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * When no row has this _id the result is a blank item with default field values, not null.
     */
    public NotificationItem getNotificationItem(int itemId) {
        NotificationItem item = new NotificationItem();
        String sql = "select * from notificationitem where _id = " + itemId;
        Cursor c = db.rawQuery(sql, null);
        if (c.moveToFirst()) {
            item._Id = c.getInt(c.getColumnIndex("_id"));
            item.Title = c.getString(c.getColumnIndex("title"));
            item.Content = c.getString(c.getColumnIndex("content"));
            item.LastSendDate = c.getString(c.getColumnIndex("lastsenddate"));
            item.Type = c.getInt(c.getColumnIndex("type"));
            item.MsgType = c.getInt(c.getColumnIndex("msgtype"));
            item.RoleId = c.getInt(c.getColumnIndex("roleid"));
            item.UserId = c.getInt(c.getColumnIndex("userid"));
            item.ContactRoleId = c.getInt(c.getColumnIndex("contactroleid"));
            item.ContactUserId = c.getInt(c.getColumnIndex("contactid"));
            item.Count = c.getInt(c.getColumnIndex("count"));
            item.Avatar = c.getString(c.getColumnIndex("avatar"));
            item.HXName = c.getString(c.getColumnIndex("hxname"));
        }
        c.close();
        return item;
    }

    /**
     * Overwrites the stored count with the given value rather than adding to it, so passing 0
     * resets it.
     */
    public void updateNotificationItemCount(int itemId, int count) {
        String sql = "update notificationitem set count = " + count + " where _id = " + itemId;
        db.execSQL(sql);
    }

    /**
     * Fills only the columns read below; ReceiverUserId, Total and Read keep their defaults. A
     * missing row or a query error returns a blank Notification rather than null, and if several
     * rows matched the last one read would win.
     */
    public Notification getNotificationById(int id) {
        Notification not = new Notification();
        try {
            String sql = "select * from notification where _id = " + id;
            Cursor c = db.rawQuery(sql, null);
            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    not._Id = c.getInt(c.getColumnIndex("_id"));
                    not.Title = c.getString(c.getColumnIndex("title"));
                    not.Content = c.getString(c.getColumnIndex("content"));
                    not.SendUserId = c.getInt(c.getColumnIndex("senduserid"));
                    not.Type = c.getInt(c.getColumnIndex("type"));
                    not.Sender = c.getString(c.getColumnIndex("sender"));
                    not.Receiver = c.getString(c.getColumnIndex("receiver"));
                    not.NotificationCategoryId = c.getInt(c.getColumnIndex("notificationcategoryid"));
                    not.SendDate = c.getString(c.getColumnIndex("senddate"));
                }
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return not;
    }

    /**
     * Creates a summary row only when none exists yet and never changes an existing one. For type
     * 1 the row is per conversation: it must also match contactid and contactroleid, so each
     * contact gets its own row; for any other type there is one row per type, user and role. New
     * rows start with count 0.
     */
    public void addNotification(NotificationItem notificationItem) {
        boolean isfirst = false;
        String sql = "select * from notificationitem where type = " + notificationItem.Type
                + " and userid = " + notificationItem.UserId + " and roleid = " + notificationItem.RoleId;
        if (notificationItem.Type == 1) {
            sql = "select * from notificationitem where userid = " + notificationItem.UserId
                    + " and roleid = " + notificationItem.RoleId + " and contactid = " + notificationItem.ContactUserId
                    + " and contactroleid = " + notificationItem.ContactRoleId + " and type = " + notificationItem.Type;
        }
        Cursor c = db.rawQuery(sql, null);
        if (c.getCount() == 0) {
            isfirst = true;
        }
        if (isfirst) {
            sql = "insert into notificationitem (title, content, lastsenddate, roleid, userid, contactid, " +
                    "contactroleid, type, msgtype, count, avatar, hxname) values (?, ?, ?, ?, ?, ?, ?, ?, ?, 0, ?, ?)";
            db.execSQL(sql, new Object[]{notificationItem.Title, notificationItem.Content, notificationItem.LastSendDate,
                    notificationItem.RoleId, notificationItem.UserId,
                    notificationItem.ContactUserId, notificationItem.ContactRoleId,
                    notificationItem.Type, notificationItem.MsgType,
                    notificationItem.Avatar, notificationItem.HXName});
        }
    }

    /**
     * Uses the same lookup as addNotification, but an existing row is rewritten and its _id copied
     * into notificationItem._Id. The new count depends on notificationItem.Count: 1 means add one
     * to the stored value, and any other value n stores -n. With a stored count of 4, Count 1
     * gives 5, Count 0 gives 0 and Count 3 gives -3.
     */
    public void updateNotification(NotificationItem notificationItem) {
        String sql = "select * from notificationitem where type = " + notificationItem.Type
                + " and userid = " + notificationItem.UserId + " and roleid = " + notificationItem.RoleId;
        if (notificationItem.Type == 1) {
            sql = "select * from notificationitem where userid = " + notificationItem.UserId
                    + " and roleid = " + notificationItem.RoleId + " and contactid = " + notificationItem.ContactUserId
                    + " and contactroleid = " + notificationItem.ContactRoleId + " and type = " + notificationItem.Type;
        }
        Cursor c = db.rawQuery(sql, null);
        if (c.getCount() > 0) {
            // getCount alone leaves the cursor before the first row, so it has to be moved before
            // any column is read.
            c.moveToFirst();
            notificationItem._Id = c.getInt(c.getColumnIndex("_id"));
            int orgCount = c.getInt(c.getColumnIndex("count"));
            sql = "update notificationitem set title = ?, content = ?, msgtype = ?, count = ?"
                    + ", lastsenddate = ?, avatar = ?, hxname = ? where _id = ?";
            c.close();
            db.execSQL(sql, new Object[]{notificationItem.Title, notificationItem.Content, notificationItem.MsgType,
                    (notificationItem.Count == 1 ? orgCount + 1 : -notificationItem.Count),
                    notificationItem.LastSendDate, notificationItem.Avatar, notificationItem.HXName, notificationItem._Id});
        } else {
            // The insert path applies the same rule without a stored value: Count 1 stores 1,
            // Count 0 stores 0, and any other Count n stores -n.
            sql = "insert into notificationitem (title, content, lastsenddate, roleid, userid, contactid, contactroleid, " +
                    "type, msgtype, count, avatar, hxname) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            db.execSQL(sql, new Object[]{notificationItem.Title, notificationItem.Content, notificationItem.LastSendDate,
                    notificationItem.RoleId, notificationItem.UserId,
                    notificationItem.ContactUserId, notificationItem.ContactRoleId,
                    notificationItem.Type, notificationItem.MsgType,
                    (notificationItem.Count == 1 ? notificationItem.Count : -notificationItem.Count),
                    notificationItem.Avatar, notificationItem.HXName});
            // Reads back the new row's id so the caller's object carries it after the call, just
            // as the update path sets it from the found row.
            sql = "select last_insert_rowid() from notificationitem";
            Cursor icursor = db.rawQuery(sql, null);
            if (icursor != null && icursor.moveToFirst()) {
                notificationItem._Id = icursor.getInt(0);
            }
        }
    }

    /**
     * Removes one summary row by _id; rows in the notification table are not affected.
     */
    public void deleteNotificationItem(int id) {
        String sql = "delete from notificationitem where _id = " + id;
        db.execSQL(sql);
    }

    /**
     * Upserts each menu inside one transaction; an exception from any item is printed and the
     * whole batch is rolled back, so either every menu in the list is saved or none is.
     */
    public void updateMenu(List<DailyMenu> menus) {
        db.beginTransaction();
        try {
            for (DailyMenu m : menus) {
                updateMenu(m);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Keyed on the menu's own _Id, which is written explicitly on insert so the local row keeps
     * the same id as the DailyMenu object. DateType is stored as its String.valueOf text in both
     * branches.
     */
    private void updateMenu(DailyMenu dailyMenu) {
        String sql = "select * from dailymenu where _id = " + dailyMenu._Id;
        Cursor c = db.rawQuery(sql, null);
        Object[] args;
        // A count above zero means the row exists; the cursor is closed here before the update
        // statement is built.
        if (c.getCount() > 0) {
            c.close();
            sql = "update dailymenu set content = ?, receiver = ?, receiveruserid = ?, senddate = ?, sender = ?, senduserid = ?, title = ?"
                    + ", datetype = ? where _id = ?";
            args = new Object[]{dailyMenu.Content, dailyMenu.Receiver, dailyMenu.ReceiverUserId, dailyMenu.SendDate,
                    dailyMenu.Sender, dailyMenu.SendUserId, dailyMenu.Title, String.valueOf(dailyMenu.DateType), dailyMenu._Id};
        } else {
            sql = "insert into dailymenu (content, receiver, receiveruserid, senddate, sender, senduserid, " +
                    "title, datetype, _id) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
            args = new Object[]{dailyMenu.Content, dailyMenu.Receiver, dailyMenu.ReceiverUserId, dailyMenu.SendDate,
                    dailyMenu.Sender, dailyMenu.SendUserId, dailyMenu.Title, String.valueOf(dailyMenu.DateType), dailyMenu._Id};
        }
        db.execSQL(sql, args);
    }

    /**
     * Batch form of the single-notification upsert below, with the same all-or-nothing rollback as
     * updateMenu.
     */
    public void updateNotification(List<Notification> notifications) {
        db.beginTransaction();
        try {
            for (Notification n : notifications) {
                updateNotification(n);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Upserts by the notification's own _Id, which is inserted explicitly. Is_Return is written
     * into isreturn as its String.valueOf text, while Total and Read are passed as they are; the
     * update and insert share one argument order, so both statements must keep their column lists
     * aligned with it.
     */
    public void updateNotification(Notification notification) {
        String sql = "select * from notification where _id = " + notification._Id;
        Cursor c = db.rawQuery(sql, null);
        Object[] args;
        if (c.getCount() > 0) {
            c.close();
            sql = "update notification set content = ?, notificationcategoryid = ?, receiver = ?"
                    + ", receiveruserid = ?, senddate = ?, sender = ?, senduserid = ?, total = ?, read = ?, isreturn = ?,title = ?"
                    + ", type = ? where _id = ?";
            args = new Object[]{notification.Content, notification.NotificationCategoryId, notification.Receiver,
                    notification.ReceiverUserId, notification.SendDate, notification.Sender, notification.SendUserId,
                    notification.Total, notification.Read, String.valueOf(notification.Is_Return), notification.Title,
                    notification.Type, notification._Id};
        } else {
            sql = "insert into notification (content, notificationcategoryid, receiver, receiveruserid, senddate, sender, senduserid,total,read,isreturn, title, type, _id) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            args = new Object[]{notification.Content, notification.NotificationCategoryId, notification.Receiver,
                    notification.ReceiverUserId, notification.SendDate, notification.Sender, notification.SendUserId,
                    notification.Total, notification.Read, String.valueOf(notification.Is_Return), notification.Title,
                    notification.Type, notification._Id};
        }
        db.execSQL(sql, args);
    }

    /**
     * ownerType 1 lists notifications received by userId and any other value those it sent; only
     * category 1 rows are returned, newest senddate first, each with its category 2 attachments
     * loaded by getAttachments. Returns null when nothing matches.
     */
    public List<Notification> getNotificationList(int userId, int ownerType) {
        String sql = "select * from notification where";
        if (ownerType == 1) {
            sql += " receiveruserid = " + userId;
        } else {
            sql += " senduserid = " + userId;
        }
        sql += " and notificationcategoryid = 1 order by senddate desc";
        Cursor c = db.rawQuery(sql, null);
        List<Notification> notifications = null;
        if (c.getCount() > 0) {
            notifications = new ArrayList<Notification>();
            while (c.moveToNext()) {
                Notification notification = new Notification();
                notification._Id = c.getInt(c.getColumnIndex("_id"));
                notification.Content = c.getString(c.getColumnIndex("content"));
                notification.NotificationCategoryId = c.getInt(c.getColumnIndex("notificationcategoryid"));
                notification.Receiver = c.getString(c.getColumnIndex("receiver"));
                notification.ReceiverUserId = c.getInt(c.getColumnIndex("receiveruserid"));
                notification.SendDate = c.getString(c.getColumnIndex("senddate"));
                notification.SendUserId = c.getInt(c.getColumnIndex("senduserid"));
                notification.Sender = c.getString(c.getColumnIndex("sender"));
                notification.Total = c.getString(c.getColumnIndex("total"));
                notification.Read = c.getString(c.getColumnIndex("read"));
                notification.Title = c.getString(c.getColumnIndex("title"));
                notification.Type = c.getInt(c.getColumnIndex("type"));
                // One extra attachment query runs per notification, so the cost grows with the
                // length of the list.
                notification.Attachments = getAttachments(notification._Id, 2);
                notifications.add(notification);
            }
        }
        return notifications;
    }

    /**
     * Lists one category for every user, newest first; unlike the overload above it loads no
     * attachments and leaves Total and Read unset. Returns null when the category is empty.
     */
    public List<Notification> getNotificationList(int categoryId) {
        String sql = "select * from notification where notificationcategoryid = " + categoryId + " order by senddate desc";
        Cursor c = db.rawQuery(sql, null);
        List<Notification> notifications = null;
        if (c.getCount() > 0) {
            notifications = new ArrayList<Notification>();
            while (c.moveToNext()) {
                Notification notification = new Notification();
                notification._Id = c.getInt(c.getColumnIndex("_id"));
                notification.Content = c.getString(c.getColumnIndex("content"));
                notification.NotificationCategoryId = c.getInt(c.getColumnIndex("notificationcategoryid"));
                notification.Receiver = c.getString(c.getColumnIndex("receiver"));
                notification.ReceiverUserId = c.getInt(c.getColumnIndex("receiveruserid"));
                notification.SendDate = c.getString(c.getColumnIndex("senddate"));
                notification.SendUserId = c.getInt(c.getColumnIndex("senduserid"));
                notification.Sender = c.getString(c.getColumnIndex("sender"));
                notification.Title = c.getString(c.getColumnIndex("title"));
                notification.Type = c.getInt(c.getColumnIndex("type"));
                notifications.add(notification);
            }
        }
        return notifications;
    }

    /**
     * Same all-or-nothing batch as updateMenu, applied to homework.
     */
    public void updateHomeWork(List<HomeWork> workes) {
        try {
            db.beginTransaction();
            for (HomeWork hw : workes) {
                updateHomeWork(hw);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Upserts by work._Id, written explicitly on insert. The insert lists its columns in a
     * different order from the update, so when a field is added each args array must follow its
     * own statement's column order.
     */
    public void updateHomeWork(HomeWork work) {
        String sql = "select * from homework where _id = " + work._Id;
        Cursor c = db.rawQuery(sql, null);
        Object[] args;
        if (c.moveToFirst()) {
            c.close();
            sql = "update homework set content = ?, receiver = ?, receiveruserid = ?, " +
                    "senddate = ?, senduserid = ?, sender = ?, subject = ? where _id = ?";
            args = new Object[]{work.Content, work.Receiver, work.ReceiverUserId, work.SendDate, work.SendUserId,
                    work.Sender, work.Subject, work._Id};
        } else {
            sql = "insert into homework (content, subject, sender, receiver, receiveruserid, senddate, " +
                    "_id, senduserid) values (?, ?, ?, ?, ?, ?, ?, ?)";
            args = new Object[]{work.Content, work.Subject, work.Sender, work.Receiver, work.ReceiverUserId,
                    work.SendDate, work._Id, work.SendUserId};
        }
        db.execSQL(sql, args);
    }

    /**
     * ownerType 1 selects homework received by userId, any other value homework sent by it, newest
     * senddate first; each item gets its category 1 attachments. Returns null when nothing
     * matches.
     */
    public List<HomeWork> getHomeWorkList(int userId, int ownerType) {
        String sql = "select * from homework where";
        String sender = " senduserid = " + userId;
        String receiver = " receiveruserid = " + userId;
        if (ownerType == 1) {
            sql += receiver;
        } else {
            sql += sender;
        }
        sql += " order by senddate desc ";
        Cursor c = db.rawQuery(sql, null);
        List<HomeWork> workes = null;
        if (c.getCount() > 0) {
            workes = new ArrayList<HomeWork>();
            while (c.moveToNext()) {
                HomeWork work = new HomeWork();
                work._Id = c.getInt(c.getColumnIndex("_id"));
                work.Content = c.getString(c.getColumnIndex("content"));
                work.Receiver = c.getString(c.getColumnIndex("receiver"));
                work.ReceiverUserId = c.getInt(c.getColumnIndex("receiveruserid"));
                work.SendDate = c.getString(c.getColumnIndex("senddate"));
                work.SendUserId = c.getInt(c.getColumnIndex("senduserid"));
                work.Sender = c.getString(c.getColumnIndex("sender"));
                work.Subject = c.getString(c.getColumnIndex("subject"));
                work.Attachments = getAttachments(work._Id, 1);
                workes.add(work);
            }
        }
        return workes;
    }

    /**
     * A missing row or a query error returns a blank HomeWork; when the row is found its
     * attachments are loaded as well.
     */
    public HomeWork getHomeWorkById(int id) {
        HomeWork work = new HomeWork();
        try {
            String sql = "select * from homework where _id = " + id;
            Cursor c = db.rawQuery(sql, null);
            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    work._Id = c.getInt(c.getColumnIndex("_id"));
                    work.Content = c.getString(c.getColumnIndex("content"));
                    work.Receiver = c.getString(c.getColumnIndex("receiver"));
                    work.ReceiverUserId = c.getInt(c.getColumnIndex("receiveruserid"));
                    work.SendDate = c.getString(c.getColumnIndex("senddate"));
                    work.SendUserId = c.getInt(c.getColumnIndex("senduserid"));
                    work.Sender = c.getString(c.getColumnIndex("sender"));
                    work.Subject = c.getString(c.getColumnIndex("subject"));
                    work.Attachments = getAttachments(work._Id, 1);
                }
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return work;
    }

    /**
     * Same all-or-nothing batch as updateMenu, applied to behave records.
     */
    public void updateBehave(List<Behave> behaves) {
        try {
            db.beginTransaction();
            for (Behave b : behaves) {
                updateBehave(b);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Upserts by behave._Id; Type is a string on Behave and is stored as given. As in
     * updateHomeWork, the insert and the update list columns in different orders, so keep each
     * args array matched to its own statement.
     */
    public void updateBehave(Behave behave) {
        String sql = "select * from behave where _id = " + behave._Id;
        Cursor c = db.rawQuery(sql, null);
        Object[] args;
        if (c.moveToFirst()) {
            c.close();
            sql = "update behave set content = ?, receiver = ?, receiveruserid = ?, " +
                    "senddate = ?, senduserid = ?, sender = ?, type = ? where _id = ?";
            args = new Object[]{behave.Content, behave.Receiver, behave.ReceiverUserId, behave.SendDate,
                    behave.SendUserId, behave.Sender, behave.Type, behave._Id};
        } else {
            sql = "insert into behave (content, type, sender, receiver, receiveruserid, senddate, " +
                    "_id, senduserid) values (?, ?, ?, ?, ?, ?, ?, ?)";
            args = new Object[]{behave.Content, behave.Type, behave.Sender, behave.Receiver, behave.ReceiverUserId,
                    behave.SendDate, behave._Id, behave.SendUserId};
        }
        db.execSQL(sql, args);
    }

    /**
     * Same owner switch as getHomeWorkList: ownerType 1 for received, anything else for sent,
     * newest first; behave records carry no attachments. Returns null when nothing matches.
     */
    public List<Behave> getBehaveList(int userId, int ownerType) {
        String sql = "select * from behave where";
        String sender = " senduserid = " + userId;
        String receiver = " receiveruserid = " + userId;
        if (ownerType == 1) {
            sql += receiver;
        } else {
            sql += sender;
        }
        sql += " order by senddate desc";
        Cursor c = db.rawQuery(sql, null);
        List<Behave> behaves = null;
        if (c.getCount() > 0) {
            behaves = new ArrayList<Behave>();
            while (c.moveToNext()) {
                Behave behave = new Behave();
                behave._Id = c.getInt(c.getColumnIndex("_id"));
                behave.Content = c.getString(c.getColumnIndex("content"));
                behave.Receiver = c.getString(c.getColumnIndex("receiver"));
                behave.ReceiverUserId = c.getInt(c.getColumnIndex("receiveruserid"));
                behave.SendDate = c.getString(c.getColumnIndex("senddate"));
                behave.SendUserId = c.getInt(c.getColumnIndex("senduserid"));
                behave.Sender = c.getString(c.getColumnIndex("sender"));
                behave.Type = c.getString(c.getColumnIndex("type"));
                behaves.add(behave);
            }
        }
        return behaves;
    }

    /**
     * Blank Behave on no match or on a query error, never null.
     */
    public Behave getBehaveById(int id) {
        Behave behave = new Behave();
        try {
            String sql = "select * from behave where _id = " + id;
            Cursor c = db.rawQuery(sql, null);
            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    behave._Id = c.getInt(c.getColumnIndex("_id"));
                    behave.Content = c.getString(c.getColumnIndex("content"));
                    behave.Receiver = c.getString(c.getColumnIndex("receiver"));
                    behave.ReceiverUserId = c.getInt(c.getColumnIndex("receiveruserid"));
                    behave.SendDate = c.getString(c.getColumnIndex("senddate"));
                    behave.SendUserId = c.getInt(c.getColumnIndex("senduserid"));
                    behave.Sender = c.getString(c.getColumnIndex("sender"));
                    behave.Type = c.getString(c.getColumnIndex("type"));
                }
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return behave;
    }

    /**
     * Skips the insert when an attachment with the same nid, categoryid and url is already stored,
     * so calling it again with the same attachment adds no second row. The url is bound as an
     * argument while the two ids are spliced into the text; Attachment.ID is not written, since
     * the row id comes from SQLite.
     */
    public void addAttachment(Attachment attachment) {
        String sql = "select * from attachment where nid = " + attachment.NId + " and categoryid = " + attachment.CategoryId + " and url = ?";
        Cursor c = db.rawQuery(sql, new String[]{attachment.Url});
        if (c.moveToFirst()) {
            c.close();
            return;
        } else {
            ContentValues values = new ContentValues();
            values.put("url", attachment.Url);
            values.put("type", attachment.Type);
            values.put("categoryid", attachment.CategoryId);
            values.put("nid", attachment.NId);
            values.put("duration", attachment.Duration);
            db.insert("attachment", null, values);
        }
    }

    /**
     * Loads the attachments stored for one nid within one category; callers in this class pass a
     * homework _Id with category 1 and a notification _Id with category 2. Returns an empty list,
     * not null, when there are none.
     */
    private List<Attachment> getAttachments(int nId, int categoryId) {
        List<Attachment> attachments = new ArrayList<Attachment>();
        String sql = "select * from attachment where categoryid = " + categoryId + " and nid = " + nId;
        Cursor c = db.rawQuery(sql, null);
        while (c.moveToNext()) {
            Attachment a = new Attachment();
            a.ID = c.getInt(c.getColumnIndex("_id"));
            a.CategoryId = c.getInt(c.getColumnIndex("categoryid"));
            a.Type = c.getInt(c.getColumnIndex("type"));
            a.NId = c.getInt(c.getColumnIndex("nid"));
            a.Url = c.getString(c.getColumnIndex("url"));
            a.Duration = c.getDouble(c.getColumnIndex("duration"));
            attachments.add(a);
        }
        c.close();
        return attachments;
    }

    /**
     * Upserts by news._Id, written explicitly on insert; the insert and update again use different
     * column orders.
     */
    public void updateNews(News news) {
        String sql = "select * from news where _id = " + news._Id;
        Cursor c = db.rawQuery(sql, null);
        Object[] args;
        if (c.moveToFirst()) {
            c.close();
            sql = "update news set remark = ?, title = ?, adddate = ?, " +
                    "imageurl = ?, readcount = ?, categoryid = ?, source = ? where _id = ?";
            args = new Object[]{news.Remark, news.Title, news.AddDate, news.ImageUrl, news.ReadCount,
                    news.CategoryId, news.Source, news._Id};
        } else {
            sql = "insert into news (title, remark, imageurl, readcount, adddate, categoryid, source, " +
                    "_id) values (?, ?, ?, ?, ?, ?, ?, ?)";
            args = new Object[]{news.Title, news.Remark, news.ImageUrl, news.ReadCount, news.AddDate,
                    news.CategoryId, news.Source, news._Id};
        }
        db.execSQL(sql, args);
    }

    /**
     * Ordered oldest adddate first, the reverse of the other lists here; returns an empty list
     * rather than null when the category has no news.
     */
    public List<News> getNewsList(int categoryId) {
        List<News> newsList = new ArrayList<News>();
        String sql = "select * from news where categoryid = " + categoryId + " order by adddate asc";
        Cursor c = db.rawQuery(sql, null);
        if (c.getCount() > 0) {
            while (c.moveToNext()) {
                News n = new News();
                n._Id = c.getInt(c.getColumnIndex("_id"));
                n.AddDate = c.getString(c.getColumnIndex("adddate"));
                n.CategoryId = c.getInt(c.getColumnIndex("categoryid"));
                n.ImageUrl = c.getString(c.getColumnIndex("imageurl"));
                n.ReadCount = c.getInt(c.getColumnIndex("readcount"));
                n.Remark = c.getString(c.getColumnIndex("remark"));
                n.Title = c.getString(c.getColumnIndex("title"));
                n.Source = c.getString(c.getColumnIndex("source"));
                newsList.add(n);
            }
            c.close();
        }
        return newsList;
    }

    /**
     * Newest adddate across every category; a blank News when the table is empty.
     */
    public News getLatestNews() {
        News n = new News();
        String sql = "select * from news order by adddate desc limit 1 offset 0";
        Cursor c = db.rawQuery(sql, null);
        if (c.moveToFirst()) {
            n._Id = c.getInt(c.getColumnIndex("_id"));
            n.AddDate = c.getString(c.getColumnIndex("adddate"));
            n.CategoryId = c.getInt(c.getColumnIndex("categoryid"));
            n.ImageUrl = c.getString(c.getColumnIndex("imageurl"));
            n.ReadCount = c.getInt(c.getColumnIndex("readcount"));
            n.Remark = c.getString(c.getColumnIndex("remark"));
            n.Title = c.getString(c.getColumnIndex("title"));
            n.Source = c.getString(c.getColumnIndex("source"));
        }
        c.close();
        return n;
    }

    /**
     * Newest senddate across every notification category; a blank Notification when the table is
     * empty, and ReceiverUserId, Total and Read are not read.
     */
    public Notification getLatestNotification() {
        Notification notification = new Notification();
        String sql = "select * from notification order by senddate desc limit 1 offset 0";
        Cursor c = db.rawQuery(sql, null);
        if (c.moveToFirst()) {
            notification._Id = c.getInt(c.getColumnIndex("_id"));
            notification.Content = c.getString(c.getColumnIndex("content"));
            notification.NotificationCategoryId = c.getInt(c.getColumnIndex("notificationcategoryid"));
            notification.Receiver = c.getString(c.getColumnIndex("receiver"));
            notification.SendDate = c.getString(c.getColumnIndex("senddate"));
            notification.SendUserId = c.getInt(c.getColumnIndex("senduserid"));
            notification.Sender = c.getString(c.getColumnIndex("sender"));
            notification.Title = c.getString(c.getColumnIndex("title"));
            notification.Type = c.getInt(c.getColumnIndex("type"));
        }
        c.close();
        return notification;
    }

    public void close() {
    }

    /**
     * Returns every stored vote, newest adddate first, with its options loaded by one query per
     * vote. Each option's VoteId is taken from the vote being read rather than from the voteid
     * column. An empty list is returned when no votes exist.
     */
    public List<Vote> getMyVoteList() {
        List<Vote> votes = new ArrayList<Vote>();
        String sql = "select * from vote order by adddate desc";
        Cursor c = db.rawQuery(sql, null);
        while (c.moveToNext()) {
            Vote vote = new Vote();
            vote._Id = c.getInt(c.getColumnIndex("_id"));
            vote.AddDate = c.getString(c.getColumnIndex("adddate"));
            vote.EndDate = c.getString(c.getColumnIndex("enddate"));
            vote.Sender = c.getString(c.getColumnIndex("sender"));
            vote.SendUserId = c.getInt(c.getColumnIndex("senduserid"));
            vote.StartDate = c.getString(c.getColumnIndex("startdate"));
            vote.Title = c.getString(c.getColumnIndex("title"));
            Cursor opCursor = db.rawQuery("select * from voteoption where voteid = " + vote._Id, null);
            List<VoteOption> options = new ArrayList<VoteOption>();
            while (opCursor.moveToNext()) {
            	VoteOption op = new VoteOption();
                op._Id = opCursor.getInt(opCursor.getColumnIndex("_id"));
                op.Title = opCursor.getString(opCursor.getColumnIndex("title"));
                op.VoteId = vote._Id;
                options.add(op);
            }
            opCursor.close();
            vote.Options = options;
            votes.add(vote);
        }
        c.close();
        return votes;
    }

    /**
     * Replaces each vote wholesale: its options are deleted, the vote row is deleted if present,
     * and both are inserted again from the given objects, so options missing from v.Options
     * disappear locally. All votes share one transaction, and any exception rolls back the whole
     * batch.
     */
    public void updateVote(List<Vote> votes) {
        db.beginTransaction();
        try {
            for (Vote v : votes) {
                // Options are removed first by the vote's id so no stale option remains attached
                // to a rewritten vote.
                db.execSQL("delete from voteoption where voteid = " + v._Id);
                Cursor vcursor = db.rawQuery("select * from vote where _id = " + v._Id, null);
                // The delete runs only when the vote exists; the insert below then writes it
                // afresh under the same _id.
                if(vcursor.moveToFirst())
                	db.execSQL("delete from vote where _id = " + v._Id);
                db.execSQL("insert into vote (_id, title, sender, senduserid, adddate, startdate, enddate)" +
                        " values (?, ?, ?, ?, ?, ?, ?)",
                        new Object[]{v._Id, v.Title, v.Sender, v.SendUserId, v.AddDate, v.StartDate, v.EndDate});
                // Options are stored with op.VoteId as given, not v._Id, so each option must
                // already carry its vote's id to be found by getMyVoteList; a null Options list
                // throws here and rolls back the batch.
                for (VoteOption op : v.Options) {
                    db.execSQL("insert into voteoption (_id, title, voteid) values (?, ?, ?)",
                            new Object[]{op._Id, op.Title, op.VoteId});
                }
            }
            // Reached only when every vote and option was written; without it endTransaction
            // discards the deletes and inserts.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }
}
