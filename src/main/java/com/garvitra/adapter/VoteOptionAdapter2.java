/*
 * Adapter over vote.Options for a ListLayout. With checkable true, a tap flips the option's
 * IsChecked and hands this adapter to the layout again so the rows redraw; otherwise taps are
 * cleared. mode decides whether checkboxes appear, and checkable hides the per-option counts.
 */
package com.garvitra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.veldeza.widget.ListLayout;
import com.garvitra.model.Vote;
import com.garvitra.model.VoteOption;
import com.garvitra.ui.R;

/**
 * 投票选项。checkable 为 true 时点行切换选项的 IsChecked 并刷新列表（最多几票由页面提交时检查）；
 * 否则只读。mode 1（家长）显示自己的选择和各项票数，mode 2（教师、预览）显示各项票数。
 * 总票数由页面自己写进 countView，这里不改它。
 */
public class VoteOptionAdapter2 extends BaseAdapter {
    private LayoutInflater inflater;
    private Vote vote;
    private boolean checkable;
    private ListLayout layout;
    private int mode;

    public VoteOptionAdapter2(Context context, Vote vote, boolean checkable, ListLayout layout,
                              TextView countView, int mode) {
        this.inflater = LayoutInflater.from(context);
        this.vote = vote;
        this.checkable = checkable;
        this.layout = layout;
        this.mode = mode;
    }

    @Override
    public int getCount() {
        return vote.Options.size();
    }

    @Override
    public Object getItem(int position) {
        return vote.Options.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the option's _Id.
        return vote.Options.get(position)._Id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.vote_option_item, null);
        }
        final VoteOption option = vote.Options.get(position);
        CheckBox checkBox = convertView.findViewById(R.id.option_cb);
        TextView titleView = convertView.findViewById(R.id.option_title);
        TextView countText = convertView.findViewById(R.id.option_count);

        // Numbers options from 1: position 0 shows as 1、 followed by its title.
        titleView.setText((position + 1) + "、" + option.Title);
        // 家长：能投时显示勾选框，投过后勾出自己选的项；教师和预览不显示
        checkBox.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
        // Set on every call, so a reused row shows this option's own state.
        checkBox.setChecked(option.IsChecked);
        // 还没投票时不显示票数
        countText.setVisibility(checkable ? View.GONE : View.VISIBLE);
        // The text is filled even while hidden, so only visibility depends on checkable.
        countText.setText(option.VoteCount + " 票");

        if (checkable) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    option.toggle();
                    // The layout gets this adapter again after the change, so its rows are drawn
                    // from the updated IsChecked values.
                    layout.setAdapter(VoteOptionAdapter2.this);
                }
            });
        } else {
            // Clears any listener a reused row may carry, so read-only rows ignore taps.
            convertView.setOnClickListener(null);
        }
        return convertView;
    }
}
