package com.garvitra.model;

/**
 * get_scoreshop_nowscore 的返回，由 Gson 解析；status 为 "1" 时 score 是当前积分
 */
public class GetScoreRes {
	private String status;
	private String score;

	public String getStatus() {
		return status;
	}

	public String getScore() {
		return score;
	}
}
