/*
 * Binds a list of notification entries to list rows, and turns taps on a row into opening the
 * screen for that entry's type. getView inflates one of two row layouts according to Type and
 * caches the row's views in a holder tagged with that Type. It then fills in the icon, title,
 * date, last message and unread badge. A tap opens the activity matching the entry's Type, then
 * clears the entry's unread count and saves it through DbUtil. A long press shows the row's delete
 * button and tags it with the entry id; the next tap hides that button instead of opening
 * anything.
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
import com.garvitra.ui.AskForLeaveActivity;
import com.garvitra.ui.AssignHomeWorkListActivity;
import com.garvitra.ui.ChatActivity;
import com.garvitra.ui.HomeWorkListActivity;
import com.garvitra.ui.HotNewsActivity;
import com.garvitra.ui.ManagementForLeaveActivity;
import com.garvitra.ui.NotificationListActivity;
import com.garvitra.ui.R;
import com.garvitra.ui.SchoolPerformActivity;
import com.garvitra.ui.SendDailyMenuList;
import com.garvitra.ui.SendNotificationListActivity;
import com.garvitra.ui.SystemNotificationActivity;
import com.garvitra.ui.VoteListActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class NotificationItemAdapter extends BaseAdapter {

	/**
	 * Pattern expected in LastSendDate; getView falls back to the raw string for any value this
	 * pattern cannot parse.
	 */
	SimpleDateFormat format = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	private LayoutInflater inflater;
	/**
	 * Held by reference, so addItem appends to the caller's list; as with any BaseAdapter, the
	 * rows change only after notifyDataSetChanged.
	 */
	private List<NotificationItem> notifications;
	private int pagecount = 1;
	private Context mContext;
	private SharedPreferences preferences;
	/**
	 * Used only to save an entry after its unread count is cleared on tap.
	 */
	private DbUtil dbUtil;

	public NotificationItemAdapter(List<NotificationItem> notifications,
			Context context) {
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
		// Row ids come from the entry's own _Id rather than its position.
		return ((NotificationItem) getItem(pos))._Id;
	}

	public void addItem(NotificationItem item) {
		notifications.add(item);
	}

	/**
	 * type records which notification Type the row was built for, so getView can tell whether a
	 * recycled row fits.
	 */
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
		// A recycled row is reused only if it was built for the same Type, so a different Type is
		// always inflated again. For example, a row built for Type 4 is not reused for Type 5,
		// even though both use the notify layout.
		if (convertView == null
				|| ((ViewHolder) convertView.getTag()).type != notification.Type) {
			holder = new ViewHolder();
			holder.type = notification.Type;
			// Types 1 and 2 use the chat layout; every other Type uses the notify layout.
			if (notification.Type == 1 || notification.Type == 2) {
				convertView = inflater.inflate(R.layout.message_item_chat,
						null);
			} else {
				convertView = inflater.inflate(R.layout.message_item_notify,
						null);
			}
			if (notification.Type == 1) {
				holder.notificationIco = (UserAvatar) convertView
						.findViewById(R.id.message_item_ico);
			} else {
				holder.notificationIco = convertView
						.findViewById(R.id.message_item_ico);
			}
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
		// The entry id is set on every bind, not only at inflate time, so a recycled row never
		// keeps an older entry's id. A long-click copies it to the delete button, which a recycled
		// row hides again.
		convertView.setTag(R.id.v_id, notification._Id);
		convertView.findViewById(R.id.btn_delete).setVisibility(View.GONE);
		if (notification.Type == 1) {

			// An empty listener makes the avatar take its own taps, so tapping the avatar of a
			// chat row does not fire the row's click handler.
			holder.notificationIco.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});
			// customer service account
			if (notification.Title.equals("1234567890141")) {
				holder.notificationTitle.setText("e校通客服");
				holder.notificationIco.setImageResource(R.drawable.ic_launcher);
			} else {
				// The remote avatar URL is this fixed host followed by Avatar, so Avatar must hold
				// the path part, e.g. "/a.png" gives the host plus "/a.png".
				String addressDomain = "http://img.campus.example";
				ImageUtil.displayImage(mContext,addressDomain + notification.Avatar, holder.notificationIco);
				
				holder.notificationTitle.setText(notification.Title);
			}

		} else if (notification.Type == 2 || notification.Type == 3) {
			holder.notificationIco.setImageDrawable(mContext.getResources().getDrawable(R.drawable.message_zuoye_ico));
			holder.notificationTitle.setText(notification.Title);

		} else if (notification.Type == 4 || notification.Type == 5) {
			holder.notificationIco.setImageDrawable(mContext.getResources().getDrawable(R.drawable.message_notice_ico_s));
			holder.notificationTitle.setText(notification.Title);

		} else if (notification.Type == 6) {
			holder.notificationIco.setImageDrawable(mContext.getResources().getDrawable(R.drawable.message_hot_ico));
			holder.notificationTitle.setText(notification.Title);

		} else if (notification.Type == 7) {
			holder.notificationIco.setImageDrawable(mContext.getResources().getDrawable(R.drawable.message_system_ico_s));
			holder.notificationTitle.setText(notification.Title);

		} else if (notification.Type == 8) {
			holder.notificationIco.setImageDrawable(mContext.getResources().getDrawable(R.drawable.message_vote_ico));
			holder.notificationTitle.setText(notification.Title);

		} else if (notification.Type == 9) {
			holder.notificationIco.setImageDrawable(mContext.getResources().getDrawable(R.drawable.message_food_ico));
			holder.notificationTitle.setText(notification.Title);

		} else if (notification.Type == 10) {
			holder.notificationIco.setImageDrawable(mContext.getResources().getDrawable(R.drawable.message_biaoxian_ico));
			holder.notificationTitle.setText(notification.Title);

		} else if (notification.Type == 11) {
			holder.notificationIco.setImageDrawable(mContext.getResources().getDrawable(R.drawable.message_notice_ico_s));
			holder.notificationTitle.setText(notification.Title);

		} else if (notification.Type == 12) {
			holder.notificationIco.setImageDrawable(mContext.getResources().getDrawable(R.drawable.message_notice_ico_s));
			holder.notificationTitle.setText(notification.Title);

		} else {
			holder.notificationTitle.setText(notification.Title);
		}
		
		// A LastSendDate that is null, or does not match the pattern, throws inside this block,
		// and the raw value is shown unchanged.
		try {
			Date date = format.parse(notification.LastSendDate);
			holder.notificationDate.setText(Utils.format(date));
		}
		catch (Exception e) {
			holder.notificationDate.setText(notification.LastSendDate);
		}

		holder.notificationContent.setText(notification.Content);

		// The badge is hidden explicitly when Count is zero or less, so a reused row never keeps
		// the previous entry's badge.
		if (notification.Count > 0) {
			holder.notificationNum.setVisibility(View.VISIBLE);
			holder.notificationNum.setText(notification.Count + "");
		} else {
			holder.notificationNum.setVisibility(View.GONE);
		}

		// Both listeners are created again on every bind, because the click listener must hold
		// this row's current position.
		convertView.setOnClickListener(new ItemOnClickListener(position));
		convertView
				.setOnLongClickListener(new ItemOnLongClickListener());
		return convertView;
	}

	/**
	 * Keeps the position the row was bound with and reads the entry from the list only when the
	 * row is tapped.
	 */
	class ItemOnClickListener implements View.OnClickListener {

		private int position;

		public ItemOnClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			Button btn = v.findViewById(R.id.btn_delete);
			// While a long press has the delete button showing, a tap only hides the button.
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
					// Both parses fail with an exception if HXName is shorter than 12 characters
					// or has non-digits there. For example, a 15-character HXName ending in "2345"
					// gives rId 2 and uId 345.
					contactId = Integer.parseInt(notification.HXName.substring(12));
					intent.putExtra("_id", notification._Id)
							.putExtra("userId", notification.HXName)
							.putExtra("uId", contactId).putExtra("rId", roleId);
					// The customer-service account gets a fixed display name and the avatar marker
					// "kf" in place of its Title and Avatar.
					if (notification.Title.equals("1234567890141")) {
						intent.putExtra("userName", "e校通客服").putExtra("avatar",
								"kf");
					} else {
						intent.putExtra("userName", notification.Title)
								.putExtra("avatar", notification.Avatar);
					}
					mContext.startActivity(intent);
				}
				// 作业与通知
				else if (notification.Type == 2) {
					Intent intent = new Intent(mContext,
							AssignHomeWorkListActivity.class);
					mContext.startActivity(intent);
				} else if (notification.Type == 3) {
					Intent intent = new Intent(mContext,
							HomeWorkListActivity.class);
					mContext.startActivity(intent);
				} else if (notification.Type == 4) {
					Intent intent = new Intent(mContext,
							SendNotificationListActivity.class);
					mContext.startActivity(intent);
				} else if (notification.Type == 5) {
					Intent intent = new Intent(mContext,
							NotificationListActivity.class);
					mContext.startActivity(intent);
				}
				// 热点
				else if (notification.Type == 6) {
					// Types 6 to 12 pass the entry's _Id to the opened screen, while types 2 to 5
					// open a list without it.
					Intent intent = new Intent(mContext,
							HotNewsActivity.class).putExtra("_id", notification._Id);
					mContext.startActivity(intent);
				}
				// 系统
				else if (notification.Type == 7) {
					Intent intent = new Intent(mContext,
							SystemNotificationActivity.class).putExtra("_id", notification._Id);
					mContext.startActivity(intent);
				}
				// 投票
				else if (notification.Type == 8) {
					Intent intent = new Intent(mContext,VoteListActivity.class).putExtra("_id", notification._Id);
					mContext.startActivity(intent);
				}
				// 食谱
				else if (notification.Type == 9) {
					Intent intent = new Intent(mContext,SendDailyMenuList.class).putExtra("_id", notification._Id);
					mContext.startActivity(intent);
				}
				// 行为
				else if (notification.Type == 10) {
					Intent intent = new Intent(mContext,SchoolPerformActivity.class).putExtra("_id", notification._Id);
					mContext.startActivity(intent);
				}
				// 请假管理
				else if(notification.Type == 11){
					Intent intent = new Intent(mContext,
							ManagementForLeaveActivity.class).putExtra("_id", notification._Id);
					mContext.startActivity(intent);
				}
				// 请假
				else if(notification.Type == 12){
					Intent intent = new Intent(mContext,
							AskForLeaveActivity.class).putExtra("_id", notification._Id);
					mContext.startActivity(intent);
				}

				// The count is cleared even for a Type that opened nothing, and is written only
				// when it was positive. The badge stays until this row is bound again, because
				// nothing here notifies the adapter.
				if (notification.Count > 0) {
					notification.Count = 0;
					dbUtil.updateNotification(notification);
				}
			}
		}

	}

	/**
	 * Copies the entry id from the row's v_id tag onto the delete button, then shows the button.
	 * Returning true consumes the long press, so no click follows it.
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
