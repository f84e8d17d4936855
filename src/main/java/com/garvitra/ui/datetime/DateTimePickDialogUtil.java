/*
 * Shows a picker dialog seeded from a string and writes the chosen value into a TextView when 设置
 * is pressed. The same SimpleDateFormat parses the seed and formats the result, so the pattern
 * picked in the constructor rules both directions. withTime only hides the time picker and
 * shortens the pattern.
 */
package com.garvitra.ui.datetime;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.garvitra.ui.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 日期时间选择对话框。选好后把 "yyyy-MM-dd HH:mm"（只选日期时 "yyyy-MM-dd"）写进传入的 TextView。
 * initDateTime 为空时从当前时间开始。
 */
public class DateTimePickDialogUtil {

    private Activity activity;
    private String initDateTime;
    private SimpleDateFormat format;
    private boolean withTime;

    public DateTimePickDialogUtil(Activity activity, String initDateTime) {
        this(activity, initDateTime, true);
    }

    /**
     * This constructor is package-private. Outside the package only the two-argument form, which
     * always includes the time, can be used. TimePickDialogUtil passes false.
     */
    DateTimePickDialogUtil(Activity activity, String initDateTime, boolean withTime) {
        this.activity = activity;
        this.initDateTime = initDateTime;
        this.withTime = withTime;
        format = new SimpleDateFormat(withTime ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd");
    }

    public AlertDialog dateTimePickDialog(final TextView inputDate) {
        Calendar calendar = Calendar.getInstance();
        // A null or empty seed, or one that fails to parse with the current pattern, leaves the
        // calendar at the current time.
        if (initDateTime != null && !"".equals(initDateTime)) {
            try {
                calendar.setTime(format.parse(initDateTime));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        LinearLayout dateTimeLayout = (LinearLayout) activity.getLayoutInflater()
                .inflate(R.layout.datetime_picker, null);
        final DatePicker datePicker = dateTimeLayout.findViewById(R.id.datepicker);
        final TimePicker timePicker = dateTimeLayout.findViewById(R.id.timepicker);
        // Calendar months are 0-based, as DatePicker expects, so no adjustment is needed in either
        // direction.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), null);
        // When hidden, the time picker still holds the seed's hour and minute and is read on 设置,
        // but the date-only pattern never prints them.
        timePicker.setVisibility(withTime ? View.VISIBLE : View.GONE);
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(withTime ? "请选择时间" : "请选择日期")
                .setView(dateTimeLayout)
                .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Calendar picked = Calendar.getInstance();
                        // Seconds and milliseconds carry over from the current time. Neither
                        // pattern prints them.
                        picked.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                                timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                        inputDate.setText(format.format(picked.getTime()));
                    }
                })
                .setNegativeButton("取消", null)
                .show();
        return dialog;
    }
}
