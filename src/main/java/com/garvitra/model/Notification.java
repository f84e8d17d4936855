/*
 * Public-field notice with title, content, return flags, category id, sender and receiver data,
 * Total and Read kept as strings, and an Attachment list.
 */
package com.garvitra.model;

import java.util.List;

public class Notification {
	public int _Id;
	public String SendDate;
	public String Title;
	public String Content;
	public String Is_Return;
	public String Is_Send_Return;
	public int NotificationCategoryId;
	public String Sender;
	public String Receiver;
    public String Total;
	public String Read;
	public int ReceiverUserId;
	public int SendUserId;
    public int Type;
    public List<Attachment> Attachments;

}
