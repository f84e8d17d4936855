package com.garvitra.ui.datetime;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvitra.ui.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 全天请假用的日期选择对话框：只选日期，选好后把 "yyyy-MM-dd" 写进传入的 TextView。
 * initDateTime 为空时从今天开始。
 */
public class TimePickDialogUtil {

    private Activity activity;
    private String initDateTime;
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

    public TimePickDialogUtil(Activity activity, String initDateTime) {
        this.activity = activity;
        this.initDateTime = initDateTime;
    }

    public AlertDialog dateTimePicKDialog(final TextView inputDate) {
        Calendar calendar = Calendar.getInstance();
        if (initDateTime != null && !"".equals(initDateTime)) {
            try {
                calendar.setTime(format.parse(initDateTime));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        LinearLayout dateLayout = (LinearLayout) activity.getLayoutInflater()
                .inflate(R.layout.datetime_picker, null);
        final DatePicker datePicker = (DatePicker) dateLayout.findViewById(R.id.datepicker);
        dateLayout.findViewById(R.id.timepicker).setVisibility(android.view.View.GONE);
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), null);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("请选择日期")
                .setView(dateLayout)
                .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Calendar picked = Calendar.getInstance();
                        picked.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                        inputDate.setText(format.format(picked.getTime()));
                    }
                })
                .setNegativeButton("取消", null)
                .show();
        return dialog;
    }
}
