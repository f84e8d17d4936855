/*
 * Serializable vote choice with its VoteId, title and VoteCount; IsChecked starts false and toggle
 * flips it to mark a selection.
 */
package com.garvitra.model;

import java.io.Serializable;

public class VoteOption implements Serializable {
	private static final long serialVersionUID = 1L;
	public int _Id;
	public int VoteId;
    public String Title;
    public int VoteCount; // 投票数
	public boolean IsChecked = false;

	public void toggle() {
		IsChecked = !IsChecked;
	}
}
