/*
 * Binds a list of DailyMenu records to act_homework_item rows showing title, send date, a sender
 * or receiver line, content, image thumbnails and a voice-clip control, and opens a web page for
 * the record when a row is tapped. getView reuses rows through a ViewHolder kept in the view tag,
 * so every part it fills must also be reset for the next record. The from value given at
 * construction picks the name line: 2 shows the receiver, and any other value looks the sender up
 * in the local database.
 */
package com.garvitra.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldeza.util.ImageUtil;
import com.veldeza.util.Utils;
import com.veldeza.widget.GridListLayout;
import com.garvitra.data.DbUtil;
import com.garvitra.model.Attachment;
import com.garvitra.model.DailyMenu;
import com.garvitra.model.User;
import com.garvitra.ui.R;
import com.garvitra.ui.WebViewertoMenu;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DailyMenuAdapter extends BaseAdapter {
	/**
	 * SendDate strings must match this exact pattern; any text that does not parse is shown
	 * unchanged.
	 */
	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private LayoutInflater inflater;
	private List<DailyMenu> menuList;
	private Context mContext;
	/**
	 * Picks the name line in getView: 2 shows the receiver, every other value shows the sender.
	 */
	private int from = 1;
	private float density = 0.0f;
	private DisplayImageOptions displayImageoptions;

	public DailyMenuAdapter(Context context, List<DailyMenu> list, int from) {
		this.inflater = LayoutInflater.from(context);
		this.menuList = list;
		this.from = from;
		this.mContext = context;
		// Shows the nopic drawable while an image loads, when its URI is empty and when loading
		// fails, and caches loaded images in memory and on disk.
		displayImageoptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.nopic)
				.showImageForEmptyUri(R.drawable.nopic)
				.showImageOnFail(R.drawable.nopic).cacheInMemory(true)
				.cacheOnDisc(true).build();
		density = context.getResources().getDisplayMetrics().density;
	}

	@Override
	public int getCount() {
		return menuList.size();
	}

	@Override
	public Object getItem(int i) {
		return menuList.get(i);
	}

	@Override
	public long getItemId(int i) {
		// Row ids are the record's _Id rather than its position.
		return ((DailyMenu) getItem(i))._Id;
	}

	@Override
	public View getView(int i, View convertView, ViewGroup viewgroup) {
		ViewHolder holder = null;
		// A new row is inflated and its child views looked up once; a recycled row reuses the
		// holder saved in its tag.
		if (null == convertView) {
			convertView = this.inflater.inflate(
					R.layout.act_homework_item, null);
			holder = new ViewHolder();
			holder.subjectTitle = convertView
					.findViewById(R.id.title);
			holder.sendDate = convertView.findViewById(R.id.date);
			holder.toUser = convertView.findViewById(R.id.user);
			holder.content = convertView.findViewById(R.id.content);
			holder.layout = convertView
					.findViewById(R.id.listview);
			holder.playVoice = convertView
					.findViewById(R.id.play_voice);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		DailyMenu menu = (DailyMenu) this.getItem(i);
		holder.subjectTitle.setText(menu.Title);
		try {
			Date date = format.parse(menu.SendDate);
			holder.sendDate.setText(Utils.format(date));
		} catch (ParseException e) {
			holder.sendDate.setText(menu.SendDate);
		}
		if (from == 2) {// 发信箱
			holder.toUser.setText("发送至 " + menu.Receiver);
		} else {

			// A new DbUtil is made for each bound row to find the contact by SendUserId; Remark
			// wins over Name when it is non-null, and an _Id of 0 or less falls back to the
			// record's own Sender text.
			User user = new DbUtil(mContext).getUserByContactId(2,
					menu.SendUserId);
			if (user._Id > 0) {
				String userName=user.Name;
				if(user.Remark!=null){
					userName=user.Remark;
				}
				holder.toUser.setText("发自 " + userName);
			} else {
				holder.toUser.setText("发自 " + menu.Sender);
			}
		}
		// Clears the voice control and image grid first, because a recycled row may still hold the
		// previous record's clip and pictures; a null tag and a v_id of 0 mean no clip.
		holder.playVoice.setVisibility(View.GONE);
		holder.playVoice.setTag(null);
		holder.playVoice.setTag(R.id.v_id, 0);
		holder.layout.setVisibility(View.GONE);
		// Type 1 becomes a full-size FIT_XY image loaded from the server path plus Url, type 2
		// fills the voice control, and other types are skipped; with several type 2 attachments
		// the last one wins.
		if (menu.Attachments.size() > 0) {
			holder.layout.setVisibility(View.VISIBLE);
			holder.layout.removeAllViews();
			ArrayList<View> list = new ArrayList<View>();
			for (int k = 0; k < menu.Attachments.size(); k++) {
				Attachment t = menu.Attachments.get(k);
				if (t.Type == 1) {
					holder.layout.setVisibility(View.VISIBLE);
					ImageView imageView = new ImageView(mContext);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.FILL_PARENT);
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
					imageView.setLayoutParams(lp);
					ImageUtil.displayImage(mContext,
							"http://mobile.example" + t.Url, imageView,
							displayImageoptions);
					list.add(imageView);
				} else if (t.Type == 2) {
					holder.playVoice.setVisibility(View.VISIBLE);
					holder.playVoice.setTag(R.id.v_id, t.NId);
					holder.playVoice.setTag(t.Url);
					TextView textView = holder.playVoice
							.findViewById(R.id.play_time);
					try {

						textView.setText(t.Duration + "''");
					} catch (Exception e) {
						e.printStackTrace();
						textView.setText("0''");
					}
				}
			}
			// The image views collected in the loop are handed to the grid in one call.
			holder.layout.setList(list);
		}
		holder.content.setText(menu.Content);
		// A new listener on each bind makes a recycled row open the record it now shows.
		convertView.setOnClickListener(new ItemOnClickListener(i));
		return convertView;
	}

	private static class ViewHolder {
		RelativeLayout playVoice;
		public TextView content;
		TextView toUser;
		TextView subjectTitle;
		TextView sendDate;
		GridListLayout layout;

	}

	class ItemOnClickListener implements View.OnClickListener {
		private int position = 0;

		public ItemOnClickListener(int i) {
			position = i;
		}

		@Override
		public void onClick(View v) {
			DailyMenu dailyMenu = (DailyMenu) getItem(position);
			// Opens WebViewertoMenu with the record's id and title, the page notice.aspx and the
			// type menus.
			mContext.startActivity(new Intent(mContext, WebViewertoMenu.class)
					.putExtra("id", dailyMenu._Id)
					.putExtra("title", dailyMenu.Title)
					.putExtra("url", "notice.aspx").putExtra("type", "menus"));
		}
	}

}
