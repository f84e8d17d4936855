/*
 * Shows the members of one contact group read from the local database, lets the user open a chat
 * from that list, and lets the user search the same group by name. onCreate reads the group id
 * from the "groupid" extra and the role from the "user_info" preferences, then fills the main list
 * from the first UserContact that DbUtil returns. showEdit and hideEdit slide the search bar in
 * and out and set isSearchMode. onBackPressed checks isSearchMode, so Back first closes the search
 * bar. On every text change the watcher queries DbUtil by name within the same group and binds the
 * results to the search list.
 */
package com.garvitra.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.garvitra.adapter.ContactItemAdapter;
import com.garvitra.adapter.ContactItemAdapter2;
import com.garvitra.data.DbUtil;
import com.garvitra.model.User;
import com.garvitra.model.UserContact;

import java.util.ArrayList;
import java.util.List;

public class ContactListActivity extends NavigationActivity {
	private ImageButton clearBtn;
	private EditText searchEdit;
	private ListView contactSearchView;
	private View searchEditLayout;
	private View searchTextLayout;
	SharedPreferences preferences;
	/**
	 * Defaults to "1", the same fallback used when "user_role" is read; onStart turns it into the
	 * navigation bar colour.
	 */
	private String roleId = "1";
	/**
	 * Stays 0 when the intent has no "groupid"; the group load and every name search are scoped by
	 * this id.
	 */
	private long userContactId = 0;
	private DbUtil dbUtil;
	private boolean isSearchMode = false;
	/**
	 * contacts backs the main ListView; users holds the current search results and is cleared or
	 * replaced by the watcher.
	 */
	private List<User> contacts = new ArrayList<User>();
	private List<User> users = new ArrayList<User>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_contact_list);

		userContactId = getIntent().getLongExtra("groupid", 0);
		preferences = getSharedPreferences("user_info", MODE_PRIVATE);
		roleId = preferences.getString("user_role", "1");
		dbUtil = new DbUtil(this);

		searchTextLayout = findViewById(R.id.search_text_layout);
		searchEditLayout = findViewById(R.id.search_edit_layout);
		searchEdit=findViewById(R.id.contact_search_edit);
		searchEdit.addTextChangedListener(watcher);
		clearBtn=findViewById(R.id.search_clear_btn);
		ListView listView = findViewById(R.id.contact_lv);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter's row id is passed to DbUtil.getUser, so this relies on the adapter
				// reporting user ids as item ids.
				User u = dbUtil.getUser(id);
				startActivity(new Intent(ContactListActivity.this, ChatActivity.class)
				.putExtra("uId", u.ContactId)
				.putExtra("rId", u.TypeId));
			}
		});
		
		contactSearchView = findViewById(R.id.student_search_lv);
		contactSearchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				User u = dbUtil.getUser(id);
				startActivity(new Intent(ContactListActivity.this, ContactDetailActivity.class).putExtra("uId", u.ContactId).putExtra("rId", u.TypeId));
			}
		});

		// Only the first UserContact in the result supplies the members; a null or empty result
		// leaves an empty list, so the adapter still has something to bind.
		List<UserContact> userContacts = dbUtil.getUserContact(userContactId);
		if (userContacts == null || userContacts.size() == 0) {
			contacts = new ArrayList<User>();
		} else {
			contacts = userContacts.get(0).Users;
		}
		listView.setAdapter(new ContactItemAdapter(this, contacts));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				// Clicks are ignored when the group lookup returned null.
				if (userContacts == null) {
					return;
				}
				// Groups with GrpId 4 take the user from the bound contacts list at the position
				// minus one; other groups look the user up in the database by row id. Both
				// branches send the same three extras to ChatActivity.
				if (userContacts.get(0).GrpId == 4) {
					User user = contacts.get(index - 1);
					if (user == null) {
						showToast("用户信息异常，请选择其他用户");
						return;
					}
					startActivity(new Intent(ContactListActivity.this, ChatActivity.class)
							.putExtra("userId", user.HXName)
							.putExtra("userName", user.Name)
							.putExtra("avatar", user.Avatar)
							);
				} else {
					User user = dbUtil.getUser(id);
					if (user == null) {
						showToast("用户信息异常，请选择其他用户");
						return;
					}
					startActivity(new Intent(ContactListActivity.this, ChatActivity.class)
					.putExtra("userId", user.HXName)
					.putExtra("userName", user.Name)
					.putExtra("avatar", user.Avatar)
					);				
				}
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// The title comes from the "groupname" extra each time the screen starts.
		setTitle(getIntent().getStringExtra("groupname"));
		// Role "1" gets blue, "2" gets green, and any other value gets pink.
		switch (roleId) {
		case "1":
			setNavigationBackground(R.color.nor_blue);
			break;
		case "2":
			setNavigationBackground(R.color.nor_green);
			break;
		default:
			setNavigationBackground(R.color.nor_pink);
			break;
		}
	}
	
	/**
	 * Emptying the field fires the watcher, which hides the clear button and empties the search
	 * list.
	 */
	public void clearText(View v){	
		searchEdit.setText("");	
	}
	/**
	 * Slides the text bar up by 100 pixels over 300 ms, and swaps it for the edit layout only when
	 * the animation ends. clearAnimation drops the kept (fill-after) offset so the bar is not left
	 * shifted when it is shown again.
	 */
	public void showEdit(View v){
		isSearchMode = true;
        
		Animation anim = new TranslateAnimation(0, 0, 0, -100); // 位移动画效果
		anim.setFillAfter(true); // 设置动画后保持状态
		anim.setDuration(300); // 设置持续时间
		anim.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				searchTextLayout.clearAnimation();
				searchTextLayout.setVisibility(View.GONE);
				searchEditLayout.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationStart(Animation animation) {}
			
		});
		searchTextLayout.startAnimation(anim);
	}
	/**
	 * Shows the text bar at once and slides it from -100 back to 0. Clearing the field last lets
	 * the watcher reset the search results and the clear button.
	 */
	public void hideEdit(View v){
		isSearchMode = false;
		searchTextLayout.setVisibility(View.VISIBLE);
		searchEditLayout.setVisibility(View.GONE);
		
		Animation anim = new TranslateAnimation(0, 0, -100, 0); // 位移动画效果
		anim.setFillAfter(true); // 设置动画后保持状态
		anim.setDuration(300); // 设置持续时间
		searchTextLayout.startAnimation(anim);
		
		searchEdit.setText("");
	}
	
	TextWatcher watcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Empty text clears the results without a query; any other text, even one character,
			// runs getUserByName scoped to userContactId.
			if(s.toString().length()==0){
				clearBtn.setVisibility(View.GONE);
				users.clear();
			}else{
				clearBtn.setVisibility(View.VISIBLE);
				users = dbUtil.getUserByName(s.toString(), userContactId);
			}
			// A new adapter is built on each change instead of refreshing the existing one.
			ContactItemAdapter2 ad = new ContactItemAdapter2(ContactListActivity.this,users);			
			contactSearchView.setAdapter(ad);
		}
	};
	
	@Override
	public void onBackPressed() {
		// Back while searching only closes the search bar; hideEdit is passed null because it
		// never reads its view argument.
		if (isSearchMode) {
			isSearchMode = false;
			hideEdit(null);
		} else {
			super.onBackPressed();
		}
	}
}
