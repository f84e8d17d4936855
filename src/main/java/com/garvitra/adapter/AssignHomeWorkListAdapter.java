/*
 * Binds a list of HomeWork records to rows of the act_homework_item layout, keeping each row's
 * child views in a ViewHolder stored as the row's tag so recycled rows skip the lookups. getView
 * fills the subject, a reformatted send date, a sender or receiver label, the body text and the
 * attachment area. Image attachments go into a GridListLayout, and voice attachments are exposed
 * through tags on the play_voice view. A click on a row starts HomeWorkWeb with that item's id and
 * content as extras.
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

import com.veldeza.util.ImageUtil;
import com.veldeza.util.Utils;
import com.veldeza.widget.GridListLayout;
import com.garvitra.data.DbUtil;
import com.garvitra.model.Attachment;
import com.garvitra.model.HomeWork;
import com.garvitra.model.User;
import com.garvitra.ui.HomeWorkWeb;
import com.garvitra.ui.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AssignHomeWorkListAdapter extends BaseAdapter {
    private List<HomeWork> homeWorkList;
    private LayoutInflater inflater;
    private Context mContext;
    /**
     * Image options shared by every image load in this adapter: the nopic drawable stands in while
     * loading, for an empty Url and on failure, and results are cached in memory and on disk.
     */
    private DisplayImageOptions displayImageoptions;
    private Attachment attachment;
    /**
     * Picks the user label in getView: 2 shows the receiver, and any other value resolves the
     * sender.
     */
    private int from = 1;

    public AssignHomeWorkListAdapter(Context context,
                                     List<HomeWork> homeWorkList, int from) {
        super();
        this.inflater = LayoutInflater.from(context);
        this.homeWorkList = homeWorkList;
        this.from = from;
        this.mContext = context;
        displayImageoptions = new DisplayImageOptions.Builder().showStubImage(R.drawable.nopic)
                .showImageForEmptyUri(R.drawable.nopic)
                .showImageOnFail(R.drawable.nopic)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
    }

    @Override
    public int getCount() {
        return homeWorkList.size();
    }

    @Override
    public Object getItem(int position) {
        return homeWorkList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the homework's _Id, so ids follow records rather than positions.
        HomeWork homeWork = (HomeWork) getItem(position);
        return homeWork._Id;
    }

    private static class ViewHolder {
        public TextView subjectTitle;
        public TextView sendDate;
        public TextView toUser;
        public TextView content;
        public GridListLayout layout;
        public RelativeLayout playVoice;
    }

    /**
     * One parser instance is reused by every getView call; input must match this pattern exactly
     * or the raw string is shown.
     */
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        HomeWork homeWork = (HomeWork) getItem(position);

        // A null convertView means no row is available to reuse, so a new one is inflated and its
        // child lookups are done once and cached in the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.act_homework_item, null);
            holder = new ViewHolder();
            holder.subjectTitle = convertView.findViewById(R.id.title);
            holder.sendDate = convertView.findViewById(R.id.date);
            holder.toUser = convertView.findViewById(R.id.user);
            holder.content = convertView.findViewById(R.id.content);
            holder.layout = convertView.findViewById(R.id.listview);
            holder.playVoice = convertView.findViewById(R.id.play_voice);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.subjectTitle.setText(homeWork.Subject);
        try {
            // A SendDate such as "2020-01-05 08:30:00" is parsed and shown through Utils.format;
            // an unparseable value is shown unchanged.
            Date sendDate = format.parse(homeWork.SendDate);
            holder.sendDate.setText(Utils.format(sendDate));
        } catch (ParseException ex) {
            holder.sendDate.setText(homeWork.SendDate);
        }
        if (from == 2) {
            holder.toUser.setText("发送至 " + homeWork.Receiver);
        } else {
            DbUtil dbUtil = new DbUtil(mContext);
            // Looks the sender up in the local database; an _Id above zero counts as found, and a
            // non-null Remark wins over Name.
            User user = dbUtil.getUserByContactId(2, homeWork.SendUserId);

            if (user._Id > 0) {
                String userName = user.Name;
                if (user.Remark != null)
                    userName = user.Remark;

                holder.toUser.setText("发自 " + userName);
            } else {
                holder.toUser.setText("发自 " + homeWork.Sender);
            }
        }
        // A recycled row may still show the voice button, its tags or images from its previous
        // item, so these are cleared before this item's attachments are applied.
        holder.playVoice.setVisibility(View.GONE);
        holder.playVoice.setTag(null);
        holder.playVoice.setTag(R.id.v_id, 0);
        holder.layout.setVisibility(View.GONE);

        // With no attachments the grid stays hidden, so its old children need no clearing.
        if (homeWork.Attachments.size() > 0) {
            holder.layout.removeAllViews();
            ArrayList<View> list = new ArrayList<View>();
            for (int index = 0; index < homeWork.Attachments.size(); index++) {
                Attachment attachment = homeWork.Attachments.get(index);
                if (attachment.Type == 1) {
                    // index counts every attachment, not only images: for [voice, image, image,
                    // image] the image at index 1 is loaded, index 2 becomes the "more" tile and
                    // index 3 is skipped.
                    if (index < 2) {
                        holder.layout.setVisibility(View.VISIBLE);
                        ImageView imageView = new ImageView(mContext);
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        ImageUtil.displayImage(mContext, "http://media.example" + attachment.Url, imageView, this.displayImageoptions);
                        list.add(imageView);
                    }
                    if (index == 2) {
                        holder.layout.setVisibility(View.VISIBLE);
                        ImageView imageView = new ImageView(mContext);
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        imageView.setBackgroundResource(R.drawable.moredisplay);
                        list.add(imageView);
                    }
                } else if (attachment.Type == 2) {
                    // Only the last voice attachment's NId and Url stay on play_voice, since each
                    // one overwrites the tags.
                    holder.playVoice.setVisibility(View.VISIBLE);
                    holder.playVoice.setTag(R.id.v_id, attachment.NId);
                    holder.playVoice.setTag(attachment.Url);
                    TextView play_time = holder.playVoice.findViewById(R.id.play_time);
                    try {
                        // A Duration of 5 shows as 5''; if building the text throws, 0'' is shown.
                        play_time.setText(attachment.Duration + "''");
                    } catch (Exception e) {
                        e.printStackTrace();
                        play_time.setText("0''");
                    }
                }
            }
            // Receives the collected image views in attachment order, at most three.
            holder.layout.setList(list);

        }

        holder.content.setText(homeWork.Content);
        // A new listener is set on each bind so a recycled row opens the item now at its position.
        convertView.setOnClickListener(new ItemOnClickListener(position));

        return convertView;
    }

    class ItemOnClickListener implements View.OnClickListener {
        private int position = 0;

        public ItemOnClickListener(int position) {
            super();
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Reads the item at click time from the same list, so the list must not shrink between
            // binding and clicking.
            HomeWork homeWork = (HomeWork) getItem(position);

            Intent intent = new Intent(mContext, HomeWorkWeb.class)
                    .putExtra("id", homeWork._Id)
                    .putExtra("title", mContext.getString(R.string.school_homework))
                    .putExtra("url", "notice.aspx")
                    .putExtra("content", homeWork.Content)
                    .putExtra("type", "homework");

            mContext.startActivity(intent);
        }
    }

}
