/*
 * List adapter that turns a list of string maps into one button per row, labelled with the map's
 * classname and tagged with its classid, so the layout's click handler can read the id.
 */
package com.garvitra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.garvitra.ui.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 班级列表。每行是一个按钮：文字是 classname，tag 是 classid，点击走布局里的 setClass。
 */
public class ClassAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<HashMap<String, String>> mapList;

    public ClassAdapter(Context context, ArrayList<HashMap<String, String>> mapList) {
        this.inflater = LayoutInflater.from(context);
        this.mapList = mapList;
    }

    @Override
    public int getCount() {
        return mapList.size();
    }

    @Override
    public Object getItem(int position) {
        return mapList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are only positions; the class id travels on the button's tag.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The row layout's root must be a Button, because the converted view is cast to Button
            // below.
            convertView = inflater.inflate(R.layout.class_item, null);
        }
        HashMap<String, String> map = mapList.get(position);
        Button button = (Button) convertView;
        // A map without these keys gives a null tag, and the click handler then reads null.
        button.setText(map.get("classname"));
        button.setTag(map.get("classid"));
        return convertView;
    }
}
