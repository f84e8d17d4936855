/*
 * Public-field image post with title, URL, show flag, raise count and sender data.
 */
package com.garvitra.model;

public class KImage {
	public int Id;
	public String Title;
	public String Url;
	public int IsShow;
	public int RaiseCount;
	public String Sender;
	public String SendDate;
	public int SenderUserId;

}
