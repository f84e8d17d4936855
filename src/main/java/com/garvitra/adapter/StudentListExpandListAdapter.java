/*
 * Drives an expandable recipient list of UserContact groups and their Users, where groups flagged
 * as teacher groups are drawn without a checkbox. Data arrives after construction through setData
 * and may be null, as may a group or its Users list; the count methods then report zero. The
 * users' isChecked flags hold the state, and getGroupView sums them into the group flag and count
 * label. GroupClickListener and ChildClickListener route checkbox and row taps to handleGroupClick
 * and handleChildClick, which update the flags, report group changes to the optional
 * ListOnClickListener and call notifyDataSetChanged to redraw.
 */
package com.garvitra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldeza.util.ImageUtil;
import com.veldeza.widget.UserAvatar;
import com.garvitra.model.User;
import com.garvitra.model.UserContact;
import com.garvitra.ui.R;

import java.util.List;

public class StudentListExpandListAdapter extends BaseExpandableListAdapter {

    private List<UserContact> contacts;

    private Context mContext;

    /**
     * Optional; group taps skip the callback while it is null.
     */
    private ListOnClickListener parentClickListener2;

    public void setParentClickListener2(ListOnClickListener parentClickListener) {
        this.parentClickListener2 = parentClickListener;
    }

    /** tree group is normal */
    public static final int TYPE_NORMAL = 0;
    /** teacher group, shown without a checkbox */
    public static final int TYPE_TEACHER_GROUP = 1;

    /**
     * Only the context is stored; contacts stays null until setData, so the list shows no groups
     * before then.
     */
    public StudentListExpandListAdapter(Context context){
        this.mContext = context;
    }

    public List<UserContact> getData() {
        return contacts;
    }

    /**
     * Only the reference is replaced and no redraw is triggered; the caller refreshes the list
     * after setting it.
     */
    public void setData(List<UserContact> data) {
        contacts = data;
    }

    @Override
    public int getGroupCount() {
        return contacts != null ? contacts.size() : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each level may be missing: a null list, a null group or a null Users list each give zero
        // children.
        if (contacts == null) {
            return 0;
        }

        UserContact contact = contacts.get(groupPosition);
        if (contact == null) {
            return 0;
        }

        return contact.Users != null ? contact.Users.size() : 0;
    }

    /**
     * The return type is narrowed to UserContact so callers in this adapter need no cast.
     */
    @Override
    public UserContact getGroup(int groupPosition) {
        return contacts == null ? null : contacts.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        UserContact contact = getGroup(groupPosition);
        if (contact == null) {
            return null;
        }

        return contact.Users == null ? null : contact.Users.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are the positions themselves, so they change whenever groups are reordered;
        // hasStableIds returns false accordingly.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getGroupType(int groupPosition) {
        // Selects which of the two layouts getGroupView builds, based on the group's
        // isTeacherGroup flag.
        UserContact contact = getGroup(groupPosition);
        return contact.isTeacherGroup ? TYPE_TEACHER_GROUP : TYPE_NORMAL;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        if (getGroupType(groupPosition) == TYPE_NORMAL) {
            ViewGroupHolder holder;
            // Teacher-group rows are returned without a tag, so if one comes back as convertView
            // for a normal group, this check discards it and a fresh row is inflated.
            if(convertView == null || convertView.getTag() == null){
                convertView = LayoutInflater.from(mContext).inflate(R.layout.receiver_grp_item, null);

                holder = new ViewGroupHolder();
                holder.contactGrpName = convertView.findViewById(R.id.student_grp_name);
                holder.checkedCount = convertView.findViewById(R.id.checked_count);
                holder.isChecked = convertView.findViewById(R.id.student_grp_cb);

                convertView.setTag(holder);

            }else{
                holder = (ViewGroupHolder) convertView.getTag();
            }

            UserContact contact = getGroup(groupPosition);
            holder.contactGrpName.setText(contact.GrpName);

            // Rebound on every draw, so the position always matches the group this recycled view
            // now shows.
            holder.isChecked.setOnClickListener(new GroupClickListener(groupPosition));

            // A group with a null Users list gets no checkbox and an empty count label. Otherwise
            // the flag is rebuilt from the users: 2 of 4 checked gives "2 / 4" and a cleared box,
            // while 0 of 0 gives a checked box.
            if (contact.Users != null) {
                // Visibility is set back to VISIBLE because a recycled row may have been hidden by
                // the null-Users branch.
                holder.isChecked.setVisibility(View.VISIBLE);

                int checkedCount = 0;

                contact.isChecked = true;

                for (User tmp : contact.Users) {
                    if (tmp.isChecked) {
                        ++checkedCount;
                    }
                }

                if (checkedCount != contact.Users.size()) {
                    contact.isChecked = false;
                }

                holder.checkedCount.setText(String.format("%d / %d", checkedCount, contact.Users.size()));

                holder.isChecked.setChecked(contact.isChecked);
            } else {
                holder.checkedCount.setText("");
                holder.isChecked.setVisibility(View.GONE);
            }

            return convertView;
        }

        // Teacher groups always get a freshly inflated row with no holder, no checkbox and no
        // click listener, so they cannot be toggled.
        View groupView = LayoutInflater.from(mContext).inflate(R.layout.receiver_grp_item, null);
        TextView nameView = groupView.findViewById(R.id.student_grp_name);
        nameView.setText(getGroup(groupPosition).GrpName);

        groupView.findViewById(R.id.student_grp_cb).setVisibility(View.GONE);

        View checkedCount = groupView.findViewById(R.id.checked_count);
        // The cast needs the count view's parent to be a RelativeLayout; the count view is then
        // pinned to the right edge, since the checkbox beside it is hidden.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) checkedCount.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        checkedCount.setLayoutParams(layoutParams);

        return groupView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewItemHolder holder;
        User user = (User) getChild(groupPosition, childPosition);

        if(convertView == null || convertView.getTag() == null){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.receiver_item, null);

            holder = new ViewItemHolder();
            convertView.setTag(holder);

            holder.contactIco = convertView.findViewById(R.id.contact_ico);
            holder.contactName = convertView.findViewById(R.id.contact_name);
            holder.isChecked = convertView.findViewById(R.id.contact_cb);
        }else{
            holder = (ViewItemHolder)convertView.getTag();
        }

        // The avatar address is a fixed host prefix followed by the user's Avatar path.
        ImageUtil.displayImage(mContext, "http://esapp.example" + user.Avatar, holder.contactIco);

        // A non-empty Remark replaces the name; a null or "" Remark falls back to Name.
        if(user.Remark != null && !user.Remark.equals("")) {
            holder.contactName.setText(user.Remark);
        }
        else{
            holder.contactName.setText(user.Name);
        }

        holder.isChecked.setChecked(user.isChecked);

        // Because isChildSelectable returns false, the row's own click listener is what handles
        // child taps.
        convertView.setOnClickListener(new ChildClickListener(groupPosition, childPosition));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    private void handleGroupClick(int groupPosition){
        UserContact contact = contacts.get(groupPosition);

        // After toggle the group's isChecked is copied to every user, so the group ends in one
        // state; Users must not be null here.
        contact.toggle();

        int count = contact.Users.size();
        boolean isCheck = contact.isChecked;

        for(int i = 0; i < count; ++ i){
            contact.Users.get(i).isChecked = isCheck;
        }

        if (parentClickListener2 != null) {
            // Reports false as the first argument only for GrpId 2 or 5, together with the group's
            // state after the toggle.
            parentClickListener2.onClick(contact.GrpId != 2 && contact.GrpId != 5, contact.isChecked);
        }

        // The redraw makes getGroupView recount the label and refresh every child checkbox.
        notifyDataSetChanged();
    }

    /**
     * Takes the child position first, the reverse of ChildClickListener's constructor; the
     * listener is not told about child taps.
     */
    private void handleChildClick(int childPosition, int groupPosition){
        contacts.get(groupPosition).Users.get(childPosition).toggle();

        int count = contacts.get(groupPosition).Users.size();
        // Any unchecked user clears the group flag; if 3 of 4 users are checked after the toggle,
        // the group becomes unchecked.
        boolean allIsChecked = true;
        for(int i = 0; i < count; ++ i){
            if(!contacts.get(groupPosition).Users.get(i).isChecked){
                allIsChecked = false;
            }
        }

        contacts.get(groupPosition).isChecked = allIsChecked;

        notifyDataSetChanged();
    }

    static class ViewItemHolder{
        public UserAvatar contactIco;
        public TextView contactName;
        public CheckBox isChecked;
    }

    static class ViewGroupHolder{
        public TextView contactGrpName;
        public TextView checkedCount;
        public CheckBox isChecked;
    }

    public static interface ListOnClickListener {

        /** Called when a group's checkbox is clicked.
         *
         * @param isNotSpecialGroup
         *            false when the group id is 2 or 5
         * @param all
         *            the group's new checked state
         */
        public void onClick(boolean isNotSpecialGroup, boolean all);
    }

    class GroupClickListener implements View.OnClickListener{
        private int groupPosition;

        GroupClickListener(int groupPosition){
            this.groupPosition = groupPosition;
        }

        @Override
        public void onClick(View v) {
            handleGroupClick(groupPosition);
        }
    }

    class ChildClickListener implements View.OnClickListener{
        private int groupPosition;
        private int childPosition;

        ChildClickListener(int groupPosition, int childPosition){
            this.groupPosition = groupPosition;
            this.childPosition = childPosition;
        }

        @Override
        public void onClick(View v) {
            handleChildClick(childPosition, groupPosition);
        }
    }
}
