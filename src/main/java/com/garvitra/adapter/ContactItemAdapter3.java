/*
 * Shows users as selectable receiver rows with a checkbox and no header, so each position maps
 * directly to a list index. Rows keep their views in a StudentListAdapter.ViewItemHolder tag. A
 * click on a row calls toggle on that user, and notifyDataSetChanged then rebinds every visible
 * row, so the checkbox always shows the model's isChecked rather than holding its own state.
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

public class ContactItemAdapter3 extends BaseAdapter {
    private List<User> contacts;
    private LayoutInflater inflater;
    private Context mContext;

    public ContactItemAdapter3(Context context, List<User> userContactList) {
        this.contacts = userContactList;
        this.inflater = LayoutInflater.from(context);

        mContext = context;
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return contacts.get(position)._Id;
    }

    static class ViewHolder {
        public UserAvatar contactIco;
        public TextView contactName;
        public TextView contactDescription;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View _convertView;

        // The item is read before the view work because both branches bind from it.
        User user = (User) getItem(position);

        StudentListAdapter.ViewItemHolder holder;
        // A view without a tag cannot supply a holder, so a new receiver_item row is inflated.
        if (convertView == null || convertView.getTag() == null) {
            _convertView = this.inflater.inflate(R.layout.receiver_item, null);
            holder = new StudentListAdapter.ViewItemHolder();
            holder.contactIco = _convertView.findViewById(R.id.contact_ico);
            holder.contactName = _convertView.findViewById(R.id.contact_name);
            holder.isChecked = _convertView.findViewById(R.id.contact_cb);
            _convertView.setTag(holder);

        } else {
            holder = (StudentListAdapter.ViewItemHolder) convertView.getTag();
            _convertView = convertView;
        }

        ImageUtil.displayImage(mContext, "http://media.example" + user.Avatar, holder.contactIco);

        // A null or empty Remark falls back to Name.
        if (user.Remark == null || user.Remark.equals(""))
            holder.contactName.setText(user.Name);
        else
            holder.contactName.setText(user.Remark);

        // Set on every bind so a recycled row does not keep the checkbox state of its previous
        // user.
        holder.isChecked.setChecked(user.isChecked);

        // The listener is replaced on each bind so it always carries the row's current position.
        _convertView.setOnClickListener(new ItemClickListener(position));


        return _convertView;
    }

    class ItemClickListener implements View.OnClickListener {
        private int position;

        public ItemClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Changes the user object in the backing list, so the selection survives scrolling and
            // can be read back from the list later.
            contacts.get(position).toggle();
            notifyDataSetChanged();
        }
    }

}
