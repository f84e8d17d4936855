/*
 * Public-field record pairing sender and receiver names and ids with a date, type and content.
 */
package com.garvitra.model;

public class Behave {
	public int _Id;
	public String SendDate;
	public String Type;
	public String Receiver;
	public String Sender;
	public int ReceiverUserId;
	public int SendUserId;
	public String Content;

}
