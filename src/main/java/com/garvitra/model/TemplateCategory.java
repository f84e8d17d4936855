/*
 * Public-field category record holding an id, a name and a ParentId integer.
 */
package com.garvitra.model;

public class TemplateCategory {
	public int _Id;
	public String Name;
	public int ParentId;
}
