/*
 * Shows contact groups as a list whose first row is a search header and whose later rows are
 * groups shifted down by one position. Groups with GrpId 4 are removed from the backing list at
 * construction and again before every notifyDataSetChanged, so the shown count excludes them. An
 * optional constructor flag also drops GrpId 1 groups into a separate copy. Each group row shows
 * an icon chosen by GrpId, the group name and its member count.
 */
package com.garvitra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvitra.model.UserContact;
import com.garvitra.ui.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContactGroupAdapter extends BaseAdapter {
    private List<UserContact> contacts;
    private LayoutInflater inflater;

    public ContactGroupAdapter(Context context, List<UserContact> userContactList) {
        this.contacts = userContactList;
        this.inflater = LayoutInflater.from(context);
        // Filters the caller's list in place, so the caller sees the GrpId 4 entries removed too.
        removeContact();
    }

    public ContactGroupAdapter(Context context, List<UserContact> userContactList, boolean excludeContactRootGroup) {
        this(context, userContactList);

        if (excludeContactRootGroup) {
            // The copy-on-write list iterates over a snapshot, so removing during the for-each
            // loop does not throw; from here on the adapter holds this copy, not the caller's
            // list.
            List<UserContact> tmpContacts = new CopyOnWriteArrayList<UserContact>(userContactList);
            for (UserContact contact : tmpContacts) {
                if (contact.GrpId == 1)
                    tmpContacts.remove(contact);
            }

            this.contacts = tmpContacts;
        }
    }

    @Override
    public void notifyDataSetChanged() {
        removeContact();
        super.notifyDataSetChanged();
    }

    /**
     * Removes the groups with GrpId 4 from the list.
     */
    private void removeContact() {
        // Decrementing index after a removal rechecks the same slot: for GrpIds [4, 4, 1], both 4s
        // are removed and the loop ends with [1].
        for (int index = 0; index < this.contacts.size(); index++) {
            if (this.contacts.get(index).GrpId == 4)
            {
                this.contacts.remove(index--);
            }
        }
    }

    @Override
    public int getCount() {
        // One extra row for the search header at position 0.
        return contacts.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Position 0 is the header, so it has no item and id 0; later positions map to index
        // position - 1.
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
        public ImageView grpIco;
        public TextView grpName;
        public TextView grpUserCount;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View _convertView;
        if (position == 0) {
            // The header is inflated fresh each time and carries no tag.
            _convertView = this.inflater.inflate(R.layout.act_contact_search, null);
        } else {
            ViewHolder holder;

            // A recycled header view has no tag, so it is rejected here instead of being cast to a
            // ViewHolder.
            if (convertView == null || convertView.getTag() == null) {
                _convertView = this.inflater.inflate(R.layout.act_contact_group_item, null);
                holder = new ViewHolder();

                holder.grpIco = _convertView.findViewById(R.id.contact_grp_ico);
                holder.grpName = _convertView.findViewById(R.id.contact_grp_name);
                holder.grpUserCount = _convertView.findViewById(R.id.contact_grp_number);
                _convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
                _convertView = convertView;
            }

            UserContact userContact = (UserContact) getItem(position);

            // GrpId 1 gets one icon, 2 and 5 share another, and every other id gets a third.
            if (userContact.GrpId == 1) {
                holder.grpIco.setImageResource(R.drawable.contact_ico_2);
            } else if (userContact.GrpId == 2 || userContact.GrpId == 5) {
                holder.grpIco.setImageResource(R.drawable.contact_ico_1);
            } else {
                holder.grpIco.setImageResource(R.drawable.contact_ico_3);
            }

            holder.grpName.setText(userContact.GrpName);

            // A null Users list shows "0 人"; otherwise the size is formatted, e.g. 3 gives "3人".
            if (userContact.Users == null) {
                holder.grpUserCount.setText("0 人");
            } else
                holder.grpUserCount.setText(String.format("%d人", userContact.Users.size()));

        }
        return _convertView;
    }

}
