/*
 * Carries the same public fields as Asknotification plus HXname, Avatar and Username; the two
 * classes share no supertype, so values are copied field by field.
 */
package com.garvitra.model;

public class Asknotification1 {
	
		public int _Id;
		public String Time;
		public String Today;
		public String Fromday;
		public String Theacer1;
		public String Theacher2;
		public String Line;
		public String Reback;
		public String Content;
		public String Uname;
		public int RoleId;
		public int UserId;
		public String Student;
		public String IsTeacher;
		public String HXname;
		public String Avatar;
		public String Username;
		
}
