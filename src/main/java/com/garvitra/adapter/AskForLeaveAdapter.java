/*
 * Binds a list of Asknotification leave requests to rows of askforleave_item, and lets each row
 * either open its details or cancel it. getView fills a cached ViewHolder for each row, colours
 * the status text and shows the cancel button only while the status is "待回复" (awaiting reply).
 * Tapping the row area starts LookDataActivity with the item's id and status. Tapping the cancel
 * button posts the id to the cancel_leave service through the hosting BaseActivity and, on
 * success, restarts AskForLeaveActivity. The hosting Context must therefore be a BaseActivity.
 */
package com.garvitra.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veldeza.http.HttpCallback;
import com.veldeza.http.RequestParams;
import com.garvitra.data.Constants;
import com.garvitra.model.Asknotification;
import com.garvitra.ui.AskForLeaveActivity;
import com.garvitra.ui.BaseActivity;
import com.garvitra.ui.LookDataActivity;
import com.garvitra.ui.R;

import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONObject;

public class AskForLeaveAdapter extends BaseAdapter {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private LayoutInflater inflater;
    private List<Asknotification> notificationList;
    private Context mContext;
    private String isback;
    public String mobile;
    public String access_token;

    /**
     * Keeps the given list by reference, so the caller's later edits show up after
     * notifyDataSetChanged. The list must be non-null, because getCount reads its size.
     */
    public AskForLeaveAdapter(Context context,
                              List<Asknotification> notificationList) {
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
        // Uses the record's _Id rather than the position, so the id stays tied to the leave
        // request itself.
        Asknotification notification = (Asknotification) getItem(position);
        return notification._Id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a new row is inflated and has its child views looked up; a recycled row reuses the
        // ViewHolder stored in its tag, which is why every branch below sets text, colour and
        // visibility explicitly.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.askforleave_item, null);

            holder = new ViewHolder();
            holder.l1 = convertView
                    .findViewById(R.id.l1);
            holder.l2 = convertView
                    .findViewById(R.id.l2);
            holder.times = convertView
                    .findViewById(R.id.times);
            holder.teacher1 = convertView
                    .findViewById(R.id.teacher1);
            holder.teacher2 = convertView
                    .findViewById(R.id.teacher2);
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
            holder.delete = convertView.findViewById(R.id.delete);
            holder.left = convertView.findViewById(R.id.left);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }



         Asknotification asknotification = (Asknotification) getItem(position);


        holder.times.setText(asknotification.Time);
        holder.teacher1.setText(asknotification.Theacer1);
        // Hides the left label when there is no second teacher. Theacher2 must be non-null, since
        // equals is called on it, and a recycled row needs VISIBLE restored for the next item that
        // has one.
        if (asknotification.Theacher2.equals("")){
            holder.left.setVisibility(View.GONE);
        }else {
            holder.left.setVisibility(View.VISIBLE);
        }
        holder.teacher2.setText(asknotification.Theacher2);
        holder.fromday.setText(asknotification.Fromday);
        holder.today.setText(asknotification.Today);
        holder.line.setText(asknotification.Line);
        holder.content.setText(asknotification.Content);
        // Reback must be non-null. Only "待回复" rows get the teal colour and a visible delete
        // button; "已批准" (approved) and any other status are grey with the button hidden.
        isback = asknotification.Reback;
        if (isback.equals("待回复")) {
            holder.reback.setText(asknotification.Reback);
            holder.reback.setTextColor(Color.parseColor("#06c1ae"));
            holder.delete.setVisibility(View.VISIBLE);
        } else if (isback.equals("已批准")) {
            holder.reback.setText(asknotification.Reback);
            holder.reback.setTextColor(Color.parseColor("#999999"));
            holder.delete.setVisibility(View.GONE);
        } else {
            holder.reback.setText(asknotification.Reback);
            holder.reback.setTextColor(Color.parseColor("#999999"));
            holder.delete.setVisibility(View.GONE);
        }

        holder.reback.setText(asknotification.Reback);
        // Listeners are replaced on every bind so that a recycled row reports its current
        // position, not the one it was created for.
        holder.l1.setOnClickListener(new ItemOnClickListener(position));
        holder.delete.setOnClickListener(new ItemOnClickListener1(position));

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    private static class ViewHolder {
        public RelativeLayout l1;
        public RelativeLayout l2;
        public TextView times;
        public TextView teacher1;
        public TextView teacher2;
        public TextView fromday;
        public TextView today;
        public TextView line;
        public TextView content;
        public TextView reback;
        public Button delete;
        public TextView left;
    }

    class ItemOnClickListener implements View.OnClickListener {
        private int position = 0;

        public ItemOnClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Reads the record back by the stored position and opens LookDataActivity with its id,
            // the student name as title, the status, the server page path and the type "notice".
            Asknotification asknotification = (Asknotification) getItem(this.position);
            mContext.startActivity(new Intent(mContext,
                    LookDataActivity.class).putExtra("id", asknotification._Id)
                    .putExtra("title", asknotification.Student)
                    .putExtra("reback", asknotification.Reback)
                    .putExtra("url", "ESApp_Leave/teacher_audit_leave.aspx")
                    .putExtra("type", "notice"));
            System.out.println("askfor._Id="+asknotification._Id);
            System.out.println("askfor.Student="+asknotification.Student);
            System.out.println("askfor.Reback="+asknotification.Reback);
        }

    }

    class ItemOnClickListener1 implements View.OnClickListener {
        private int position = 0;

    public ItemOnClickListener1(int position) {
        this.position=position;
    }

        @Override
        public void onClick(View v) {
            // Cancels the tapped request on the server; only the record id is sent, as a string.
            Asknotification asknotification = (Asknotification) getItem(this.position);
            RequestParams requestParams = new RequestParams();
            // The request goes through the host activity's doPost, so mContext must be a
            // BaseActivity.
            requestParams.put("id",String.valueOf(asknotification._Id));

            ((BaseActivity) mContext).doPost(Constants.getServiceUrl("cancel_leave"),requestParams,new HttpCallback() {
                @Override
                public void onResponse(String result) {
                    //解析json
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // A status of "y" means the cancellation succeeded: it shows "已取消"
                        // (cancelled), starts a fresh AskForLeaveActivity and finishes the current
                        // Activity so that the list is reloaded. Any other status shows the
                        // server's info message.
                        if (jsonObject.getString("status").equals("y")){
                            Toast.makeText(mContext, "已取消", Toast.LENGTH_SHORT).show();
                            mContext.startActivity(new Intent(mContext,
                                    AskForLeaveActivity.class));
                            ((Activity) mContext).finish();
                        }else {
                            Toast.makeText(mContext,jsonObject.getString("info"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        // Malformed JSON or a missing status or info key ends up here and is only
                        // printed, leaving the screen unchanged.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure() {
                   // A network failure is only logged to standard output; the user sees no
                   // message.
                   System.out.println("上传失败3报错=");
                }
            });
        }
    }
}
