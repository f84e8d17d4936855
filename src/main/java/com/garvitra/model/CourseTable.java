/*
 * Serializable timetable row for one class and WeekId, holding up to ten period strings in
 * Period_1 to Period_10; any period left unset stays null.
 */
package com.garvitra.model;

import java.io.Serializable;

public class CourseTable implements Serializable{


	private static final long serialVersionUID = 1L;
	public int Id;
	public String ClassId;
	public String ClassName;
	public int WeekId;
	public String Period_1;
	public String Period_2;
	public String Period_3;
	public String Period_4;
	public String Period_5;
	public String Period_6;
	public String Period_7;
	public String Period_8;
	public String Period_9;
	public String Period_10;
	
}
