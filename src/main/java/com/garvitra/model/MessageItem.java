/*
 * Public-field message record that combines the Asknotification-style fields with sender and
 * receiver user ids, a type, a category id and an Attachment list.
 */
package com.garvitra.model;

import java.util.List;

public class MessageItem {
	public int _Id;
	public String Content;
	public String Theacer1;
	public String Theacher2;
	public String Fromday;
	public String Line;
	public String Reback;
	public int ReceiverUserId;
	public int SendUserId;
	public List<Attachment> Attachments;
	public String Time;
	public String Today;
	public String Uname;
	public int Type;
	public int NotificationCategoryId;
	public String Receiver;
}
