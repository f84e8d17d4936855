/*
 * Builds a request address by appending an action name to the service_url string resource, read
 * through the application context.
 */
package com.garvitra.data;

import com.garvitra.ui.ESApplication;
import com.garvitra.ui.R;

public class Constants {

    /**
     * 服务器地址（字符串资源 service_url）加上接口名，不带查询串
     */
    public static String getServiceUrl(String action) {
        return ESApplication.appContext.getString(R.string.service_url) + action;
    }
}
