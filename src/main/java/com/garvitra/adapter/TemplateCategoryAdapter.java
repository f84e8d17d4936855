/*
 * Fills a plain list with one text row per TemplateCategory, showing each category's Name. The
 * caller's list is held by reference and read on every call, so getCount and getItem reflect its
 * current contents, and item ids come from each category's _Id.
 */
package com.garvitra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garvitra.model.TemplateCategory;
import com.garvitra.ui.R;

import java.util.List;

public class TemplateCategoryAdapter extends BaseAdapter {

    private List<TemplateCategory> templateCategories;
    private LayoutInflater inflater;

    public TemplateCategoryAdapter(Context context, List<TemplateCategory> templateCategories){
        this.templateCategories = templateCategories;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return templateCategories.size();
    }

    @Override
    public Object getItem(int position) {
        return templateCategories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the category's _Id widened to long, not the row's position.
        return ((TemplateCategory) getItem(position))._Id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // The assignment inside the condition reads any holder stored on convertView; a new row is
        // inflated when there is no view or it carries no tag.
        if(convertView == null || (holder = (ViewHolder) convertView.getTag()) == null){
            convertView = inflater.inflate(R.layout.act_template_category_item, null);

            holder = new ViewHolder();
            holder.categoryName = convertView.findViewById(R.id.list_item_name);
        }

        TemplateCategory category = (TemplateCategory) getItem(position);

        // Written on each call, so a reused row always shows the category at its current position.
        holder.categoryName.setText(category.Name);

        return convertView;
    }

    static class ViewHolder{
        public TextView categoryName;
    }
}
