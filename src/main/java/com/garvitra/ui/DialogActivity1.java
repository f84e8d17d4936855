/*
 * Contact-group screen like DialogActivity, but loading a student's contacts: the request carries
 * the studentId kept in the user_info preferences and goes to get_student_contacts. Cached groups
 * from dbUtil are shown first, and the server is asked on open only when that cache is empty;
 * otherwise a pull fetches them. Each successful response refills userContacts, stores it and sets
 * a newly built ContactGroupAdapter on the list. Group taps open ContactListActivity without
 * closing this screen, and search, Back and outside-touch handling work through isSearchMode and
 * the views as in DialogActivity.
 */
package com.garvitra.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.veldeza.http.HttpCallback;
import com.veldeza.http.RequestParams;
import com.garvitra.adapter.ContactGroupAdapter;
import com.garvitra.adapter.ContactItemAdapter2;
import com.garvitra.data.Constants;
import com.garvitra.data.DbUtil;
import com.garvitra.model.User;
import com.garvitra.model.UserContact;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DialogActivity1 extends BaseActivity implements PullToRefreshBase.OnRefreshListener<ListView> {

	private PullToRefreshListView contactGroupView;
	private BaseAdapter contactGroupAdapter;
	private List<UserContact> userContacts = new ArrayList<UserContact>();
	private EditText searchEdit;
	private ImageButton clearBtn;
	private ListView contactSearchView;
	private List<User> users = new ArrayList<User>();
	private boolean isSearchMode = false;
	private DbUtil dbUtil;
	private String mobile = null;
	private String token = null;
	private String SchoolID = null;
	private int IsLeader;
	private View searchTextLayout, searchEditLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog);

		// token and mobile come from the starting intent; a missing extra leaves them null, and
		// they are sent as they are with each request.
		token = getIntent().getStringExtra("token");
		mobile = getIntent().getStringExtra("mobile");
		dbUtil = new DbUtil(this);
		
		searchTextLayout = findViewById(R.id.search_text_layout);
		searchEditLayout = findViewById(R.id.search_edit_layout);
		searchEdit = findViewById(R.id.contact_search_edit);
		searchEdit.addTextChangedListener(watcher);

		clearBtn = findViewById(R.id.search_clear_btn);

		contactGroupView = findViewById(R.id.contact_lv2);
		contactGroupView.setOnRefreshListener(this);
		// The position includes the refresh header row ahead of the items, hence position - 1;
		// this screen stays open underneath the group list.
		contactGroupView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(new Intent(DialogActivity1.this, ContactListActivity.class)
						.putExtra("groupid", id)
						.putExtra("groupname", ((UserContact)contactGroupAdapter.getItem(position - 1)).GrpName));
			}
		});
		
		userContacts = dbUtil.getUserContact(0);
		// A null result from the cache is replaced with an empty list, so the adapter and the size
		// check below never see null.
		if(userContacts == null)
			userContacts = new ArrayList<UserContact>();
		contactGroupAdapter = new ContactGroupAdapter(this, userContacts,true);
		contactGroupView.setAdapter(contactGroupAdapter);
		// Nothing cached yet: show the refresh header and load the contacts (setRefreshing only
		// shows the header; onRefresh comes from a pull)
		if(userContacts == null || userContacts.size() == 0) {
			contactGroupView.setRefreshing(true);
			getContacts();
		}

		contactSearchView = findViewById(R.id.student_search_lv);
		contactSearchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The search adapter's row id reloads the user from the database, and that user's
				// contact id and type id go to the detail screen.
				User user =	dbUtil.getUser(id);
				startActivity(new Intent(DialogActivity1.this, ContactDetailActivity.class)
						.putExtra("uId", user.ContactId)
						.putExtra("rId", user.TypeId));
			}
		});
	}

	/**
	 * Posts mobile, token and userid to get_student_contacts. Every path calls onRefreshComplete,
	 * so a header opened in onCreate or by a pull is always closed: failure, a status other than
	 * "y", a parse error, or success.
	 */
	public void getContacts() {
		RequestParams params = new RequestParams();
		params.put("mobile", mobile);
		params.put("token", token);
		SharedPreferences sp = getSharedPreferences("user_info", MODE_PRIVATE);
		// getLong falls back to 0, so with no stored studentId the request sends "0"; a stored 42
		// is sent as the text "42".
		String userid = Long.valueOf(sp.getLong("studentId",0)).toString();
		params.put("userid",userid);
		doPost(Constants.getServiceUrl("get_student_contacts"), params, new HttpCallback() {

			@Override
			public void onFailure() {
				showToast("亲，数据塞车了");
				contactGroupView.onRefreshComplete();
			}

			@Override
			public void onResponse(String s) {
				try {
					JSONObject ret = new JSONObject(s);
					// Only status "y" counts as success; any other value shows the server's info
					// text and leaves the shown list untouched.
					if (ret.getString("status").equals("y")) {
						JSONArray contacts = ret.getJSONArray("contacts");

						// Refilled in place. The adapter shows a copy without GrpId 1, so it is made
						// again below.
						if(userContacts!=null)
							userContacts.clear();
						else
							userContacts = new ArrayList<UserContact>();

						for (int i = 0; i < contacts.length(); i++) {
							JSONObject obj = contacts.getJSONObject(i);
							UserContact contact = new UserContact();
							contact.GrpId = obj.getInt("groupid");
							contact.GrpName = obj.getString("groupname");
							
							
							JSONArray users = obj.getJSONArray("users");
							// A group with an empty users array is added with no Users list
							// assigned.
							if (users.length() > 0) {
								contact.Users = new ArrayList<User>();
								for (int j = 0; j < users.length(); j++) {
									JSONObject obj_x = users.getJSONObject(j);
									User user = new User();
									user.Avatar = obj_x.getString("avatar");
									// Every user key except remark is required; a missing one
									// throws and the whole response falls to the catch block.
									user.ContactId = obj_x.getInt("contactid");
									user.TypeId = obj_x.getInt("type");
									user.Name = obj_x.getString("name");
									user.RoleName = obj_x.getString("rolename");
									user.UserId = obj_x.getInt("userid");
									user.HXName = obj_x.getString("hxname");

									// remark is read only when present; otherwise Remark keeps the
									// model's default.
									if (obj_x.has("remark")) {
										user.Remark = obj_x.getString("remark");
									}

									contact.Users.add(user);
								}
							}
							
							userContacts.add(contact);
						}

						// With the groups cached, the next onCreate finds a non-empty list and
						// does not send a request.
						dbUtil.addUserContact(userContacts);

						// A fresh adapter is set on the view instead of notifying the old one, and
						// only then is the refresh header closed.
						contactGroupAdapter = new ContactGroupAdapter(DialogActivity1.this, userContacts, true);
						contactGroupView.setAdapter(contactGroupAdapter);
						contactGroupView.onRefreshComplete();
					} else {
						showToast(ret.getString("info"));
						contactGroupView.onRefreshComplete();
					}
				} catch (Exception e) {
					// Unlike the success path, no new adapter is set here, even though the list
					// may already be cleared and partly refilled.
					showToast("亲，数据塞车了");
					contactGroupView.onRefreshComplete();
				}
			}
		});
	}

	/**
	 * Emptying the text fires the watcher, which hides the clear button and clears the results.
	 */
	public void clearText(View view) {
		searchEdit.setText("");
	}

	/**
	 * Slides the search label up 100 pixels over 300 ms; fillAfter keeps it there until the end
	 * callback swaps in the edit box.
	 */
	public void showEdit(View view) {
		isSearchMode = true;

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
				// Clearing the held animation before hiding lets hideEdit show the label at its
				// normal place.
				searchTextLayout.clearAnimation();
				searchTextLayout.setVisibility(View.INVISIBLE);
				searchEditLayout.setVisibility(View.VISIBLE);
			}
		});
		searchTextLayout.startAnimation(animation);
	}

	/**
	 * Swaps the layouts at once, then slides the label from -100 back to 0; emptying the text also
	 * resets the results through the watcher.
	 */
	public void hideEdit(View view) {
		isSearchMode = false;

		searchTextLayout.setVisibility(View.VISIBLE);
		searchEditLayout.setVisibility(View.INVISIBLE);

		Animation animation = new TranslateAnimation(0, 0, -100, 0);
		animation.setFillAfter(true);
		animation.setDuration(300);
		searchTextLayout.startAnimation(animation);

		searchEdit.setText("");
	}

	/**
	 * Queries cached users by name on each edit; empty text clears the list and hides the clear
	 * button. The adapter is built anew each time and kept only in a local variable, so nothing
	 * else holds the current results adapter.
	 */
	TextWatcher watcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (s.toString().length() == 0) {
				clearBtn.setVisibility(View.GONE);
				users.clear();
			} else {
				clearBtn.setVisibility(View.VISIBLE);
				users = dbUtil.getUserByName(s.toString(), 0);
			}
			BaseAdapter contactItemAdapter = new ContactItemAdapter2(DialogActivity1.this, users);
			contactSearchView.setAdapter(contactItemAdapter);
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	@Override
	public void onBackPressed() {
		// In search mode Back only leaves the search box; the next press reaches the default
		// handling.
		if (isSearchMode) {
			isSearchMode = false;
			hideEdit(null);
		} else
			super.onBackPressed();
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		getContacts();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that no view consumed land here, so tapping outside the content closes the
		// screen.
		finish();
		return true;
	}
}
