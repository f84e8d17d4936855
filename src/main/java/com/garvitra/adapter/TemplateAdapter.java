/*
 * List adapter that shows each Template's Content text in one row, with the row id taken from the
 * template's _Id.
 */
package com.garvitra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garvitra.model.Template;
import com.garvitra.ui.R;

import java.util.List;

/**
 * 模板列表，每行显示模板内容。
 */
public class TemplateAdapter extends BaseAdapter {

    private List<Template> templates;
    private LayoutInflater inflater;

    public TemplateAdapter(Context context, List<Template> templates) {
        this.templates = templates;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return templates.size();
    }

    @Override
    public Object getItem(int position) {
        return templates.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returning _Id lets item click handlers identify the template without indexing the list.
        return templates.get(position)._Id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // No holder is kept, so the text view is looked up again on every call; the text is
        // overwritten each time, so a recycled row shows nothing of its previous item.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.template_item, null);
        }
        ((TextView) convertView.findViewById(R.id.template_content)).setText(templates.get(position).Content);
        return convertView;
    }
}
