/*
 * Grid adapter showing each Student's avatar, name and class. A ViewHolder kept in the row's tag
 * lets recycled cells skip the view lookups. Avatar values are paths joined to a fixed server base
 * before ImageUtil loads them; a student without one gets the default drawable.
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
import com.garvitra.model.Student;
import com.garvitra.ui.R;

import java.util.List;

/**
 * 选择学生的格子：头像、姓名、班级。行 id 是学生的 _Id。
 */
public class StudentAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater inflater;
    private List<Student> students;

    public StudentAdapter(Context context, List<Student> students) {
        this.mContext = context;
        this.inflater = LayoutInflater.from(context);
        this.students = students;
    }

    @Override
    public int getCount() {
        return students.size();
    }

    @Override
    public Object getItem(int position) {
        return students.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are the student's _Id, so item click handlers get the student id directly as the id
        // argument.
        return students.get(position)._Id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.student_grid_item, null);
            holder = new ViewHolder();
            holder.avatar = convertView.findViewById(R.id.student_avatar);
            holder.name = convertView.findViewById(R.id.student_name);
            holder.className = convertView.findViewById(R.id.student_class);
            // The else branch relies on every recycled view coming from this branch with its
            // holder attached.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Student student = students.get(position);
        // Null and empty avatars both fall back to the default image; setting it explicitly also
        // clears the photo a recycled cell showed before.
        if (student.Avatar != null && !student.Avatar.equals("")) {
            ImageUtil.displayImage(mContext, "http://school-app.example" + student.Avatar, holder.avatar);
        } else {
            holder.avatar.setImageResource(R.drawable.message_user);
        }
        holder.name.setText(student.Name);
        holder.className.setText(student.ClassName);
        return convertView;
    }

    private static class ViewHolder {
        UserAvatar avatar;
        TextView name;
        TextView className;
    }
}
