/*
 * Lists users as contacts after a search header row at position 0, so user n sits at position n +
 * 1. Rows reuse a tagged ViewHolder; the untagged header view is never reused as a contact row.
 * Each contact row loads the avatar from a fixed base address plus the user's Avatar path, shows
 * the remark or name, and shows the role name.
 */
package com.garvitra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.veldeza.util.ImageUtil;
import com.veldeza.widget.UserAvatar;
import com.garvitra.model.User;
import com.garvitra.ui.R;

import java.util.List;

public class ContactItemAdapter extends BaseAdapter {
    private List<User> contacts;
    private LayoutInflater inflater;
    private Context mContext;

    public ContactItemAdapter(Context context, List<User> userContactList) {
        this.contacts = userContactList;
        this.inflater = LayoutInflater.from(context);

        mContext = context;
    }

    @Override
    public int getCount() {
        // Adds one row for the header, so an empty list still shows the search header.
        return contacts.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // The header has no item and id 0; other positions read index position - 1.
        if (position == 0)
            return null;

        return contacts.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        if (position == 0)
            return 0;

        return contacts.get(position - 1)._Id;
    }

    static class ViewHolder {
        public UserAvatar contactIco;
        public TextView contactName;
        public TextView contactDescription;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View _convertView;
        if (position == 0) {
            _convertView = this.inflater.inflate(R.layout.act_contact_search, null);
        } else {
            ViewHolder holder;
            // Header views carry no tag, so a null tag forces a fresh contact row instead of a bad
            // cast.
            if (convertView == null || convertView.getTag() == null) {
                _convertView = this.inflater.inflate(R.layout.act_contact_item, null);
                holder = new ViewHolder();
                holder.contactIco = _convertView.findViewById(R.id.contact_ico);
                holder.contactName = _convertView.findViewById(R.id.contact_name);
                holder.contactDescription = _convertView.findViewById(R.id.contact_description);
                _convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
                _convertView = convertView;
            }

            User user = (User) getItem(position);

            // The user's Avatar is appended to a fixed base address before loading.
            ImageUtil.displayImage(mContext, "http://media.example" + user.Avatar, holder.contactIco);

            // A null or empty Remark falls back to Name.
            if (user.Remark == null || user.Remark.equals(""))
                holder.contactName.setText(user.Name);
            else
                holder.contactName.setText(user.Remark);

            holder.contactDescription.setText(user.RoleName);
        }
        return _convertView;
    }

}
