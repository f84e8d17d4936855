/*
 * Public-field news entry; NotificationReceiver fills one from a push payload and hands it to
 * DbUtil.updateNews.
 */
package com.garvitra.model;

public class News {
    public int _Id;
    public int CategoryId; // 新闻类型
    public String Title;
    public String Source;
    public String ImageUrl;
    public String Mobile;
    public int    ReadCount;
    public String Remark;
    public String AddDate;
}
