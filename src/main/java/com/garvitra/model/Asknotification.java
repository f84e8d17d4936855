/*
 * Plain data holder with public mutable fields and no behaviour; callers read and write every
 * field directly, without validation.
 */
package com.garvitra.model;

public class Asknotification {
	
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

}
