/*
 * Shows the contacts of the first group returned by the local database lookup for "2", with a
 * search box that queries users by name, and opens NewAskForActivity for whichever contact is
 * tapped. The search box switches the screen into a search mode: showEdit slides the search prompt
 * away, hideEdit brings it back, and the back key leaves search mode before it leaves the screen.
 * The text watcher and the search list share the users field, and each text change rebuilds the
 * search adapter over the new result. The navigation bar colour comes from the role stored in the
 * "user_info" preferences.
 */
package com.garvitra.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.garvitra.adapter.ContactItemAdapter;
import com.garvitra.adapter.ContactItemAdapter2;
import com.garvitra.data.DbUtil;
import com.garvitra.model.User;
import com.garvitra.model.UserContact;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;
import java.util.List;

public class SendForTeacherActivity extends NavigationActivity implements PullToRefreshBase.OnRefreshListener<ListView> {
	private String roleId = "1";
	private ListView contactItemView;
	private ListView contactSearchView;
	private DbUtil dbUtil;
	/**
	 * Group id read from the "groupid" extra, 0 when absent; it scopes every name search.
	 */
	private long userContactId = 0;
	private EditText searchEdit;
	private ImageButton clearBtn;
	private View searchTextLayout;
	private View searchEditLayout;
	/**
	 * True between showEdit and hideEdit; onBackPressed reads it to decide whether back closes the
	 * search or the screen.
	 */
	private boolean isSearchMode = false;
	private BaseAdapter contactItemAdapter;
	private BaseAdapter contactItemAdapter2;
	private List<User> contacts = new ArrayList<User>();
	private List<User> users = new ArrayList<User>();
	SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sendfor_teacher);
		userContactId = getIntent().getLongExtra("groupid", 0);
		preferences = getSharedPreferences("user_info", Activity.MODE_PRIVATE);
		// Defaults to "1" when no role is stored, which onStart turns into the blue bar.
		roleId = preferences.getString("user_role", "1");
		dbUtil = new DbUtil(this);
		searchTextLayout = (LinearLayout) findViewById(R.id.search_text_layout);
		searchEditLayout = (LinearLayout) findViewById(R.id.search_edit_layout);
		searchEdit = findViewById(R.id.contact_search_edit);
		searchEdit.addTextChangedListener(watcher);
		clearBtn = findViewById(R.id.search_clear_btn);

		contactItemView = findViewById(R.id.contact_lv);
		contactItemView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				User user = dbUtil.getUser(id);
				startActivity(new Intent(SendForTeacherActivity.this, NewAskForActivity.class).putExtra("uId", user.ContactId).putExtra("rId", user.TypeId));
			}
			
		});

		contactSearchView = findViewById(R.id.student_search_lv);
		contactSearchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				User user = dbUtil.getUser(id);
				startActivity(new Intent(SendForTeacherActivity.this, NewAskForActivity.class).putExtra("uId", user.ContactId).putExtra("rId", user.TypeId));
			}
		});
		// A null or empty result falls back to an empty list, so the adapter always gets a
		// non-null list; otherwise only the first group's users are shown.
		final List<UserContact> userContacts = dbUtil.getUserContact("2");
		if (userContacts != null && userContacts.size() != 0) {
			contacts = userContacts.get(0).Users;
		} else {
			contacts  = new ArrayList<User>();
		}
		
		contactItemAdapter = new ContactItemAdapter(this, contacts);
		contactItemView.setAdapter(contactItemAdapter);
		contactItemView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// Group id 4 takes the user held at the tapped position and passes the HXName,
				// name and avatar extras; any other group looks the user up by the row id and
				// passes "uId" and "rId" instead.
				if (userContacts.get(0).GrpId==4) {
					final User user = contacts.get(position);
					startActivity(new Intent(SendForTeacherActivity.this,
							NewAskForActivity.class).putExtra("userId", user.HXName)
							.putExtra("userName", user.Name)
							.putExtra("avatar", user.Avatar));
				} else{
					User user = dbUtil.getUser(id);
					startActivity(new Intent(SendForTeacherActivity.this, NewAskForActivity.class).putExtra("uId", user.ContactId).putExtra("rId", user.TypeId));
				}
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		setTitle(R.string.teacher);
		// "1" gives blue, "2" gives green, and any other stored value gives pink.
		if ("1".equals(roleId)) {
			setNavigationBackground(R.color.nor_blue);
		} else if ("2".equals(roleId)) {
			setNavigationBackground(R.color.nor_green);
		} else {
			setNavigationBackground(R.color.nor_pink);
		}
	}

	/**
	 * Emptying the field fires the watcher, which hides the clear button and empties the search
	 * results.
	 */
	public void clearText(View v) {
		searchEdit.setText("");
	}

	public void showEdit(View v) {
		isSearchMode = true;
		// Moves the prompt layout 100 pixels up over 300 ms; fill-after keeps it there until the
		// end callback swaps the two layouts.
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
				// Clearing drops the held offset before the layout is hidden, so it is not still
				// shifted when hideEdit shows it again.
				searchTextLayout.clearAnimation();
				searchTextLayout.setVisibility(View.GONE);
				searchEditLayout.setVisibility(View.VISIBLE);
			}
		});
		searchTextLayout.startAnimation(animation);
	}

	public void hideEdit(View v) {
		isSearchMode = false;
		searchTextLayout.setVisibility(View.VISIBLE);
		searchEditLayout.setVisibility(View.GONE);
		// Slides the prompt back from 100 pixels up to its place; the following setText("") runs
		// the watcher, which empties the results.
		Animation animation = new TranslateAnimation(0, 0, -100, 0);
		animation.setFillAfter(true);
		animation.setDuration(300);
		searchTextLayout.startAnimation(animation);
		searchEdit.setText("");
	}

	@Override
	public void onBackPressed() {
		// Back while searching only closes the search; a second back leaves the activity.
		if (isSearchMode) {
			isSearchMode = false;
			hideEdit(null);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * 下拉刷新
	 */
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// Only redraws the rows from the contacts list already held; the database is not queried
		// again.
		contactItemAdapter.notifyDataSetChanged();
	}

	/**
	 * Typing "Li" runs getUserByName("Li", userContactId) and shows its result; clearing the text
	 * empties users and hides the clear button.
	 */
	TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (s.toString().length() == 0) {
				clearBtn.setVisibility(View.GONE);
				users.clear();
			} else {
				clearBtn.setVisibility(View.VISIBLE);
				// The query returns a new list, so the field now points to a list the old search
				// adapter does not hold; that is why the adapter is rebuilt below on every change.
				users = dbUtil.getUserByName(s.toString(), userContactId);
			}
			contactItemAdapter2 = new ContactItemAdapter2(SendForTeacherActivity.this, users);
			contactSearchView.setAdapter(contactItemAdapter2);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
}
