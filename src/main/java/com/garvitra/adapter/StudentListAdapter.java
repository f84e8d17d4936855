/*
 * Backs an expandable recipient picker in which each group is a UserContact and each child is one
 * of its Users, each row with a checkbox. The users' isChecked flags hold the state: getGroupView
 * counts them on every draw and sets the group's flag to whether all of them are checked. A tap on
 * a group checkbox reaches handleGroupClick through GroupClickListener; it gives every user the
 * group's new state and reports that state to the optional ListOnClickListener. A tap on a child
 * row reaches handleChildClick through ChildClickListener, which toggles that user and recomputes
 * the group flag. Both end with notifyDataSetChanged, so the rows redraw from the updated flags.
 */
package com.garvitra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.veldeza.util.ImageUtil;
import com.veldeza.widget.UserAvatar;
import com.garvitra.model.User;
import com.garvitra.model.UserContact;
import com.garvitra.ui.R;

import java.util.List;

public class StudentListAdapter extends BaseExpandableListAdapter {

    private List<UserContact> contacts;
    private LayoutInflater inflater;
    private Context mContext;

    /**
     * Optional; handleGroupClick skips the callback while it is null.
     */
    private ListOnClickListener parentClickListener2;

    public void setParentClickListener2(ListOnClickListener parentClickListener) {
        this.parentClickListener2 = parentClickListener;
    }

    public StudentListAdapter(Context context, List<UserContact> contacts){
        this.contacts = contacts;
        this.inflater = LayoutInflater.from(context);
        this.mContext = context;
    }

    @Override
    public int getGroupCount() {
        // A null list and an empty list both give zero groups, so the list asks for no group or
        // child views.
        if(contacts == null || contacts.size() == 0){
            return 0;
        }
        return contacts.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return  contacts.get(groupPosition).Users.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return contacts.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return contacts.get(groupPosition).Users.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids come from the model's _Id; hasStableIds returns false, so they are not declared
        // stable across data changes.
        return ((UserContact)getGroup(groupPosition))._Id;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return ((User)getChild(groupPosition, childPosition))._Id;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ViewGroupHolder holder;
        // A recycled view that carries no holder tag is handled like a missing view, and a fresh
        // row is inflated.
        if(convertView == null || convertView.getTag() == null){
            convertView = inflater.inflate(R.layout.receiver_grp_item, null);

            holder = new ViewGroupHolder();
            holder.contactGrpName = convertView.findViewById(R.id.student_grp_name);
            holder.checkedCount = convertView.findViewById(R.id.checked_count);
            holder.isChecked = convertView.findViewById(R.id.student_grp_cb);

            convertView.setTag(holder);

        }else{
            holder = (ViewGroupHolder) convertView.getTag();
        }

        UserContact contact = (UserContact) getGroup(groupPosition);
        holder.contactGrpName.setText(contact.GrpName);

        // A new listener is attached on every draw, so the position it holds always matches the
        // group this view now shows, even after the view is recycled for another group.
        holder.isChecked.setOnClickListener(new GroupClickListener(groupPosition));
        int checkedCount = 0;
        // The group flag is rebuilt from its users instead of being trusted: it starts true and is
        // cleared when any user is unchecked. With 3 of 5 checked the label reads "3 / 5" and the
        // box is cleared; a group with no users shows "0 / 0" and a checked box.
        contact.isChecked = true;

        for(User tmp: contact.Users){
            if(tmp.isChecked){
                ++ checkedCount;
            }
        }

        if(checkedCount != contact.Users.size()){
            contact.isChecked = false;
        }

        holder.checkedCount.setText(String.format("%d / %d", checkedCount, contact.Users.size()));

        holder.isChecked.setChecked(contact.isChecked);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewItemHolder holder;
        User user = (User) getChild(groupPosition, childPosition);

        if(convertView == null || convertView.getTag() == null){
            convertView = inflater.inflate(R.layout.receiver_item, null);

            holder = new ViewItemHolder();
            convertView.setTag(holder);

            holder.contactIco = convertView.findViewById(R.id.contact_ico);
            holder.contactName = convertView.findViewById(R.id.contact_name);
            holder.isChecked = convertView.findViewById(R.id.contact_cb);
        }else{
            holder = (ViewItemHolder)convertView.getTag();
        }

		// The avatar address is a fixed host prefix with the user's Avatar path appended.
		ImageUtil.displayImage(mContext, "http://esapp.example" + user.Avatar, holder.contactIco);

        // A non-empty Remark is shown in place of the name; a null or "" Remark falls back to
        // Name.
        if(user.Remark != null && !user.Remark.equals("")) {
			holder.contactName.setText(user.Remark);
        }
        else{
			holder.contactName.setText(user.Name);
        }

        holder.isChecked.setChecked(user.isChecked);

        // The whole row takes the click, so a tap anywhere on it toggles this user through
        // handleChildClick.
        convertView.setOnClickListener(new ChildClickListener(groupPosition, childPosition));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void handleGroupClick(int groupPosition){
        UserContact contact = contacts.get(groupPosition);
		
		// After toggle the group's isChecked is read and copied to each user, so the whole group
		// ends in a single state.
		contact.toggle();
		
		int count = contact.Users.size();
		boolean isCheck = contact.isChecked;

        for(int i = 0; i < count; ++ i){
			contact.Users.get(i).isChecked = isCheck;
        }
		
        if (parentClickListener2 != null) {
            // The first argument is false only for groups whose GrpId is 2 or 5; the second is the
            // group's state after the toggle.
            parentClickListener2.onClick(contact.GrpId != 2 && contact.GrpId != 5, contact.isChecked);
        }

        // The redraw makes getGroupView recount the group and makes every child checkbox show its
        // new flag.
        notifyDataSetChanged();
    }

    /**
     * Takes the child position first and then the group, the reverse of ChildClickListener's
     * constructor order; the listener is not called on child taps.
     */
    public void handleChildClick(int childPosition, int groupPosition){
		contacts.get(groupPosition).Users.get(childPosition).toggle();

        int count = contacts.get(groupPosition).Users.size();
        // The group counts as all checked only when no user is unchecked; if 2 of 3 users are
        // checked after the toggle, the flag becomes false. getGroupView recomputes the same value
        // on the next draw.
        boolean allIsChecked = true;
        for(int i = 0; i < count; ++ i){
            if(!contacts.get(groupPosition).Users.get(i).isChecked){
                allIsChecked = false;
            }
        }
		
        contacts.get(groupPosition).isChecked = allIsChecked;

        notifyDataSetChanged();
    }

    class GroupClickListener implements View.OnClickListener{
        private int groupPosition;

        public GroupClickListener(int groupPosition){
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

        public ChildClickListener(int groupPosition, int childPosition){
            this.groupPosition = groupPosition;
            this.childPosition = childPosition;
        }

        @Override
        public void onClick(View v) {
            handleChildClick(childPosition, groupPosition);
        }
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
}
