/*
 * Serializable contact entry with role, remark, contact ids and avatar, plus an isChecked
 * selection flag that toggle flips.
 */
package com.garvitra.model;

import java.io.Serializable;

public class User implements Serializable {
	private static final long serialVersionUID = 6306317793081066280L;
	public int _Id;
	public String Name;
    public String RoleName; // 联系人角色名称
	public String HXName; 
    public String HXPwd;
	public int UserId;
    public String Remark; // 备注
    public int UserContactId; // 通讯录Id
    public int TypeId; // 老师类型
	public int ContactId;
	public String Avatar;
	/**
	 * Starts unchecked for each new instance; because it is not transient, the flag is serialized
	 * along with the contact data.
	 */
	public boolean isChecked = false;

	public void toggle() {
		isChecked = !isChecked;
	}
}
