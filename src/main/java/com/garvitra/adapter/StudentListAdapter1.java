/*
 * Backs an expandable recipient picker of UserContact groups, each listing its Users with a
 * checkbox on every row. The users' isChecked flags hold the state: getGroupView counts them on
 * every draw, writes the "checked / total" label and sets the group flag to whether all are
 * checked. Taps on a group checkbox go through GroupClickListener to handleGroupClick, and taps on
 * a child row go through ChildClickListener to handleChildClick; both change only model flags and
 * then call notifyDataSetChanged, and nothing outside the adapter is told of the change.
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

import java.util.ArrayList;
import java.util.List;

public class StudentListAdapter1 extends BaseExpandableListAdapter {

    /**
     * The empty list is replaced by the constructor's argument, which may be null; getGroupCount
     * reports zero groups in that case.
     */
    private List<UserContact> contacts = new ArrayList<UserContact>();
    private LayoutInflater inflater;
    private Context mContext;

    public StudentListAdapter1(Context context, List<UserContact> contacts){
        this.contacts = contacts;
        this.inflater = LayoutInflater.from(context);
        this.mContext = context;
    }

    @Override
    public int getGroupCount() {
        // Null and empty lists both mean zero groups, so no group or child views are requested.
        if(contacts == null || contacts.size() == 0){
            return 0;
        }
        return contacts.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return contacts.get(groupPosition).Users.size();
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
        // Ids are the models' _Id values; hasStableIds returns false, so they are not declared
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
        // A recycled view without a holder tag is treated like a missing view, and a fresh row is
        // inflated.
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

        // A listener is attached on each draw, so its position follows whichever group this
        // recycled view currently shows.
        holder.isChecked.setOnClickListener(new GroupClickListener(groupPosition));
        int checkedCount = 0;
        // The group flag starts true and is cleared when the count falls short of the user total.
        // With 4 of 4 checked the label reads "4 / 4" and the box is checked; with 1 of 4 it reads
        // "1 / 4" and the box is cleared; an empty group shows "0 / 0" and a checked box.
        contact.isChecked = true;

        for(User tmp: contact.Users){
            if(tmp.isChecked){
                ++ checkedCount;
            }
        }

        if(checkedCount != contact.Users.size()){
            contact.isChecked = false;
        }

        holder.checkedCount.setText(checkedCount+" / "+contact.Users.size());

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

		// The avatar address is a fixed host prefix followed by the user's Avatar path.
		ImageUtil.displayImage(mContext, "http://esapp.example" + user.Avatar, holder.contactIco);

        // Remark wins when it is non-empty; otherwise the user's Name is shown.
        if(user.Remark != null && !user.Remark.equals("")) {
			holder.contactName.setText(user.Remark);
        }
        else{
			holder.contactName.setText(user.Name);
        }

        holder.isChecked.setChecked(user.isChecked);

        // The row itself is clickable, so a tap anywhere on it toggles the user through
        // handleChildClick.
        convertView.setOnClickListener(new ChildClickListener(groupPosition, childPosition));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void handleGroupClick(int groupPosition){
        // After toggle, the group's isChecked value is copied to every user, so the group and all
        // its users share one state.
        contacts.get(groupPosition).toggle();
        int count = contacts.get(groupPosition).Users.size();
        boolean isCheck = contacts.get(groupPosition).isChecked;

        for(int i = 0; i < count; ++ i){
            contacts.get(groupPosition).Users.get(i).isChecked = isCheck;
        }

        // The redraw recomputes the group label and refreshes every child checkbox from the new
        // flags.
        notifyDataSetChanged();
    }

    /**
     * The child position comes first and the group second, the reverse of ChildClickListener's
     * constructor.
     */
    public void handleChildClick(int childPosition, int groupPosition){
        contacts.get(groupPosition).Users.get(childPosition).toggle();

        int count = contacts.get(groupPosition).Users.size();
        // Any unchecked user makes the group flag false; with 3 users of which 2 are checked after
        // the toggle, the group becomes unchecked.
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
}
