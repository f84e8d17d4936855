package com.garvitra.model;

/**
 * Public-field record kept in lists by DailyMenu, HomeWork, MessageItem and Notification.
 */
public class Attachment {
	//ID
	public int ID;
	//nid
	public int NId;
	//url
	public String Url;
	public int CategoryId;
	//时长
	public double Duration;
	public int Type;

}
