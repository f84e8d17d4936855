/*
 * Contact group holding its User list and a teacher-group flag; toggle flips only the group's own
 * isChecked, not the flags of its Users.
 */
package com.garvitra.model;

import java.util.List;

public class UserContact {
    public int _Id;
    public int GrpId;
    public String GrpName;
    public List<User> Users;
	public boolean isChecked = false;
    public boolean isTeacherGroup;

	public void toggle() {
		isChecked = !isChecked;
	}
}
