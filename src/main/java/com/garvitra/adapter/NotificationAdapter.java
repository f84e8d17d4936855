/*
 * Binds Notification records to act_notification_item rows showing a category icon, title, date, a
 * sender or recipient line, up to two image previews plus a "more" tile, an optional voice control
 * and the content. The from value picks the row style: 2 is the outbox with recipient and total
 * and read counts, 1 the inbox with the sender looked up in the local database, and any other
 * value a fixed origin line. Rows reuse a ViewHolder kept in the view tag, so each bind resets the
 * voice control and image grid. A tap opens LookAskForActivity only when the record has an
 * Is_Return value, and otherwise shows a short toast.
 */
package com.garvitra.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veldeza.util.ImageUtil;
import com.veldeza.util.Utils;
import com.veldeza.widget.GridListLayout;
import com.garvitra.data.DbUtil;
import com.garvitra.model.Attachment;
import com.garvitra.model.Notification;
import com.garvitra.model.User;
import com.garvitra.ui.LookAskForActivity;
import com.garvitra.ui.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NotificationAdapter extends BaseAdapter {
	/**
	 * SendDate must match this pattern; text that does not parse is shown raw.
	 */
	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private LayoutInflater inflater;
	private List<Notification> notificationList;
	private int from;// 1为收信箱 2为发信箱
	private Context mContext;
	public String total, read;
	private DisplayImageOptions displayImageoptions;

	public NotificationAdapter(Context context, List<Notification> list,
			int from) {
		this.inflater = LayoutInflater.from(context);
		this.notificationList = list;
		this.from = from;
		this.mContext = context;
		// Shows the nopic drawable while loading, for an empty URI and on failure, and caches
		// images in memory and on disk.
		displayImageoptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.nopic)
				.showImageForEmptyUri(R.drawable.nopic)
				.showImageOnFail(R.drawable.nopic).cacheInMemory(true)
				.cacheOnDisc(true).build();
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
		return ((Notification) getItem(position))._Id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row is inflated and its views looked up once, including the two count labels;
		// later binds reuse the holder from the tag.
		if (null == convertView) {
			convertView = this.inflater.inflate(R.layout.act_notification_item,
					null);
			holder = new ViewHolder();
			holder.ico = convertView.findViewById(R.id.ico);
			holder.subjectTitle = convertView
					.findViewById(R.id.title);
			holder.sendDate = convertView.findViewById(R.id.date);
			holder.toUser = convertView.findViewById(R.id.user);
			holder.content = convertView.findViewById(R.id.content);

			holder.total = convertView.findViewById(R.id.total);// 共发
			holder.read = convertView.findViewById(R.id.read);// 签收

			holder.layout = convertView
					.findViewById(R.id.listview);
			holder.playVoice = convertView
					.findViewById(R.id.play_voice);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Notification notification = (Notification) this.getItem(position);
		// Category 2 gets the system icon, and every other category gets the notice icon.
		if (notification.NotificationCategoryId == 2) {
			holder.ico.setImageResource(R.drawable.message_system_ico_s);
		} else {
			holder.ico.setImageResource(R.drawable.message_notice_ico_s);
		}
		holder.subjectTitle.setText(notification.Title);
		try {
			Date date = format.parse(notification.SendDate);
			holder.sendDate.setText(Utils.format(date));
		} catch (ParseException e) {
			holder.sendDate.setText(notification.SendDate);
		}
		if (from == 2) {// 发信箱
			holder.toUser.setText(String.format("发送至 %s", notification.Receiver));
			// from is fixed for the adapter, so every row takes the same branch; only this branch
			// makes the count labels visible.
			holder.total.setVisibility(View.VISIBLE);// 共发
			holder.read.setVisibility(View.VISIBLE);// 签收

			String totalCount = notification.Total, readCount = notification.Read;

			// If either count is null or empty, both labels show only their captions, so a
			// half-filled pair is never shown.
			if (totalCount == null || totalCount.equals("") || readCount == null
					|| readCount.equals("")) {
				holder.total.setText("共发：");
				holder.read.setText("签收：");
			} else {
				holder.total.setText(String.format("共发：%s", totalCount));
				holder.read.setText(String.format("签收：%s", readCount));
			}
		} else if (from == 1) {
			// Finds the contact by SendUserId; Remark wins over Name when it is non-null, and an
			// _Id of 0 or less falls back to the record's Sender text.
			User user = new DbUtil(mContext).getUserByContactId(2,
					notification.SendUserId);
			if (user._Id > 0) {
				String userName = user.Name;
				if (user.Remark != null) {
					userName = user.Remark;
				}
				holder.toUser.setText(String.format("发自 %s", userName));
			} else {
				holder.toUser.setText(String.format("发自 %s", notification.Sender));
			}
		} else {
			// Any from value other than 1 or 2 shows a fixed origin line.
			holder.toUser.setText("来自 e校通");
		}
		// Clears the voice control and hides the grid, because a recycled row may still hold the
		// previous record's clip or pictures.
		holder.playVoice.setVisibility(View.GONE);
		holder.playVoice.setTag(null);
		holder.playVoice.setTag(R.id.v_id, 0);
		holder.layout.setVisibility(View.GONE);
		// A null or empty Attachments list leaves the grid hidden.
		if (notification.Attachments != null
				&& notification.Attachments.size() > 0) {
			holder.layout.removeAllViews();
			ArrayList<View> list = new ArrayList<View>();
			int images = 0;
			for (int k = 0; k < notification.Attachments.size(); k++) {
				Attachment t = notification.Attachments.get(k);
				if (t.Type == 1) {
					// images counts the images so far, so only the first two images get a
					// preview. The third image becomes the "more" tile instead, and images past
					// it add nothing. For example, five images give two pictures plus the tile; a
					// voice clip first and two images give two pictures.
					if (images < 2) {
						holder.layout.setVisibility(View.VISIBLE);
						ImageView imageView = new ImageView(mContext);
						imageView.setScaleType(ImageView.ScaleType.FIT_XY);
						ImageUtil.displayImage(mContext, "http://mobile.example"+t.Url, imageView, displayImageoptions);
						list.add(imageView);

					}
					if (images == 2) {
						holder.layout.setVisibility(View.VISIBLE);
						ImageView imageView = new ImageView(mContext);
						imageView.setScaleType(ImageView.ScaleType.FIT_XY);
						// The tile uses the moredisplay background and loads no URL.
						imageView.setBackgroundResource(R.drawable.moredisplay);
						list.add(imageView);

					}
					images++;
				} else if (t.Type == 2) {
					// A voice attachment fills the control with its NId, Url and duration; with
					// several, the last one wins.
					holder.playVoice.setVisibility(View.VISIBLE);
					holder.playVoice.setTag(R.id.v_id, t.NId);
					holder.playVoice.setTag(t.Url);
					TextView textView = holder.playVoice
							.findViewById(R.id.play_time);
					try {

						// The duration is printed with no decimals, so 12.6 gives "13''"; if
						// formatting throws, the label falls back to "0''".
						textView.setText(String.format("%.0f''", t.Duration));
					} catch (Exception e) {
						e.printStackTrace();
						textView.setText("0''");
					}
				}
			}
			// The image views gathered in the loop are handed to the grid in one call.
			holder.layout.setList(list);
		}
		holder.content.setText(notification.Content);
		// A new listener on each bind makes a recycled row open the record it now shows.
		convertView.setOnClickListener(new ItemOnClickListener(position));
		return convertView;
	}

	private static class ViewHolder {
		ImageView ico;
		TextView subjectTitle;
		TextView sendDate;
		TextView toUser;
		public TextView content;

		public TextView total;
		public TextView read;
		public GridListLayout layout;
		RelativeLayout playVoice;
	}

	class ItemOnClickListener implements View.OnClickListener {
		private int position;

		ItemOnClickListener(int i) {
			this.position = i;
		}

		@Override
		public void onClick(View v) {
			Notification notification = (Notification) getItem(position);
			String isReturn = notification.Is_Return;
			if (isReturn != null && !isReturn.equals("")) {
				// Passes the id, title, return flag, content, send-return flag, the page
				// notice.aspx and the type notice.
				mContext.startActivity(new Intent(mContext,
						LookAskForActivity.class)
						.putExtra("id", notification._Id)
						.putExtra("title", notification.Title)
						.putExtra("is_return", notification.Is_Return)
						.putExtra("content", notification.Content)
						.putExtra("send_return", notification.Is_Send_Return)
						.putExtra("url", "notice.aspx")
						.putExtra("type", "notice"));
			} else {
				// Without an Is_Return value the tap only shows a short toast and opens nothing.
				Toast.makeText(mContext, "正在努力加载", Toast.LENGTH_SHORT).show();
			}
		}
	}

}
