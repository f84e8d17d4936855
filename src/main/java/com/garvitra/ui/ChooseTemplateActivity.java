/*
 * Shows template categories in a pull-to-refresh list, fetched from get_template_categories for
 * the categoryId extra. Both the first load and each pull go through getTemplateCategories. Its
 * reply replaces the list and, on every path including failure, ends the refresh indicator.
 * Tapping a category opens TemplateListActivity for a result. A RESULT_OK from it is passed
 * straight back to this activity's own caller, so a chosen template flows up through both screens.
 */
package com.garvitra.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.veldeza.http.HttpCallback;
import com.veldeza.http.RequestParams;
import com.garvitra.adapter.TemplateCategoryAdapter;
import com.garvitra.data.Constants;
import com.garvitra.model.TemplateCategory;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChooseTemplateActivity extends NavigationActivity implements PullToRefreshBase.OnRefreshListener<ListView> {
    private PullToRefreshListView templateListView;

    private TemplateCategoryAdapter templateCategoryAdapter;

    private List<TemplateCategory> templateCategories;

    private SharedPreferences preferences;

    private String userName;

    private String accessToken;

    /**
     * The "1" initializer is replaced in onCreate by the categoryId extra, before the first
     * request reads it.
     */
    private String categoryId = "1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_choose_template);

        categoryId = getIntent().getStringExtra("categoryId");

        templateCategories = new ArrayList<TemplateCategory>();

        templateListView = findViewById(R.id.listview);
        templateCategoryAdapter = new TemplateCategoryAdapter(this, templateCategories);

        templateListView.setAdapter(templateCategoryAdapter);

        templateListView.setOnRefreshListener(this);

        templateListView.setOnItemClickListener(itemClickListener);

        preferences = getSharedPreferences("user_info", MODE_PRIVATE);

        userName = preferences.getString("user_name", null);
        accessToken = preferences.getString("user_token", null);

        getTemplateCategories();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is forwarded with TemplateListActivity's data and closes this screen. A
        // cancel leaves the user on the category list. The request code is not checked.
        if(resultCode == RESULT_OK){
            setResult(RESULT_OK, data);
            finish();
        }
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
           // id is the adapter's item id, sent as a long extra; request code 1 is the only one
           // this activity uses.
           startActivityForResult(new Intent(ChooseTemplateActivity.this, TemplateListActivity.class).putExtra("categoryId", id), 1);
        }
    };

    public void getTemplateCategories(){
        RequestParams params = new RequestParams();
        params.put("mobile", userName);
        params.put("access_token", accessToken);
        params.put("category_id", categoryId);

        // Every reply, from the initial load or a pull, clears and refills templateCategories
        // through the shared callback.
        doPost(Constants.getServiceUrl("get_template_categories"), params, callback);
    }

    @Override
    public void onStart(){
        super.onStart();
        setTitle("选择模板");
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        getTemplateCategories();
    }

    HttpCallback callback = new HttpCallback() {
        @Override
        public void onFailure() {
            showToast("亲，数据塞车了");
            // Ends the pull indicator after a failed request, since onResponse and its finally
            // block never run.
            templateListView.onRefreshComplete();
        }

        @Override
        public void onResponse(String result) {
            try{
                JSONObject jsonObject = new JSONObject(result);
                String status = jsonObject.getString("status");
                if ("y".equals(status)) {
                    // Cleared only when status is "y", so an error reply keeps the categories
                    // already shown.
                    templateCategories.clear();
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonTemplate = jsonArray.getJSONObject(i);
                        TemplateCategory templateCategory = new TemplateCategory();
                        templateCategory.Name = jsonTemplate.getString("Name");
                        // A missing key, or a non-integer Id or ParentId, throws into the catch
                        // below, which shows the same toast as a bad status.
                        templateCategory._Id = jsonTemplate.getInt("Id");
                        templateCategory.ParentId = jsonTemplate.getInt("ParentId");
                        templateCategories.add(templateCategory);
                    }
                    templateCategoryAdapter.notifyDataSetChanged();
                } else {
                    showToast("亲，数据塞车了");
                }
            }catch(Exception ex){
                showToast("亲，数据塞车了");
            }finally{
                // In finally, so every response, parsed or not, ends the refresh.
                templateListView.onRefreshComplete();
            }
        }
    };
}
