package com.garvitra.model;

/**
 * get_module_is_open 的返回，由 Gson 解析；status 为 "1" 表示模块已开放
 */
public class GetEScoreModelOpenRes {
	private String status;

	public String getStatus() {
		return status;
	}
}
