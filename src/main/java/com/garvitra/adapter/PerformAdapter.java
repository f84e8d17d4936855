/*
 * Lists behaviour records, one row each, showing the record's Type as the title, its send date, a
 * sender or receiver line, and its content. The send date is cut to the day. With from set to 2,
 * the row names the receiver. For any other value of from, the sender is looked up in the local
 * user store, a Remark is preferred over the Name, and the record's own Sender is used if no user
 * is found.
 */
package com.garvitra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garvitra.data.DbUtil;
import com.garvitra.model.Behave;
import com.garvitra.model.User;
import com.garvitra.ui.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PerformAdapter extends BaseAdapter {

	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private LayoutInflater inflater;
	private List<Behave> behaveList;
	private Context mContext;
	/**
	 * A value of 2 shows "发送至" plus the receiver; any other value shows "发自" plus the sender.
	 */
	private int from = 1;

	public PerformAdapter(Context context, List<Behave> behaveList, int from) {
		this.inflater = LayoutInflater.from(context);
		this.behaveList = behaveList;
		this.from = from;
		this.mContext = context;
	}

	@Override
	public int getCount() {
		return behaveList.size();
	}

	@Override
	public Object getItem(int pos) {
		return behaveList.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return ((Behave) getItem(pos))._Id;
	}

	private static class ViewHolder {
		public TextView subjectTitle;
		public TextView sendDate;
		public TextView toUser;
		public TextView content;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.act_behave_item, null);
			holder = new ViewHolder();
			holder.subjectTitle = convertView
					.findViewById(R.id.title);
			holder.sendDate = convertView.findViewById(R.id.date);
			holder.toUser = convertView.findViewById(R.id.user);
			holder.content = convertView.findViewById(R.id.content);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Behave behave = (Behave) getItem(position);
		holder.subjectTitle.setText(behave.Type);

		// Parsing reads only the leading date, and formatting prints it again, so the time part of
		// a "yyyy-MM-dd HH:mm:ss" value is dropped. A SendDate that does not start with a date is
		// shown as it is.
		SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd");
		try {
			Date date = format2.parse(behave.SendDate);
			holder.sendDate.setText(format2.format(date));
		} catch (ParseException e) {
			holder.sendDate.setText(behave.SendDate);
		}
		if (from == 2) {
			holder.toUser.setText("发送至 " + behave.Receiver);
		} else {
			// A new DbUtil is created on every bind. The sender is looked up by contact id with 2
			// as the first argument, and a returned user with _Id greater than 0 counts as found.
			DbUtil dbUtil = new DbUtil(mContext);
			User user = dbUtil.getUserByContactId(2, behave.SendUserId);
			if (user._Id > 0) {
				String userName = user.Name;
				// A non-null Remark replaces the Name as the displayed name.
				if (user.Remark != null) {
					userName = user.Remark;
				}
				holder.toUser.setText("发自 " + userName);
			} else {
				// With no matching local user, the record's own Sender name is used.
				holder.toUser.setText("发自 " + behave.Sender);
			}
		}
		holder.content.setText(behave.Content);
		return convertView;
	}
}
