/*
 * Opens the shared picker with the time picker hidden, using the date-only pattern both to parse
 * the seed and to write the result.
 */
package com.garvitra.ui.datetime;

import android.app.Activity;

/**
 * 全天请假用的日期选择对话框：只选日期，选好后把 "yyyy-MM-dd" 写进传入的 TextView。
 * initDateTime 为空时从今天开始。
 */
public class TimePickDialogUtil extends DateTimePickDialogUtil {

    public TimePickDialogUtil(Activity activity, String initDateTime) {
        super(activity, initDateTime, false);
    }
}
