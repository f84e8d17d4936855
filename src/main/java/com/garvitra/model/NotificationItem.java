package com.garvitra.model;

/**
 * Both receivers set Count to 1 before saving a row.
 */
public class NotificationItem {
	public int _Id;
	public String Nid;
	public int UserId;
	public int RoleId;
	public String Title;
    public String HXName;
    public String Avatar; // 用户头像
	public String Content;
	public int Type; // 消息类型 1-聊天消息; 3-作业; 5-通知; 6-会员特惠; 7-系统通知; 8-我的投票; 9-每日菜单; 10-学校表现; 11-请假信息; 12-请假回复
    /**
     * MessageReceiver uses 1 text, 2 image, 3 voice and 4 for anything else.
     */
    public int MsgType;
    public int Count; // 未读消息数
	public String LastSendDate;
    public int ContactUserId; // 聊天用户Id
    public int ContactRoleId; // 聊天用户角色 1-学生 2-老师
    public int _UserId;
}
