/*
 * Serializable vote with dates, sender, counts, result and an Options list; VoteOption is
 * Serializable too, so the whole vote serializes when the list implementation does.
 */
package com.garvitra.model;

import java.io.Serializable;
import java.util.List;

public class Vote implements Serializable {
	private static final long serialVersionUID = 1L;
	public int _Id;
    public String Title;
    public String StartDate;
    public String EndDate;
    public String Content;
    public String Sender;
    public int Number;
    public int IsVote;
    public int SendUserId;
    public String AddDate;
    public String Result;
    public List<VoteOption> Options;
}
