/*
 * Public-field menu message with date type, title, content, sender and receiver data, and a list
 * of Attachment entries.
 */
package com.garvitra.model;

import java.util.List;

public class DailyMenu {
    public int _Id;
    public String DateType;
    public String Title;
    public String Content;
    public String SendDate;
    public String Receiver;
    public String Sender;
    public int ReceiverUserId;
    public int SendUserId;
    public List<Attachment> Attachments;
}
