/*
 * Public-field homework message with subject, content, sender and receiver names and ids, send
 * date and an Attachment list.
 */
package com.garvitra.model;

import java.util.List;

public class HomeWork {
	public List<Attachment> Attachments;
	public int _Id;
	public String Subject;
	public String Content;
	public String Receiver;
	public String Sender;
	public String SendDate;
	public int ReceiverUserId;
	public int SendUserId;
}
