/*
 * Shows help entries fetched from the server in an expandable list, and tints the navigation bar
 * by the stored user role. onCreate hands the shared helpContentList to the adapter before
 * requesting data, so doPostResult only refills that same list and notifies the adapter. A failed
 * request or a non-"y" status keeps the current entries and shows a toast.
 */
package com.garvitra.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.veldeza.http.HttpCallback;
import com.garvitra.adapter.HelpAdaper;
import com.garvitra.data.Constants;
import com.garvitra.model.HelpContent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HelpActivity extends NavigationActivity {
	/**
	 * The adapter holds this exact list instance, so it must be changed in place and never
	 * reassigned.
	 */
	List<HelpContent> helpContentList = new ArrayList<HelpContent>();
	
	HelpAdaper listAdapter;
	
	private ExpandableListView helpListView;
	private String roleId = null;
	private SharedPreferences sp = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_more_usehelp);
		
		sp =getSharedPreferences("user_info", MODE_PRIVATE);
		 // When no role is stored this is the empty string, which onStart treats like any unknown
		 // role.
		 roleId = sp.getString("user_role", "");
		helpListView=this.findViewById(R.id.help_list);
		listAdapter = new HelpAdaper(this, helpContentList);
		helpListView.setAdapter(listAdapter);
		helpListView .setOnChildClickListener(new ExpandableListView.OnChildClickListener () {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Returning true marks the child click as handled, so tapping an expanded entry
				// has no further effect.
				return true;
			}
		});
		get_HelpContents();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		setTitle(R.string.help_title);
		// Role "1" gets blue, "2" gets green, and anything else, including an empty role, gets
		// pink.
		if("1".equals(roleId)){
			setNavigationBackground(R.color.nor_blue);
		}else if("2".equals(roleId)){
			setNavigationBackground(R.color.nor_green);
		}else{
			setNavigationBackground(R.color.nor_pink);
		}
	}
	
	@Override
	public void next(View view) {
		finish();
	}
	
	/**
	 * 获取帮助文档数据
*/
	
	public void get_HelpContents(){
		String url=Constants.getServiceUrl("get_help");
		HttpCallback callback=new HttpCallback() {
			@Override
			public void onResponse(String response) {
				doPostResult(response);
			}

			@Override
			public void onFailure() {
				showToast("亲，请检查您的网络状态哟");
			}
		};
		// The request carries no parameters; a successful reply is handed to doPostResult.
		doPost(url, null,callback);
	}
	
	protected void doPostResult(String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			String status = jsonObject.getString("status");
			if ("y".equals(status)) {
				// The list is cleared only after the status check passes, so a rejected reply
				// leaves the previous entries on screen.
				helpContentList.clear();
				JSONArray json = jsonObject.getJSONArray("news");
				for (int i = 0; i < json.length(); i++) {
					JSONObject item = json.getJSONObject(i);
					HelpContent helpContent = new HelpContent();
					helpContent.title = item.getString("title");
					helpContent.content = item.getString("content");
					helpContent.newsCategoryId = item.getInt("newsCategoryId");
					helpContent.senddate = item.getString("addDate");
					helpContentList.add(helpContent);
				}
				listAdapter.notifyDataSetChanged();
			}else{
				showToast("亲，数据塞车了");
			}
		} catch (Exception ex) {
			// A missing key or wrong value type in any item lands here, and the exception message
			// is shown as the toast.
			showToast(ex.getMessage());
		}
	}
}
