/*
 * Backs the option editor of a vote form, one row per option in the given list. Each row shows a
 * numbered label and an edit box, and the box writes every change back into its option's Content.
 * The last row's icon appends a new empty option, and every other row's icon removes that row's
 * option. After either change, the adapter is set on the ListLayout again, which rebuilds all rows
 * with fresh positions.
 */
package com.garvitra.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldeza.widget.ListLayout;
import com.garvitra.ui.AddVote;
import com.garvitra.ui.R;

import java.util.List;

public class OptionAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<AddVote.OptionItem> items;
	/**
	 * Setting the adapter on this ListLayout again is how rows are rebuilt after an option is
	 * added or removed.
	 */
	private ListLayout listview;

	public OptionAdapter(Context context, List<AddVote.OptionItem> items,
			ListLayout listview) {
		this.items = items;
		this.listview = listview;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int pos) {
		return items.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return items.get(pos)._Id;
	}

	private static class ViewHolder {
		public TextView optionTitle;
		public ImageView icoView;
		public EditText editText;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.act_vote_option_item, null);
			holder = new ViewHolder();
			holder.icoView = convertView.findViewById(R.id.ico);
			holder.editText = convertView
					.findViewById(R.id.edit_box);
			// The watcher is attached once, when the row is inflated, with that row's position.
			holder.editText.addTextChangedListener(new OptionTextWatcher(
					position));
			holder.optionTitle = convertView
					.findViewById(R.id.edit_title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Labels count from 1, so position 0 shows "选项1".
		holder.optionTitle.setText("选项" + (position + 1));
		// Only the last row gets the add icon; every other row gets the remove icon.
		if (position == getCount() - 1) {
			holder.icoView.setImageResource(R.drawable.add_ico);
		} else {
			holder.icoView.setImageResource(R.drawable.subtract_ico);
		}
		AddVote.OptionItem item = (AddVote.OptionItem) getItem(position);
		// A null or empty Content shows a hint in place of text.
		if (item.Content != null && !item.Content.isEmpty()) {
			holder.editText.setText(item.Content);
		} else {
			holder.editText.setHint("请添加新选项");
		}
		holder.icoView.setOnClickListener(new IcoClickListener(position));
		return convertView;
	}

	// the last row adds a new option, every other row removes itself
	class IcoClickListener implements View.OnClickListener {

		private int position;

		public IcoClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// A new option's id is the last option's id plus one, e.g. a last _Id of 3 gives a new
			// option with _Id 4 and null Content.
			if (position == items.size() - 1) {
				items.add(new AddVote.OptionItem(items.get(position)._Id + 1, null));
			} else {
				items.remove(position);
			}
			// Removing an option shifts later positions down, so rows must be rebuilt to bind
			// their listeners to the new positions.
			listview.setAdapter(OptionAdapter.this);
		}
	}

	class OptionTextWatcher implements TextWatcher {

		private int position;

		public OptionTextWatcher(int position) {
			this.position = position;
		}

		@Override
		public void onTextChanged(CharSequence c, int start, int before, int count) {
			// Called on each edit, so Content always matches the box's latest text.
			items.get(position).Content = c.toString();
		}

		@Override
		public void beforeTextChanged(CharSequence c, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable c) {
		}
	}
}
