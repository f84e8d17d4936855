/*
 * Shows the users of the first contact group that DbUtil returns for "2", and a tap opens
 * NewAskForActivity with that user's ids. A search mode swaps the header for an edit box and fills
 * a second list by name. isSearchMode ties showEdit, hideEdit and onBackPressed together, so the
 * first back press leaves search and the next one closes the screen. The navigation colour follows
 * the stored user_role.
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

public class ChaoForTeacherActivity extends NavigationActivity implements PullToRefreshBase.OnRefreshListener<ListView>{
	private String roleId="1";
	private BaseAdapter contactItemAdapter,contactItemAdapter2;
	private ListView contactItemView,contactSearchView;
	SharedPreferences preferences;
	private ImageButton clearBtn;
	private DbUtil dbUtil;
	private EditText searchEdit;
	private View searchTextLayout,searchEditLayout;
	private boolean isSearchMode=false;
	/**
	 * Comes from the "groupid" extra and is 0 when the extra is absent; it is only passed to the
	 * name search.
	 */
	private long userContactId=0;
	
	private List<User> contacts = new ArrayList<User>();
	/**
	 * Holds the search results; the watcher either clears it or replaces it on each text change.
	 */
	private List<User> users=new ArrayList<User>();

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sendfor_teacher);
		
		userContactId=this.getIntent().getLongExtra("groupid", 0);
		
		preferences = getSharedPreferences("user_info", MODE_PRIVATE);
		// The role is read once at creation, and onStart picks the bar colour from it.
		roleId = preferences.getString("user_role","1");	
		dbUtil=new DbUtil(this);

		searchTextLayout=(LinearLayout)findViewById(R.id.search_text_layout);
		searchEditLayout=(LinearLayout)findViewById(R.id.search_edit_layout);
		searchEdit=findViewById(R.id.contact_search_edit);
		searchEdit.addTextChangedListener(watcher);
		
		clearBtn = findViewById(R.id.search_clear_btn);
		contactItemView =findViewById(R.id.contact_lv);
		// A ListView holds one item click listener, so the listener set further down replaces this
		// one before any tap can reach it.
		contactItemView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				// id is the adapter's row id, which is used as the key for DbUtil.getUser.
				User user = dbUtil.getUser(id);
				startActivity(new Intent(ChaoForTeacherActivity.this, NewAskForActivity.class).putExtra("uId1", user.ContactId).putExtra("rId1", user.TypeId));
			}
		});
		contactSearchView=findViewById(R.id.student_search_lv);
		contactSearchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps in the search list always look the user up by row id.
				User user = dbUtil.getUser(id);
				startActivity(new Intent(ChaoForTeacherActivity.this, NewAskForActivity.class).putExtra("uId1", user.ContactId).putExtra("rId1", user.TypeId));
			} 
		});
		
		// 读取分组 "2" 的联系人
		List<UserContact> userContacts=dbUtil.getUserContact("2");
		// A null or empty result leaves an empty list; otherwise only the first group's users are
		// shown.
		if(userContacts==null||userContacts.size()==0)
			contacts=new ArrayList<User>();
		else
			contacts=userContacts.get(0).Users;
		
		contactItemAdapter = new ContactItemAdapter(ChaoForTeacherActivity.this,contacts);
		contactItemView.setAdapter(contactItemAdapter);
		contactItemView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// For group 4 the row is taken from the in-memory list by its position. Other groups
				// look the user up by row id instead.
				if (userContacts.get(0).GrpId == 4) {
					User user = contacts.get(position);
					// Group 4 passes the HX name, display name and avatar instead of the uId1/rId1
					// pair, so NewAskForActivity receives a different set of extras.
					startActivity(new Intent(ChaoForTeacherActivity.this, NewAskForActivity.class).putExtra("userId1", user.HXName).putExtra("userName1", user.Name).putExtra("avatar", user.Avatar));
					return;
				}
				User user = dbUtil.getUser(id);
				startActivity(new Intent(ChaoForTeacherActivity.this, NewAskForActivity.class).putExtra("uId1", user.ContactId).putExtra("rId1", user.TypeId));
			}
		});
	}
	
	@Override
	public void onStart() {
		super.onStart();

		setTitle(R.string.teacher);
		// "1" gives blue, "2" gives green, and any other value, including an unexpected one, gives
		// pink.
		if ("1".equals(roleId)) {
			 setNavigationBackground(R.color.nor_blue);
		} else if ("2".equals(roleId)) {
			 setNavigationBackground(R.color.nor_green);
		} else {
			 setNavigationBackground(R.color.nor_pink);
		}
	}

	public void clearText(View v){
		searchEdit.setText("");
	}
	
	public void showEdit(View v){
		isSearchMode=true;
		// Slides the header up 100 pixels over 300 ms. Fill-after holds it there until
		// onAnimationEnd swaps the header for the edit layout.
		TranslateAnimation slideUpAnimation=new TranslateAnimation(0, 0, 0, -100);
		slideUpAnimation.setFillAfter(true);
		slideUpAnimation.setDuration(300);
		slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Clearing the animation drops its fill-after transform before the header is
				// hidden, so the header sits in its normal place when hideEdit shows it again.
				searchTextLayout.clearAnimation();
				searchTextLayout.setVisibility(View.GONE);
				searchEditLayout.setVisibility(View.VISIBLE);
			}
		});
		searchTextLayout.startAnimation(slideUpAnimation);
	}
	
	public void hideEdit(View v){
		isSearchMode=false;
		// The header is shown at once and slides back from -100 to 0, while the edit box
		// disappears with no animation.
		searchTextLayout.setVisibility(View.VISIBLE);
		searchEditLayout.setVisibility(View.GONE);
		TranslateAnimation slideDownAnimation=new TranslateAnimation(0, 0, -100,0);
		slideDownAnimation.setFillAfter(true);
		slideDownAnimation.setDuration(300);
		searchTextLayout.startAnimation(slideDownAnimation);
		// Clearing the text fires the watcher, which empties the results and hides the clear
		// button.
		searchEdit.setText("");
	}
	
	@Override
	public void onBackPressed(){
		if(isSearchMode){
			isSearchMode=false;
			hideEdit(null);
		}
		else{
			super.onBackPressed();
		}
	}
	
	
	
	TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence cs, int start, int before, int count) {
			// Empty text clears the results; any other text queries by name with userContactId.
			// For example, typing "Li" with groupid 7 calls getUserByName("Li", 7).
			if(cs.toString().length() ==0){
				clearBtn.setVisibility(View.GONE);
				users.clear();
			}
			else{
				clearBtn.setVisibility(View.VISIBLE);
				users=dbUtil.getUserByName(cs.toString(), userContactId);

			}
			
			// A new adapter is built and attached on every change instead of notifying the
			// previous one.
			contactItemAdapter2 = new ContactItemAdapter2(ChaoForTeacherActivity.this, users);
			contactSearchView.setAdapter(contactItemAdapter2);
		}

		@Override
		public void beforeTextChanged(CharSequence cs, int start, int count,
				int after) {
			
		}

		@Override
		public void afterTextChanged(Editable editable) {
			
		}
	};

	@Override
	public void onRefresh(
			PullToRefreshBase<ListView> listview) {
		// This only redraws the current contacts list; it does not reload anything from DbUtil.
		contactItemAdapter.notifyDataSetChanged();
	}
}
