/*
 * Public-field help article with a long id, category id, title, content and date.
 */
package com.garvitra.model;

public class HelpContent {
	public long _id;
	public int newsCategoryId;
	public String title;
	public String content;
	public String senddate;
}
