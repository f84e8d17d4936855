/*
 * Binds Asknotification1 leave requests to rows of askforleave_item1, showing the student, the
 * dates, the reason text and a coloured status, and opens ReturnAgreeActivity for a tapped row.
 * getView reuses a ViewHolder kept in the row's tag. Each bind installs a new click listener that
 * holds that row's position and reads the record back through getItem when tapped.
 */
package com.garvitra.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garvitra.model.Asknotification1;
import com.garvitra.ui.R;
import com.garvitra.ui.ReturnAgreeActivity;

import java.text.SimpleDateFormat;
import java.util.List;

public class AskForLeaveAdapter1 extends BaseAdapter {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private LayoutInflater inflater;
    private List<Asknotification1> notificationList;
    private Context mContext;
    private String isteacher;


    /**
     * The list is kept by reference and must be non-null; getCount and getItem read it directly.
     */
    public AskForLeaveAdapter1(Context context,
                               List<Asknotification1> notificationList) {
        this.inflater = LayoutInflater.from(context);
        this.notificationList = notificationList;
        mContext = context;
    }

    @Override
    public int getCount() {
        return notificationList.size();
    }

    @Override
    public Object getItem(int position) {
        return notificationList.get(position);
    }

    @Override
    public long getItemId(int position) {
        Asknotification1 notification1 = (Asknotification1) getItem(position);
        // Item ids come from each record's _Id, not from the position.
        return notification1._Id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row inflates the layout and caches its TextViews in a ViewHolder; a recycled row
        // takes the holder from its tag, so all text and colours are reset below on each bind.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.askforleave_item1, null);

            holder = new ViewHolder();
            holder.times = convertView
                    .findViewById(R.id.times);
            holder.teacher1 = convertView
                    .findViewById(R.id.teacher1);
            holder.fromday = convertView
                    .findViewById(R.id.fromday);
            holder.today = convertView
                    .findViewById(R.id.today);
            holder.line = convertView
                    .findViewById(R.id.line);
            holder.content = convertView
                    .findViewById(R.id.content);
            holder.reback = convertView
                    .findViewById(R.id.reback);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        Asknotification1 asknotification1 = (Asknotification1) getItem(position);


        holder.times.setText(asknotification1.Time);
        // In this list the teacher1 view shows the student's name.
        holder.teacher1.setText(asknotification1.Student);
        holder.fromday.setText(asknotification1.Fromday);
        holder.today.setText(asknotification1.Today);
        holder.line.setText(asknotification1.Line);
        holder.content.setText(asknotification1.Content);
        // Reback must be non-null. "待回复" (awaiting reply) is shown in green, and every other
        // status in grey.
        String isback = asknotification1.Reback;
        if (isback.equals("待回复")) {
            holder.reback.setText(asknotification1.Reback);
            holder.reback.setTextColor(Color.parseColor("#32bd60"));
        } else if (isback.equals("已批准")) {
            holder.reback.setText(asknotification1.Reback);
            holder.reback.setTextColor(Color.parseColor("#999999"));
        } else {
            holder.reback.setText(asknotification1.Reback);
            holder.reback.setTextColor(Color.parseColor("#999999"));
        }

        // Holds the value of the most recently bound row, because each getView call overwrites the
        // field.
        isteacher = asknotification1.IsTeacher;

        // The whole row is clickable. A fresh listener is set each time so that a recycled row
        // carries its current position.
        convertView.setOnClickListener(new ItemOnClickListener(position));

        return convertView;
    }


    private static class ViewHolder {
        public TextView times;
        public TextView teacher1;
        public TextView teacher2;
        public TextView fromday;
        public TextView today;
        public TextView line;
        public TextView content;
        public TextView reback;
    }

    class ItemOnClickListener implements View.OnClickListener {
        private int position = 0;

        public ItemOnClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Builds the ReturnAgreeActivity intent from the tapped record: its id, the student
            // name as title, the chat name, avatar, username, status and teacher flag, plus the
            // server page path and the type "notice".
            Asknotification1 asknotification1 = (Asknotification1) getItem(this.position);
            Intent intent = new Intent(mContext,
                    ReturnAgreeActivity.class);
            intent.putExtra("id", asknotification1._Id);
            intent.putExtra("title", asknotification1.Student);
            intent.putExtra("hxname", asknotification1.HXname);
            intent.putExtra("avatar", asknotification1.Avatar);
            intent.putExtra("username", asknotification1.Username);
            intent.putExtra("is_reback", asknotification1.Reback);
            // Logs the identity fields to standard output before the activity is started.
            System.out.println("获取到的用户名askfor.Student="+asknotification1.Student);
            System.out.println("获取到的用户名askfor.HXname="+asknotification1.HXname);
            System.out.println("获取到的用户名askfor.Avatar="+asknotification1.Avatar);
            System.out.println("获取到的用户名askfor.Username="+asknotification1.Username);
            intent.putExtra("isteacher", asknotification1.IsTeacher);
            intent.putExtra("url", "ESApp_Leave/teacher_audit_leave.aspx")
                    .putExtra("type", "notice");

            mContext.startActivity(intent);
        }
    }
}
