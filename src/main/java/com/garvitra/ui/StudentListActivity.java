/*
 * Lets the user pick message recipients (students and teachers) from grouped contacts and returns
 * the selection to the calling screen. Contacts are first read from the local database.
 * getContacts then refreshes them from the server, saves them back through DbUtil and re-reads
 * them, so contactList holds the database copy filtered by the intent's "type". A previous
 * selection arrives as the "value" JSON and is re-applied after each load. next() writes the same
 * format back, so the two must stay in step. A search box filters users by name over the same User
 * objects that the expandable list shows.
 */
package com.garvitra.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.veldeza.http.HttpCallback;
import com.veldeza.http.RequestParams;
import com.garvitra.adapter.ContactItemAdapter3;
import com.garvitra.adapter.StudentListExpandListAdapter;
import com.garvitra.data.Constants;
import com.garvitra.data.DbUtil;
import com.garvitra.model.User;
import com.garvitra.model.UserContact;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudentListActivity extends NavigationActivity implements SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Current search results. getUserByName replaces this list, and the watcher hands it to a new
	 * search adapter.
	 */
	private List<User> contacts = new ArrayList<User>();
	private List<UserContact> contactList = new ArrayList<UserContact>();
	private ListView studentSearchListView;
	/**
	 * True while the search box is open, so onBackPressed closes the search instead of leaving the
	 * screen.
	 */
	private boolean isSearchMode = false;
	/**
	 * Stays empty unless the intent asked for "chooseStudentName". That mode hides the
	 * select-all-teachers button, retitles the screen and makes next() return only names.
	 */
	private String titleType = "";
	private DbUtil dbUtil;
	private View searchTextLayout;
	private View searchEditLayout;
	private EditText searchEdit;
	private Button contactBtn;
	private ImageButton clearBtn;
	private SwipeRefreshLayout swipeRefreshLayout;
	private ExpandableListView expandList;
	// 全选学生
	private boolean allStudentChecked = false;
	// 全选老师
	private boolean allTeacherChecked = false;
	private StudentListExpandListAdapter expandListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_student_list);
		// Only the "chooseStudentName" value is copied into the field; any other title type leaves
		// it empty.
		String titleType = getIntent().getStringExtra("title_type");
		if (titleType != null && titleType.equals("chooseStudentName")) {
			this.titleType = titleType;
			findViewById(R.id.btnSelectAllTeacher).setVisibility(View.GONE);
		}
		// Callers can hide the teacher select-all button on its own; the extra defaults to showing
		// it.
		if (!getIntent().getBooleanExtra("showSelectTeacher", true)) {
			findViewById(R.id.btnSelectAllTeacher).setVisibility(View.GONE);
		}
		studentSearchListView = findViewById(R.id.student_search_lv);
		dbUtil = new DbUtil(this);
		// Shows the cached database contacts before the network reply arrives; the intent's "type"
		// decides which groups are read.
		contactList = dbUtil.getUserContact(getIntent().getStringExtra("type"));
		// 根据选择的值更新学生和老师的选中状态
		updateSelectedContactList();
		searchTextLayout = findViewById(R.id.search_text_layout);
		searchEditLayout = findViewById(R.id.search_edit_layout);
		searchEdit = findViewById(R.id.contact_search_edit);
		searchEdit.addTextChangedListener(watcher);

		contactBtn = findViewById(R.id.contact_btn_cancel);
		clearBtn = findViewById(R.id.search_clear_btn);
		swipeRefreshLayout = findViewById(R.id.swipeRefreshStuList);
		expandList = findViewById(R.id.expandList);
		swipeRefreshLayout.setOnRefreshListener(this);

		// The adapter must exist before getContacts, whose callback calls setData on it.
		initExpandList();
		// 连接网络，从服务器获取数据
		getContacts();
		// Shows the spinner for the first request; each branch of the callback turns it off again.
		swipeRefreshLayout.setRefreshing(true);	
	}

	private void initExpandList() {
		expandListAdapter = new StudentListExpandListAdapter(this);
		expandList.setAdapter(expandListAdapter);
	}

	@Override
	public void onRefresh() {
		getContacts();		
	}

	/**
	 * 全选学生
	 * 
	 * @param view
	 */
	public void selectAllStudent(View view) {
		List<UserContact> contacts = new ArrayList<UserContact>();
		for (UserContact uc : contactList) {
			if (uc.GrpId == 2 || uc.GrpId ==5) { continue; }
			contacts.add(uc);
		}
		for (UserContact uc : contacts) {
			uc.isChecked = !allStudentChecked;
			for (User user : uc.Users) {
				user.isChecked = !allStudentChecked;
			}
		}
		allStudentChecked = !allStudentChecked;
		expandListAdapter.notifyDataSetChanged();
	}

	/**
	 * 全选老师
	 * 
	 * @param view
	 */
	public void selectAllTeacher(View view) {
		List<UserContact> contacts = new ArrayList<UserContact>();
		for (UserContact uc : contactList) {
			if (uc.GrpId == 2 || uc.GrpId ==5) {
				contacts.add(uc);
			}
		}
		for (UserContact uc : contacts) {
			uc.isChecked = !allTeacherChecked;
			for (User user : uc.Users) {
				user.isChecked = !allTeacherChecked;
			}	
		}
		allTeacherChecked = !allTeacherChecked;
		expandListAdapter.notifyDataSetChanged();
	}

	/**
	 * 根据选择的值更新学生和老师的选中状态
	 */
	private void updateSelectedContactList() {
		if (getIntent().getStringExtra("value") != null) {
			try {
				JSONObject jsonObj = new JSONObject(getIntent().getStringExtra("value"));
				// Ids are compared as strings, so ContactId 3 matches "3". An empty field ""
				// splits into one empty entry, which matches no id.
				List<String> selectedStudents = Arrays.asList(jsonObj.getString("students").split(","));
				List<String> selectedTeachers = Arrays.asList(jsonObj.getString("teachers").split(","));
				for (UserContact uc : contactList) {
					for (User user : uc.Users) {
						if (user.TypeId == 1) {
							if(selectedStudents.contains(String.valueOf(user.ContactId))) {
								user.isChecked = true;
							}	
						} else if (user.TypeId == 2 || user.TypeId ==5) {
							if(selectedTeachers.contains(String.valueOf(user.ContactId))) {
								user.isChecked = true;
							}	
						}
					}
				}			
				swipeRefreshLayout.setRefreshing(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Posts the stored mobile and token (empty strings when absent) and rebuilds the list from the
	 * reply. Every path through the callback stops the refresh spinner.
	 */
	public void getContacts(){
		SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
		String mobile = userInfo.getString("user_name","");
		String token = userInfo.getString("user_token","");

		RequestParams params = new RequestParams();
		params.put("mobile",mobile);
		params.put("token", token);
		String url=Constants.getServiceUrl("get_teacher_contacts");
		doPost(url,params,new HttpCallback() {
			@Override
			public void onFailure() {
				showToast("亲，数据塞车了");
				swipeRefreshLayout.setRefreshing(false);
			}

			@Override
			public void onResponse(String result) {
				try{
					JSONObject jsonObject = new JSONObject(result);
					if(jsonObject.getString("status").equals("y")){
						JSONArray allContacts = jsonObject.getJSONArray("contacts");
						List<UserContact> contacts = new ArrayList<UserContact>();
						for(int i=0; i<allContacts.length(); i++){
							JSONObject obj = allContacts.getJSONObject(i);
							UserContact userContact = new UserContact();
							userContact.GrpId = obj.getInt("groupid");
							userContact.GrpName = obj.getString("groupname");

							JSONArray users = obj.getJSONArray("users");
							if(users.length() > 0){
								userContact.Users = new ArrayList<User>(); 
								for(int j=0; j<users.length();j++){
									JSONObject user = users.getJSONObject(j);
									User u = new User();
									u.Avatar = user.getString("avatar");
									u.ContactId = user.getInt("contactid");
									u.TypeId = user.getInt("type");
									u.Name = user.getString("name");
									u.RoleName = user.getString("rolename");
									u.UserId = user.getInt("userid");
									u.HXName = user.getString("hxname");
									// "remark" is optional in the reply. Every other user key is
									// required, and a missing one throws into the catch below.
									if(user.has("remark") == true){
										u.Remark = user.getString("remark");
									}

									userContact.Users.add(u);
								}

								// Sorts each group's users by Name with a Chinese-locale Collator,
								// so order follows Chinese collation rather than raw char codes.
								Collections.sort(userContact.Users, new Comparator<User>() {
									Collator cmp = Collator.getInstance(Locale.CHINA);
									
									@Override
									public int compare(User lhs, User rhs) {
										return cmp.compare(lhs.Name, rhs.Name);
									}
								});
							}
							contacts.add(userContact);
						}
						//更新数据库并显示联系人
						dbUtil.addUserContact(contacts);
						contactList.clear();
						List<UserContact> showContacts = dbUtil.getUserContact(getIntent().getStringExtra("type"));
						contactList.addAll(showContacts);
						//添加教师组
						for (int i = 0; i < showContacts.size(); i++) {
							if (showContacts.get(i).GrpId != 1) {
								UserContact ucTeacher = new UserContact();
								ucTeacher.GrpId = 2;
								ucTeacher.GrpName = "教师组";
								ucTeacher.isTeacherGroup = true;
								showContacts.add(i, ucTeacher);
								break;
							}
						}						
						expandListAdapter.setData(showContacts);
						expandListAdapter.notifyDataSetChanged();
						swipeRefreshLayout.setRefreshing(false);
						// Re-applies the incoming selection to the reloaded entries, which
						// replaced the ones checked at startup.
						updateSelectedContactList();
					} else {
						showToast(jsonObject.getString("info"));
						swipeRefreshLayout.setRefreshing(false);
					}
				} catch (Exception e) {
					e.printStackTrace();
					showToast("亲，数据塞车了");
					swipeRefreshLayout.setRefreshing(false);
				} 
			}
		});
	}

	/**
	 * Case-sensitive substring match on Name across all groups. Each call replaces the contacts
	 * field with a new list.
	 */
	public List<User> getUserByName(String name) {
		contacts = new ArrayList<User>();
		for (UserContact uc : contactList) {
			for (User user : uc.Users) {
				if (user.Name.contains(name)) {
					contacts.add(user);
				}
			}
		}
		return contacts;
	}

	TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

			// An empty query shows no results and turns the action button back to cancel. A
			// non-empty one shows the clear button and the confirm text that hideEdit checks for.
			if (s.toString().length() == 0) {
				contactBtn.setText(R.string.dialog_cancel);
				clearBtn.setVisibility(View.GONE);
				contacts.clear();		
			} else {
				contactBtn.setText(R.string.dialog_sure);
				clearBtn.setVisibility(View.VISIBLE);
				contacts = getUserByName(s.toString());
			}
			// A new adapter is built on every keystroke over the current result list.
			ContactItemAdapter3 contactAdapter3 = new ContactItemAdapter3(StudentListActivity.this, contacts);
			studentSearchListView.setAdapter(contactAdapter3);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	public void clearText(View v) {
		// Setting empty text goes through the watcher, which resets the buttons and empties the
		// results.
		searchEdit.setText("");
	}

	@Override
	public void onStart() {
		super.onStart();
		// mRightButton is inherited; each start shows it with the confirm text.
		mRightButton.setVisibility(View.VISIBLE);
		mRightButton.setText(R.string.dialog_sure);
		setTitle(R.string.school_choose_recv);
		if (titleType != null && titleType.equals("chooseStudentName")) {
			setTitle("选择学生");
		}
	}

	public void showEdit(View view) {

		isSearchMode = true;
		// Slides the search label up 100 pixels over 300 ms. fillAfter holds it there until the
		// end callback clears the animation and swaps in the edit layout.
		Animation animation = new TranslateAnimation(0, 0, 0, -100);
		animation.setFillAfter(true);
		animation.setDuration(300);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				searchTextLayout.clearAnimation();
				searchTextLayout.setVisibility(View.GONE);
				searchEditLayout.setVisibility(View.VISIBLE);
			}
		});
		searchTextLayout.startAnimation(animation);
	}

	public void hideEdit(View view) {
		// A null view comes from onBackPressed and skips the refresh. Only a button whose text is
		// "确定" redraws the expandable list from the shared User objects.
		if (view != null) {
			Button btn = (Button) view;
			if (btn.getText().equals("确定")) {
				expandListAdapter.notifyDataSetChanged();
				swipeRefreshLayout.setRefreshing(false);
			} 
		}	
		isSearchMode = false;
		searchTextLayout.setVisibility(View.VISIBLE);
		searchEditLayout.setVisibility(View.GONE);
		// Reverse of showEdit: the label slides from -100 back to 0.
		Animation animation = new TranslateAnimation(0, 0, -100, 0);
		animation.setFillAfter(true);
		animation.setDuration(300);
		searchTextLayout.startAnimation(animation);
	}

	@Override
	public void onBackPressed() {
		// Back closes an open search first; only a second back leaves the screen.
		if (isSearchMode) {
			isSearchMode = false;
			hideEdit(null);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void next(View v) {
		super.next(v);
		String Text = "";
		String students = "";
		String teachers = "";	
		StringBuilder names=new StringBuilder();
		for (UserContact uc : contactList) {
			if (uc.isChecked) {
				if ("".equals(Text)) {
					Text = uc.GrpName;
				} else {
					Text += "," + uc.GrpName;
				}
			}
			for (User user : uc.Users) {
				if (user.isChecked) {
					if (!uc.isChecked) {
						if ("".equals(Text)) {
							Text = user.Name;
						} else {
							Text += "," + user.Name;
						}	
					}
					// Only TypeId 1 is written to students and TypeId 2 or 5 to teachers. Names for
					// chooseStudentName are joined with "、".
					if (user.TypeId == 1) {
						if ("".equals(students)) {
							students = String.valueOf(user.ContactId);
							names.append(user.Name);
						} else {
							students += "," + user.ContactId;
							names.append("、"+user.Name);
						}
					} else if (user.TypeId == 2 || user.TypeId == 5) {
						if ("".equals(teachers)) {
							teachers = String.valueOf(user.ContactId);
						} else {
							teachers += "," + user.ContactId;
						}
					}
				}
			}
			swipeRefreshLayout.setRefreshing(false);
		}
		if(titleType!= null && titleType.equals("chooseStudentName")){
			// In name mode only "names" is added; text and value are not.
			setResult(RESULT_OK,getIntent().putExtra("names", names.toString()));
		}else{
			// This value string has the shape updateSelectedContactList parses, so opening the
			// screen again with it restores the checks.
			setResult(RESULT_OK, getIntent().putExtra("text", Text).putExtra("value", "{\"students\":\"" + students +"\", \"teachers\":\"" + teachers +"\"}"));
		}

		// The results are extras put on the launching intent itself, so its other extras travel
		// back too.
		finish();
	}
}
