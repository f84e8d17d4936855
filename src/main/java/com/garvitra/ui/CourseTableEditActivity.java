/*
 * Lets the user edit one class's ten periods for one weekday and post them to the "send_course"
 * service. The timetable screen passes the course map, the class map and the current key as intent
 * extras. setCourse uses key and weekId to find the matching CourseTable and fill the ten fields,
 * or blanks them when there is none. The class and weekday pop-up lists update key or weekId and
 * call setCourse again. The save handler joins the fields with commas and, when the status is "y",
 * returns RESULT_OK so the caller reloads.
 */
package com.garvitra.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.veldeza.http.HttpCallback;
import com.veldeza.http.RequestParams;
import com.veldeza.widget.PopupLayout;
import com.garvitra.data.Constants;
import com.garvitra.model.CourseTable;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class CourseTableEditActivity extends NavigationActivity {
	private SharedPreferences preferences; // 用户信息文件
	
	/**
	 * Loaded from R.array.week; weekId 1 maps to weeks[0].
	 */
	private String[] weeks; // 显示的星期数组

	public EditText periodView1; // 第一课程文本视图
	public EditText periodView2;
	public EditText periodView3;
	public EditText periodView4;
	public EditText periodView5;
	public EditText periodView6;
	public EditText periodView7;
	public EditText periodView8;
	public EditText periodView9;
	public EditText periodView10;
	
	private TextView classTextView; // 课表显示的班级文本视图
	private TextView weekTextView; // 课表显示的星期文本视图
	
	private ListView classListView; // 弹出显示班级布局
	private ListView weekListView; // 弹出星期布局
	
	private PopupLayout weekLayout;
	private PopupLayout classLayout;
	
	// 存储班级关键值及课表
	private HashMap<String, List<CourseTable>> map;
	private String key;
	/**
	 * 1-based index into weeks, set by onCreate and by the week list.
	 */
	private int weekId;	// 当前选择的星期
	/**
	 * Null when the chosen class has no entry for the chosen weekday.
	 */
	private CourseTable courseTable; // 表示当前要修改的课表对象	
	
    private HashMap<String, String> clsMap;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_edit_coursetable);
		
		preferences = getSharedPreferences("user_info", MODE_PRIVATE);
		
		map = (HashMap<String, List<CourseTable>>) getIntent().getSerializableExtra("courses");
		System.out.println("map===" + map);
		clsMap = (HashMap<String, String>) getIntent().getSerializableExtra("classes");
		System.out.println("clsMap===" + clsMap);
		
		weeks = getResources().getStringArray(R.array.week);
		
		// init builds the class list from clsMap, so it must run after the extras are read; key is
		// read before the first setCourse, which splits it.
		init();

		key = getIntent().getStringExtra("key");
		System.out.println("key===" + key);
		// Starts on the first entry of the week array.
		weekId = 1;
		setCourse();
	}
	
	private void init(){
		classLayout = findViewById(R.id.chooseClassLayout); // 班级弹出布局
		classTextView = findViewById(R.id.chooseClass);
		weekLayout = findViewById(R.id.chooseWeekLayout); // 星期弹出布局
		weekTextView = findViewById(R.id.chooseWeek);
		
		periodView1 = findViewById(R.id.period_01);
		periodView2 = findViewById(R.id.period_02);
		periodView3 = findViewById(R.id.period_03);
		periodView4 = findViewById(R.id.period_04);
		periodView5 = findViewById(R.id.period_05);
		periodView6 = findViewById(R.id.period_06);
		periodView7 = findViewById(R.id.period_07);
		periodView8 = findViewById(R.id.period_08);
		periodView9 = findViewById(R.id.period_09);
		periodView10 = findViewById(R.id.period_10);
		
		classListView = findViewById(R.id.class_listview);
		ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(CourseTableEditActivity.this, R.layout.text_item, clsMap.values().toArray());
		classListView.setAdapter(adapter);
		classListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				// The class list shows clsMap values, but the same row index is also applied to
				// map's key set. If the class id at that index matches, the map key is used;
				// otherwise the key is rebuilt from clsMap in the same "classId$className" form.
				String mapKey = map.keySet().toArray()[index].toString();
				String clsId = clsMap.keySet().toArray()[index].toString();
				System.out.println("选择的班级=="+key);
				if (mapKey.split("[$]")[0].equals(clsId)) {
					key = map.keySet().toArray()[index].toString();
				} else {
					String classId = clsMap.keySet().toArray()[index].toString();
					String className = clsMap.values().toArray()[index].toString();
					key = classId + "$" + className;
				}
				setCourse();
				classLayout.cancel();
			}
		});
		
		weekListView = findViewById(R.id.week_listview);
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(CourseTableEditActivity.this, R.layout.text_item, weeks);
		weekListView.setAdapter(adapter2);
		weekListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				// Row 0 becomes weekId 1, matching the weeks[weekId - 1] lookup in setCourse.
				weekId = index + 1;
				setCourse();
				weekLayout.cancel();
			}
		});
	}
	
	public void chooseClass(View view){
		classLayout.show();
	}
	
	public void chooseWeek(View view){
		weekLayout.show();
	}
	
	private void setCourse() {
		// The class name is the part of the key after "$".
		classTextView.setText(key.split("[$]")[1].toString()); // 设置班级名称
		weekTextView.setText(weeks[weekId - 1]); // 设置当前星期
		
		List<CourseTable> tables = map.get(key);
		courseTable = null;
		// Only the first table whose WeekId matches is used.
		for(CourseTable table : tables){
			if(table.WeekId == weekId){
				courseTable = table;
				break;
			}
		}
		if(courseTable != null){
			periodView1.setText(courseTable.Period_1);
			periodView2.setText(courseTable.Period_2);
			periodView3.setText(courseTable.Period_3);
			periodView4.setText(courseTable.Period_4);
			periodView5.setText(courseTable.Period_5);
			periodView6.setText(courseTable.Period_6);
			periodView7.setText(courseTable.Period_7);
			periodView8.setText(courseTable.Period_8);
			periodView9.setText(courseTable.Period_9);
			periodView10.setText(courseTable.Period_10);
		}else{
			periodView1.setText("");
			periodView2.setText("");
			periodView3.setText("");
			periodView4.setText("");
			periodView5.setText("");
			periodView6.setText("");
			periodView7.setText("");
			periodView8.setText("");
			periodView9.setText("");
			periodView10.setText("");
		}
	}	

	@Override
	public void onStart() {
		super.onStart();
		mRightButton.setVisibility(View.VISIBLE);
		mRightButton.setText("保存");
		setTitle("编辑课表");
	}

	@Override
	public void next(View view) {
		// 保存课表
		try {
			if(weekId == 0){
				showToast("请选择星期");
				return;
			}else if(key == null || key.isEmpty()){
				showToast("请选择班级");
				return;
			}
			
			// The ten values are joined with commas in period order, e.g. "Math,,English,..." when
			// the second field is empty.
			String period = periodView1.getText().toString() + ","
					+ periodView2.getText().toString() + ","
					+ periodView3.getText().toString() + ","
					+ periodView4.getText().toString() + ","
					+ periodView5.getText().toString() + ","
					+ periodView6.getText().toString() + ","
					+ periodView7.getText().toString() + ","
					+ periodView8.getText().toString() + ","
					+ periodView9.getText().toString() + ","
					+ periodView10.getText().toString();
			RequestParams params = new RequestParams();
			params.put("mobile", preferences.getString("user_name", null));
			params.put("access_token", preferences.getString("user_token", null));
			// Only the class id part of the key is sent, and the week is the 1-based weekId.
			params.put("classid", key.split("[$]")[0]);
			params.put("week", String.valueOf(weekId));
			params.put("period", period);
			
			
			doPost(Constants.getServiceUrl("send_course"), params, new HttpCallback() {

				@Override
				public void onFailure() {
					showToast("亲，请检查您的网络状态哟");
				}

				@Override
				public void onResponse(String result) {
					try {
						JSONObject jObject = new JSONObject(result);
						String status = jObject.getString("status");
						// On success, RESULT_OK makes CourseTableActivity download again; on
						// failure the screen stays open with the entered text.
						if ("y".equals(status)) {
							showToast("保存成功");
							setResult(RESULT_OK);
							finish();
						} else {
							showToast("保存失败");
						}
					} catch (Exception e) {
						e.printStackTrace();
						showToast("保存失败");
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			showToast("保存失败");
		}
	}
}
