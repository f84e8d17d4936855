/*
 * Wrapper with a single public User_Name string and no behaviour.
 */
package com.garvitra.model;

public class Students {
	public String User_Name;
}
