/*
 * Downloads the class timetables for the signed-in user and shows one class at a time in a
 * CourseTableView, with a pop-up list for switching class. onRefresh resets map and calls
 * getCourseTable. getCourseTable posts the credentials from "user_info" to the "get_course_list"
 * service and fills map (keyed "classId$className") and clsMap (class id to name) from the JSON
 * reply. The chosen key survives refreshes and falls back to the first map key when it is missing.
 * For roles other than "1", the right button opens CourseTableEditActivity with both maps and the
 * key. A RESULT_OK return triggers a new download; any other result redraws the cached maps.
 */
package com.garvitra.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.veldeza.http.HttpCallback;
import com.veldeza.http.RequestParams;
import com.veldeza.widget.CourseTableView;
import com.veldeza.widget.PopupLayout2;
import com.garvitra.data.Constants;
import com.garvitra.model.CourseTable;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CourseTableActivity extends NavigationActivity implements PullToRefreshBase.OnRefreshListener<ScrollView>{

	private SharedPreferences preferences; // 用户信息文件
	private String userId;
	private String mobile; 
	private String typeId; // 身份类别
	private String access_token; // 令牌
	private CourseTableView tableView; // 课程表视图
	private ListView listView; // 弹出显示班级
	private PopupLayout2 layout; // 显示的布局
	private PullToRefreshScrollView scrollView; // 可下拉刷新的控件

	// Map<班级编号$班级名称, List<课表>> ,存储班级关键值及课表
	private HashMap<String, List<CourseTable>> map;
	// Map<班级id,班级名称>
	private HashMap<String, String> clsMap = new HashMap<String, String>();
	private String className; // 当前选择的班级名
	/**
	 * Has the form "classId$className", for example "12$Class 3"; the title shows the part after
	 * the "$".
	 */
	private String key; // 当前选择班级的关键值

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_course_table);

		// 初始化控件
		layout = findViewById(R.id.pop_layout);
		listView = findViewById(R.id.listview);
		tableView = findViewById(R.id.courseTableView);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				// 设置班级名称
				className = ((TextView)view).getText().toString();
				
				// 获取班级关键键值
				String clsId = clsMap.keySet().toArray()[index].toString();
				// The row index picks the id from clsMap's key set. This matches the clicked name
				// because the adapter was built from clsMap.values(), and a HashMap's keySet and
				// values iterate in the same order.
				key = clsId + "$" + className;
				
				// 获取指定班级课表
				tableView.setTables(map.get(key));
				
				// 设置当前班级名称
				setTitle(className);
				
				// 隐藏当前窗口布局
				layout.cancel();
			}
		});

		scrollView = findViewById(R.id.scrollview);
		
		// 获取用户信息
		preferences = getSharedPreferences("user_info", MODE_PRIVATE);
		// Role "1" reads a long "studentId"; any other role reads an int "teacherid". Both default
		// to 0 and are sent as text.
		typeId = preferences.getString("user_role", "1");
		if(typeId.equals("1")){
			userId =  String.valueOf(preferences.getLong("studentId", 0));
		}else{
			userId = String.valueOf(preferences.getInt("teacherid", 0));
		}
		mobile = preferences.getString("user_name", null);
		access_token = preferences.getString("user_token", null);
		
		// An empty list is set first so the view has data to draw before the network reply
		// arrives.
		tableView.setTables(new ArrayList<CourseTable>()); // 设置课程表的空数据
		scrollView.setOnRefreshListener(this); // 设置手势滑动监听
		scrollView.setRefreshing();	// 数据刷新
		onRefresh(scrollView); // this PullToRefresh's setRefreshing() only shows the indicator
	}
	
	/**
	 * 获取班级信息及功课表
	 */
	private void getCourseTable() {	
		
		// The server identifies the user by mobile, token, role type and the role-specific id.
		RequestParams params = new RequestParams();
		params.put("mobile", mobile);
		params.put("access_token", access_token);
		params.put("type", typeId);
		params.put("userid", userId);
		
		doPost(Constants.getServiceUrl("get_course_list"), params, new HttpCallback() {

			@Override
			public void onFailure() {
				showToast("亲，请检查您的网络状态哟");
				scrollView.onRefreshComplete();
			}

			@Override
			public void onResponse(String result) {
				try {
					JSONObject jObject = new JSONObject(result);
					// Any status other than "y" shows the server's "info" text. Any parse error
					// goes to the catch block, and the finally block stops the refresh indicator
					// in every case.
					if ("y".equals(jObject.getString("status"))) {
						JSONArray classes = jObject.getJSONArray("classes");
						clsMap.clear();
						for (int i = 0; i < classes.length(); i++) {
							JSONObject clsObject = classes.getJSONObject(i);
							String classId = clsObject.getString("classid");
							String className = clsObject.getString("classname");
							String key = classId + "$" + className;
							// If the same id and name appear again in one reply, their list is
							// reused, so their courses accumulate under one key; clsMap gains an
							// entry only for new keys.
							if (!map.containsKey(key)) {
								List<CourseTable> courses = new ArrayList<CourseTable>();
								map.put(key, courses);
								clsMap.put(classId, className);
							}
							
							JSONArray courses = clsObject.getJSONArray("courses");
							for (int j = 0; j < courses.length(); j++) {
								JSONObject courseObject = courses.getJSONObject(j);
								
								CourseTable table = new CourseTable();
								table.ClassId = classId;
								table.ClassName = className;
								table.WeekId = courseObject.getInt("week");
								// 通过反射依次设置 Period_1 到 Period_10
								Class<?> tableClass = table.getClass();
								for(int k = 1; k < 11; k++){
									Field field = tableClass.getField("Period_" + k);
									field.set(table, courseObject.getString("period_" + k));
								}
								// Each week object becomes one CourseTable appended to its class's
								// list.
								map.get(key).add(table);
							}
						}
						
						// 显示当前班级课表
						if (map.size() > 0) {
							// The previous key is kept if it still exists after the refresh.
							// Otherwise the first key in HashMap iteration order is used, which
							// need not be the first class in the reply.
							if (key == null || key.isEmpty() || !map.containsKey(key)) {
								key = map.keySet().toArray()[0].toString();
							}
							tableView.setTables(map.get(key));
							// "[$]" is a regex character class, so "$" is matched literally; index
							// 1 is the class name.
							setTitle(key.split("[$]")[1]);
							
							// clsMap values fill the pop-up list, and the click handler relies on
							// their order matching clsMap.keySet().
							ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(CourseTableActivity.this, R.layout.text_item, clsMap.values().toArray());
	    					listView.setAdapter(adapter);
						} else {
							setTitle("没有班级");
						} 						
					} else {
						showToast(jObject.getString("info"));
					}
				} catch (Exception e) {
					showToast("亲，数据塞车了");
				}finally{
					scrollView.onRefreshComplete();
				}
			}
			
		});

	}

	@Override
	public void onStart() {
		super.onStart();
		// Role "1" only recolours the bar. Other roles get an "编辑" right button and a clickable
		// title that opens the class pop-up.
		if (typeId.equals("1")) {
			navigationBar = findViewById(R.id.navigation);
			navigationBar.setBackgroundResource(R.color.nor_blue);
		}else {
			mRightButton.setVisibility(View.VISIBLE);
			mRightButton.setText("编辑");
			
			mTitle.setClickable(true);
			mTitle.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		            layout.show();
		        }
		    });
		}
	}

	/**
	 * Handles the right button; an empty key means no class has loaded yet.
	 */
	@Override
	public void next(View v) {
		// 修改课表
		if(key == null || key.isEmpty()){
			showToast("没有班级信息");
		}else{
			// Both HashMaps are Serializable and travel as extras. onActivityResult does not check
			// the request code.
			startActivityForResult(new Intent(this, CourseTableEditActivity.class).putExtra("classes", clsMap).putExtra("courses", map).putExtra("key", key), 1);
		}

	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// RESULT_OK means the edit screen saved to the server, so the data is downloaded again.
    	// Otherwise the cached maps are redrawn with the same key fallback used after a download.
    	if(resultCode == RESULT_OK){
			scrollView.setRefreshing();
			onRefresh(scrollView);
		}else{
	    	if (map == null || clsMap == null) {
	    		scrollView.setRefreshing();
	    		onRefresh(scrollView);
	    	} else {	    	
				if (map.size() > 0) {
					if (key == null || key.isEmpty() || !map.containsKey(key)) {
						key = map.keySet().toArray()[0].toString();
					}
					tableView.setTables(map.get(key));
					setTitle(key.split("[$]")[1]);
					
					ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(CourseTableActivity.this, R.layout.text_item, clsMap.values().toArray());
	    			listView.setAdapter(adapter);
				} else {
					setTitle("没有班级");
				} 
	    	}				
		}
    }
    
	@Override
	public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
		// A fresh map on each refresh drops the previous download's courses; clsMap is cleared
		// only later, when a reply with status "y" arrives.
		map = new HashMap<String, List<CourseTable>>();
		getCourseTable();	
	}
}
