/*
 * Public-field text template linked to a category through CategoryId.
 */
package com.garvitra.model;

public class Template {
	public int _Id;
	public int CategoryId;
	public String Content;
}
