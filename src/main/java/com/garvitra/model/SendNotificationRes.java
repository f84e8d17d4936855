package com.garvitra.model;

/**
 * send_notice 和 add_homework 的返回，由 Gson 解析；status 为 "y" 时 nid（通知）或 hwid（作业）是新记录的 id，
 * 否则 info 是错误信息
 */
public class SendNotificationRes {
	private String status;
	private String info;
	private String nid;
	private String hwid;

	public String getStatus() {
		return status;
	}

	public String getInfo() {
		return info;
	}

	public String getNid() {
		return nid;
	}

	public String getHwid() {
		return hwid;
	}
}
