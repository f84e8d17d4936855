/*
 * Public-field teacher profile; NotificationReceiver matches pushes against its int _Id, not the
 * String UserId, and reads IsPush.
 */
package com.garvitra.model;

public class Teacher {
	public int _Id;
	public String UserId;
	public String Name;
	public String SubjectId;
	public String TypeId;
	public String Mobile;
	public String HXName;
	public String HXPwd;
	public String Avatar;
	public String IsPush;
	public String SchoolId;
	public String SchoolName;
}
