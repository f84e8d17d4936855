/*
 * List adapter for votes, with a ViewHolder per row. Each row shows the title, the sender with the
 * add date, the date range and a status line. The status depends on the roleId given at
 * construction: role 1 sees from IsVote whether it has voted, and every other role sees from
 * Result whether a result is out.
 */
package com.garvitra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garvitra.model.Vote;
import com.garvitra.ui.R;

import java.util.List;

/**
 * 投票列表。行 id 是投票的 _Id。家长（roleId 1）看到是否已投，发起人看到结果是否已发布。
 */
public class VoteAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<Vote> votes;
    private int roleId;

    public VoteAdapter(Context context, List<Vote> votes, int roleId) {
        this.inflater = LayoutInflater.from(context);
        this.votes = votes;
        this.roleId = roleId;
    }

    @Override
    public int getCount() {
        return votes.size();
    }

    @Override
    public Object getItem(int position) {
        return votes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are the vote's _Id, so an item click gets the vote id directly.
        return votes.get(position)._Id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.vote_item, null);
            holder = new ViewHolder();
            holder.title = convertView.findViewById(R.id.vote_title);
            holder.sender = convertView.findViewById(R.id.vote_sender);
            holder.date = convertView.findViewById(R.id.vote_date);
            holder.state = convertView.findViewById(R.id.vote_state);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Vote vote = votes.get(position);
        holder.title.setText(vote.Title);
        // Plain concatenation, so a null field shows as the text null.
        holder.sender.setText("发起人：" + vote.Sender + "  " + vote.AddDate);
        holder.date.setText("投票日期：" + vote.StartDate + " 至 " + vote.EndDate);
        // Any IsVote value other than 0 counts as voted.
        if (roleId == 1) {
            holder.state.setText(vote.IsVote == 0 ? "未投票" : "已投票");
        } else {
            // Null and empty Result both count as not published.
            holder.state.setText(vote.Result != null && !vote.Result.isEmpty() ? "结果已发布" : "结果未发布");
        }
        return convertView;
    }

    private static class ViewHolder {
        TextView title;
        TextView sender;
        TextView date;
        TextView state;
    }
}
