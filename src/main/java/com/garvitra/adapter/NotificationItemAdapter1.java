/*
 * Binds notification entries to chat-style rows, using one row layout for every entry. Only Type 1
 * entries get their title and avatar set, either the customer-service name and icon or a remote
 * avatar. Every row shows its date, last message and unread badge. A tap opens a chat for a Type 1
 * entry and clears the entry's unread count through DbUtil. A long press shows a delete button
 * tagged with the entry id, and the next tap hides it.
 */
package com.garvitra.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldeza.util.ImageUtil;
import com.veldeza.util.Utils;
import com.veldeza.widget.UserAvatar;
import com.garvitra.data.DbUtil;
import com.garvitra.model.NotificationItem;
import com.garvitra.ui.ChatActivity;
import com.garvitra.ui.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class NotificationItemAdapter1 extends BaseAdapter {

	/**
	 * The LastSendDate pattern; a value that fails to parse is shown as the raw string.
	 */
	SimpleDateFormat format = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	private LayoutInflater inflater;
	private List<NotificationItem> notifications;
	private int pagecount = 1;
	private Context mContext;
	private SharedPreferences preferences;
    private DbUtil dbUtil;
	
	public NotificationItemAdapter1(List<NotificationItem> notifications,Context context) {
		this.inflater = LayoutInflater.from(context);
		this.notifications = notifications;
		this.mContext = context;
		dbUtil = new DbUtil(context);
	}

	@Override
	public int getCount() {
		return notifications.size();
	}

	@Override
	public Object getItem(int pos) {
		return notifications.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return ((NotificationItem) getItem(pos))._Id;
	}

	public void addItem(NotificationItem item) {
		notifications.add(item);
	}

	private static class ViewHolder {
		public ImageView notificationIco;
		public TextView notificationTitle;
		public TextView notificationNum;
		public TextView notificationDate;
		public TextView notificationContent;
		public int type;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		NotificationItem notification = (NotificationItem) getItem(position);
		
		// A row is reused only for the same Type. Both branches inflate the same chat layout, so a
		// change of Type rebuilds an identical layout.
		if (convertView == null
				|| ((ViewHolder) convertView.getTag()).type != notification.Type) {
			holder = new ViewHolder();
			holder.type = notification.Type;
			if (notification.Type == 1) {
				convertView = inflater.inflate(R.layout.message_item_chat,
						null);
			} else {
				convertView = inflater.inflate(R.layout.message_item_chat,
						null);
			}
			// Every row uses the chat layout, so the icon is always cast to UserAvatar here.
			holder.notificationIco = (UserAvatar) convertView
					.findViewById(R.id.message_item_ico);
			holder.notificationTitle = convertView
					.findViewById(R.id.message_item_title);
			holder.notificationNum = convertView
					.findViewById(R.id.message_item_num);
			holder.notificationDate = convertView
					.findViewById(R.id.message_item_date);
			holder.notificationContent = convertView
					.findViewById(R.id.message_item_lastest_msg);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The id is refreshed on each bind for the long-click delete button to pick up, and the
		// button a recycled row showed is hidden again.
		convertView.setTag(R.id.v_id, notification._Id);
		convertView.findViewById(R.id.btn_delete).setVisibility(View.GONE);
		// Only Type 1 gets a title and icon. A row of another Type keeps the layout defaults,
		// because rows are never shared across Types.
		if (notification.Type == 1) {

			// customer service account
			if (notification.Title.equals("1234567890141")) {
				holder.notificationTitle.setText("e校通客服");
				holder.notificationIco.setImageResource(R.drawable.ic_launcher);
			} else {
				String addressDomain = "http://img.campus.example";
				ImageUtil.displayImage(mContext,addressDomain + notification.Avatar, holder.notificationIco);
				
				holder.notificationTitle.setText(notification.Title);

			}

		}
		
		// A null or unmatched LastSendDate throws here, and the raw value is shown.
		try {
			Date date = format.parse(notification.LastSendDate);
			holder.notificationDate.setText(Utils.format(date));
		}
		catch (Exception e) {
			holder.notificationDate.setText(notification.LastSendDate);
		}

		holder.notificationContent.setText(notification.Content);

		// Setting GONE when Count is zero or less stops a reused row from showing the previous
		// entry's badge.
		if (notification.Count > 0) {
			holder.notificationNum.setVisibility(View.VISIBLE);
			holder.notificationNum.setText(notification.Count + "");
		} else {
			holder.notificationNum.setVisibility(View.GONE);
		}

		// New listeners on every bind, so the click listener holds this row's current position.
		convertView.setOnClickListener(new ItemOnClickListener(position));
		convertView
				.setOnLongClickListener(new ItemOnLongClickListener());
		return convertView;
	}

	class ItemOnClickListener implements View.OnClickListener {

		private int position = 0;

		public ItemOnClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			Button btn = v.findViewById(R.id.btn_delete);
			// A tap made while the delete button is showing only hides the button.
			if (btn.getVisibility() == View.VISIBLE) {
				btn.setVisibility(View.GONE);
			} else {
				NotificationItem notification = notifications
						.get(position);
				// 即时通信
				if (notification.Type == 1) {
					int roleId;
					int contactId;
					Intent intent = new Intent(mContext, ChatActivity.class);
					// HXName carries the role digit at index 11 and the user id after it
					roleId = Integer.parseInt(notification.HXName.substring(11,
							12));
					// HXName needs at least 12 characters with digits from index 11 onward;
					// otherwise parsing throws. For example, an ending of "2345" at index 11 gives
					// rId 2 and uId 345.
					contactId = Integer.parseInt(notification.HXName.substring(12));
					intent.putExtra("_id", notification._Id)
							.putExtra("userId", notification.HXName)
							.putExtra("uId", contactId).putExtra("rId", roleId);
					if (notification.Title.equals("1234567890141")) {
						intent.putExtra("userName", "e校通客服").putExtra("avatar",
								"kf");
					} else {
						intent.putExtra("userName", notification.Title)
								.putExtra("avatar", notification.Avatar);
					}
					mContext.startActivity(intent);
				}

				// Runs for every Type, so a non-chat entry opens nothing but still has its count
				// cleared and saved.
				if (notification.Count > 0) {
					notification.Count = 0;
					dbUtil.updateNotification(notification);
				}
				
			}
		}

	}

	/**
	 * Moves the entry id from the row onto the delete button and consumes the long press, so no
	 * click fires after it.
	 */
	class ItemOnLongClickListener implements View.OnLongClickListener {

		@Override
		public boolean onLongClick(View v) {
			Button btn = v.findViewById(R.id.btn_delete);
			btn.setTag(v.getTag(R.id.v_id));
			btn.setVisibility(View.VISIBLE);
			return true;
		}

	}
}
