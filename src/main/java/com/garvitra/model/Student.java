/*
 * Public-field student profile with card, class, grade and school data; NotificationReceiver uses
 * _Id and compares IsPush with "on" before it posts alerts.
 */
package com.garvitra.model;

public class Student {
	public int _Id;
	public String Name;
	public String CardId;
	public String CardPwd;
	public String ClassId;
	public String ClassName;
	public String GradeId;
	public String GradeName;
	public String SchoolId;
	public String SchoolName;
	public String Mobile;
	public String HXName;
    public String HXPwd;
	public String Avatar;
    public String IsPush;
    public String RoleName;
}
