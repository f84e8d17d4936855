/*
 * Shows message templates for one category fetched from the server, and returns the tapped
 * template's content to the caller. onCreate reads login values from the "user_info" preferences
 * and the category from the intent, then getTemplates posts them. The callback refills the
 * templates list that the adapter shows. Pulling down calls getTemplates again.
 */
package com.garvitra.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.veldeza.http.HttpCallback;
import com.veldeza.http.RequestParams;
import com.garvitra.adapter.TemplateAdapter;
import com.garvitra.data.Constants;
import com.garvitra.model.Template;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TemplateListActivity extends NavigationActivity implements PullToRefreshBase.OnRefreshListener<ListView>{

    private List<Template> templates;
    private TemplateAdapter templateAdapter;
    private SharedPreferences preferences;
    private PullToRefreshListView templateListView;
    private String userName;
    private String accessToken;
    private String categoryId = "1";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_template_list);
        templates = new ArrayList<Template>();
        templateListView = findViewById(R.id.listview);
        templateAdapter = new TemplateAdapter(TemplateListActivity.this,templates);

        templateListView.setAdapter(templateAdapter);
        templateListView.setOnRefreshListener(TemplateListActivity.this);
        templateListView.setOnItemClickListener(itemClickListener);
        preferences = this.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        userName = preferences.getString("user_name", null);
        accessToken = preferences.getString("user_token", null);
        // A missing "categoryId" extra falls back to 1; the long is sent to the server as text.
        categoryId = String.valueOf(getIntent().getLongExtra("categoryId", 1));
        getTemplates();
    }

    /**
     * userName or accessToken is null when the preferences lack them, and they are sent as they
     * are.
     */
    private void getTemplates(){
        RequestParams params = new RequestParams();
        params.put("mobile", userName);
        params.put("access_token", accessToken);
        params.put("category_id", categoryId);

        doPost(Constants.getServiceUrl("get_templates"), params, new HttpCallback() {
            @Override
            public void onFailure() {
                showToast("亲，数据塞车了");
                templateListView.onRefreshComplete();
            }

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Only status "y" clears and refills the list; any other status keeps the old
                    // items and shows a toast. A missing Content, Id or TemplateCategoryId throws
                    // into the catch, which also shows a toast.
                    if ("y".equals(jsonObject.getString("status"))) {
                        templates.clear();
                        JSONArray items = jsonObject.getJSONArray("data");
                        for (int i = 0; i < items.length(); ++i) {
                            JSONObject item = items.getJSONObject(i);
                            Template template = new Template();
                            template.Content = item.getString("Content");
                            template._Id = item.getInt("Id");
                            template.CategoryId = item.getInt("TemplateCategoryId");
                            templates.add(template);
                        }
                        templateAdapter.notifyDataSetChanged();
                    } else {
                        showToast("亲，数据塞车了");
                    }
                } catch (Exception e) {
                    showToast("亲，数据塞车了");
                } finally {
                    // Runs after success or any error, so the pull indicator stops in every
                    // response case.
                    templateListView.onRefreshComplete();
                }
            }
        });
    }
    @Override
    public void onStart(){
        super.onStart();
        setTitle("选择模板");
    }
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position从1开始，减去下拉刷新头部
            setResult(RESULT_OK, new Intent()
                    .putExtra("content", ((Template) templateAdapter.getItem(position - 1)).Content));
            finish();

        }
    };

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {

        // A pull re-sends the same request; its callback ends the indicator.
        getTemplates();
    }
}
