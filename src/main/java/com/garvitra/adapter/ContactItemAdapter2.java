/*
 * Lists users as contact rows with no header, so each position maps directly to a list index. Each
 * row reuses a tagged ViewHolder and shows the avatar loaded from a fixed base address plus the
 * Avatar path, the remark or name, and the role name.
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

public class ContactItemAdapter2 extends BaseAdapter {
    private List<User> contacts;
    private LayoutInflater inflater;
    private Context mContext;

    public ContactItemAdapter2(Context context, List<User> userContactList) {
        this.contacts = userContactList;
        this.inflater = LayoutInflater.from(context);

        mContext = context;
    }

    @Override
    public int getCount() {
        // Positions equal list indexes, and the id of each row is the user's _Id.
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

        ViewHolder holder;
        // A missing view or a view without a tag gets a new inflated row whose child lookups are
        // cached in the tag.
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

        // Each bind starts a new avatar load into the reused image view.
        ImageUtil.displayImage(mContext, "http://media.example" + user.Avatar, holder.contactIco);

        // A non-empty Remark takes precedence over Name.
        if (user.Remark == null || user.Remark.equals(""))
            holder.contactName.setText(user.Name);
        else
            holder.contactName.setText(user.Remark);

        holder.contactDescription.setText(user.RoleName);

        return _convertView;
    }

}
