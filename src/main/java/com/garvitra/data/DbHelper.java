/*
 * SQLiteOpenHelper for the app's local database at schema version 1. The first open creates every
 * table in a single onCreate pass, and the empty onUpgrade alters none of them. Tables are flat
 * copies of server entities with lower-case columns. Links between tables are plain integer
 * columns, with no foreign keys or cascades.
 */
package com.garvitra.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地数据库：建立 DbUtil 所用的表
 */
public class DbHelper extends SQLiteOpenHelper {
    /**
     * A different name opens a fresh, empty database file.
     */
    private static final String DB_NAME = "esapp.db";
    /**
     * onUpgrade runs only when this number is above the stored version, and it does nothing, so
     * raising it alone leaves existing tables unchanged; new installs still get the full schema.
     */
    private static final int DB_VERSION = 1;

    public DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables whose _id DbUtil inserts itself take the server's id; the others number their
        // rows, which DbUtil reads back through last_insert_rowid().
        db.execSQL("create table student (_id integer primary key, name text, avatar text, mobile text, "
                + "schoolid text, schoolname text, gradeid text, gradename text, classid text, classname text, "
                + "rolename text, ispush text, cardid text, cardpwd text, hxname text, hxpwd text)");
        // Ids such as schoolid and subjectid are text here, so code must compare them as strings.
        db.execSQL("create table teacher (_id integer primary key, userid text, name text, avatar text, "
                + "mobile text, schoolid text, schoolname text, subjectid text, typeid text, ispush text, "
                + "hxname text, hxpwd text)");
        // AUTOINCREMENT stops SQLite from handing out again the ids of deleted rows, which plain
        // integer primary keys may reuse.
        db.execSQL("create table usercontact (_id integer primary key autoincrement, grpname text, grpid integer)");
        db.execSQL("create table user (_id integer primary key autoincrement, typeid integer, name text, "
                + "avatar text, hxname text, hxpwd text, userid integer, contactid integer, "
                + "usercontactid integer, rolename text, remark text)");
        // Every column is nullable, so a partly filled row inserts without error.
        db.execSQL("create table notificationitem (_id integer primary key autoincrement, title text, "
                + "content text, lastsenddate text, roleid integer, userid integer, contactid integer, "
                + "contactroleid integer, type integer, msgtype integer, count integer, avatar text, hxname text)");
        // read, total and isreturn are text columns, so code must compare their values as strings,
        // not numbers.
        db.execSQL("create table notification (_id integer primary key, content text, "
                + "notificationcategoryid integer, receiver text, receiveruserid integer, senddate text, "
                + "sender text, senduserid integer, total text, read text, isreturn text, title text, type integer)");
        db.execSQL("create table dailymenu (_id integer primary key, content text, receiver text, "
                + "receiveruserid integer, senddate text, sender text, senduserid integer, title text, datetype text)");
        db.execSQL("create table homework (_id integer primary key, content text, subject text, sender text, "
                + "receiver text, receiveruserid integer, senddate text, senduserid integer)");
        db.execSQL("create table behave (_id integer primary key, content text, type text, sender text, "
                + "receiver text, receiveruserid integer, senddate text, senduserid integer)");
        // duration is the only real column; nid and categoryid are plain integers, so deleting a
        // parent row leaves its attachments in place.
        db.execSQL("create table attachment (_id integer primary key autoincrement, url text, type integer, "
                + "categoryid integer, nid integer, duration real)");
        db.execSQL("create table news (_id integer primary key, title text, remark text, imageurl text, "
                + "readcount integer, adddate text, categoryid integer, source text)");
        db.execSQL("create table vote (_id integer primary key, title text, sender text, senduserid integer, "
                + "adddate text, startdate text, enddate text)");
        // Options link to a vote only through the voteid value; with no cascade, removing a vote
        // keeps its options.
        db.execSQL("create table voteoption (_id integer primary key, title text, voteid integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }
}
