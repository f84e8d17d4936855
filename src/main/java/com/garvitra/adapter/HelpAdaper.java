/*
 * Feeds an expandable list in which each HelpContent is one group: the header shows its title and
 * date, and the single child renders its HTML content in a WebView. The child lookup returns the
 * same object as the group, so a header and its child always show the same entry. Views are reused
 * through holders kept in the view tags.
 */
package com.garvitra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.veldeza.util.Utils;
import com.garvitra.model.HelpContent;
import com.garvitra.ui.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class HelpAdaper extends BaseExpandableListAdapter {
	/**
	 * Dates must be in year/month/day form with slashes; other text is shown as it is.
	 */
	SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
	private LayoutInflater inflater;
	private List<HelpContent> helpContent;
	private Context mContext;

	public HelpAdaper(Context context, List<HelpContent> list) {
		this.inflater = LayoutInflater.from(context);
		this.helpContent = list;
		this.mContext = context;

	}

	@Override
	public int getGroupCount() {
		return helpContent.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Every group has exactly one child, the help body.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return helpContent.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// childPosition is ignored; the child is the group's own HelpContent.
		return helpContent.get(groupPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Every group and child id is 0, and hasStableIds returns false below.
		return 0;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		ViewGroupHolder holder = null;
		// Inflates a new header when there is no view or it carries no tag; the else branch is the
		// exact opposite case and reuses the saved holder.
		if (convertView == null || convertView.getTag() == null) {
			convertView = this.inflater.inflate(R.layout.help_group_title, null);
			holder = new ViewGroupHolder();
			holder.tvTitle = convertView
					.findViewById(R.id.help_grp_name);
			holder.tvSendDate = convertView
					.findViewById(R.id.send_date);
			convertView.setTag(holder);
		} else if (convertView != null && convertView.getTag() != null) {
			holder = (ViewGroupHolder) convertView.getTag();
		}
		HelpContent helpInfo = (HelpContent) this.getGroup(groupPosition);
		holder.tvTitle.setText(helpInfo.title);
		try {
			Date date = format.parse(helpInfo.senddate);
			holder.tvSendDate.setText(Utils.format(date));
		} catch (ParseException e) {
			holder.tvSendDate.setText(helpInfo.senddate);
		}
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		HelpContent helpInfo = (HelpContent) this
				.getChild(groupPosition, childPosition);
		ViewItemHolder holder = null;
		if (convertView == null || convertView.getTag() == null) {
			// The child row holds only the WebView, looked up once and then reused from the tag.
			convertView = this.inflater.inflate(R.layout.use_help_item, null);
			holder = new ViewItemHolder();
			holder.webView = convertView.findViewById(R.id.help_web);
			convertView.setTag(holder);
		} else if (convertView != null && convertView.getTag() != null) {
			holder = (ViewItemHolder) convertView.getTag();
		}
		try {
			// Loads the HTML as UTF-8 text/html with no base URL; any exception shows a long toast
			// with its message instead of ending the bind.
			holder.webView.loadDataWithBaseURL(null, helpInfo.content,
					"text/html", "UTF-8", null);
		} catch (Exception e) {
			Toast.makeText(mContext, "错误：" + e.getMessage(),
					Toast.LENGTH_LONG).show();
		}
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Lets the help body rows be selected.
		return true;
	}

	static class ViewGroupHolder {
		public TextView tvTitle;
		TextView tvSendDate;
	}

	static class ViewItemHolder {

		public WebView webView;
	}

}
