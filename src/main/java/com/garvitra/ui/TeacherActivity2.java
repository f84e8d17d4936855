/*
 * Lets the user choose recipients from student and teacher contact groups read from the local
 * database, and hands the choice back as a result. onCreate fetches contactList for the "type"
 * extra, re-checks the users whose ids appear in the "value" JSON, and shows the groups in a
 * pull-to-refresh list. The search box filters the same User objects by name into a second list.
 * next collects the check flags into a display text and an id JSON, sets the result and finishes.
 */
package com.garvitra.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.garvitra.adapter.ContactItemAdapter4;
import com.garvitra.adapter.StudentListAdapter1;
import com.garvitra.data.DbUtil;
import com.garvitra.model.User;
import com.garvitra.model.UserContact;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class TeacherActivity2 extends NavigationActivity implements PullToRefreshBase.OnRefreshListener<ExpandableListView> {
    private PullToRefreshExpandableListView studentExpListView;
    private ExpandableListView expandableListView;
    private StudentListAdapter1 studentExpAdapter;
    private View searchTextLayout, searchEditLayout;
    private EditText searchEdit;
    /**
     * Search hits. These are the User instances from contactList itself, so a check flag on a hit
     * is the one next reads.
     */
    private List<User> contacts = new ArrayList<User>();
    private List<UserContact> contactList = new ArrayList<UserContact>();
    private ListView studentSearchListView;
    private BaseAdapter searchAdapter;
    /**
     * Set by showEdit and cleared by hideEdit; while it is true, Back only closes the search.
     */
    private boolean isSearchMode = false;
    private Button contactBtn;
    private ImageButton clearBtn;
    private DbUtil dbUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.act_teacher);
	studentExpListView = findViewById(R.id.student_grp_el);
	studentExpListView.setOnRefreshListener(this);
	studentSearchListView = findViewById(R.id.student_search_lv);
	dbUtil = new DbUtil(this);
	contactList = dbUtil.getUserContact(getIntent().getStringExtra("type"));
	if (getIntent().getStringExtra("value") != null) {
	    try {
		JSONObject jsonObj = new JSONObject(getIntent().getStringExtra("value"));
		// A "value" of {"students":"3,7","teachers":"5"} yields ["3","7"] and ["5"]. Ids are
		// matched as strings, so a teacher with ContactId 5 is checked. An empty id string becomes
		// [""] and matches nobody.
		List<String> checkedStudentIds = Arrays.asList(jsonObj.getString(
			"students").split(","));
		List<String> checkedTeacherIds = Arrays.asList(jsonObj.getString(
			"teachers").split(","));
		// Both keys are read before any user is marked, so a missing key throws into the catch and
		// leaves every user unchecked.
		for (UserContact uc : contactList) {
		    for (User u : uc.Users) {
			if (u.TypeId == 1) {
			    if (checkedStudentIds.contains(String.valueOf(u.ContactId))) {
				u.isChecked = true;
			    }
			} else if (u.TypeId == 2) {
			    if (checkedTeacherIds.contains(String.valueOf(u.ContactId))) {
				u.isChecked = true;
			    }
			}
		    }
		}
		studentExpListView.onRefreshComplete();
	    } catch (Exception e) {
		e.printStackTrace();
	    }

	}
	studentExpAdapter = new StudentListAdapter1(this, contactList);
	studentExpListView.setRefreshing(true);
	expandableListView = studentExpListView.getRefreshableView();
	expandableListView.setGroupIndicator(null);
	expandableListView.setGroupIndicator(null);
	expandableListView.setDivider(null);
	expandableListView.setAdapter(studentExpAdapter);

	// Returning true marks each child click as handled, so the list does no default child
	// handling.
	expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

	    @Override
	    public boolean onChildClick(ExpandableListView parent,
		    View v, int groupPosition,
		    int childPosition, long id) {
		return true;
	    }

	});

	if (contactList == null || contactList.size() == 0) {
	    studentExpListView.setRefreshing(true);
	}
	searchTextLayout = findViewById(R.id.search_text_layout);
	searchEditLayout = findViewById(R.id.search_edit_layout);
	searchEdit = findViewById(R.id.contact_search_edit);
	searchEdit.addTextChangedListener(watcher);
	contactBtn = findViewById(R.id.contact_btn_cancel);
	clearBtn = findViewById(R.id.search_clear_btn);
    }

    /**
     * Fired on each edit. Empty text clears the hits, shows the cancel label and hides the clear
     * button; any other text filters by name and shows the confirm label. A fresh adapter is
     * attached every time.
     */
    TextWatcher watcher = new TextWatcher() {
	@Override
	public void onTextChanged(CharSequence s, int start, int before,
		int count) {
	    // 根据editText的内容来判断btn及clear显示情况
	    if (s.toString().length() == 0) {
		contactBtn.setText(R.string.dialog_cancel);
		clearBtn.setVisibility(View.GONE);
		contacts.clear();
	    } else {
		contactBtn.setText(R.string.dialog_sure);
		clearBtn.setVisibility(View.VISIBLE);
		contacts = getUserByName(s.toString());
	    }
	    searchAdapter = new ContactItemAdapter4(
		    TeacherActivity2.this, contacts);
	    studentSearchListView.setAdapter(searchAdapter);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
		int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
    };

    /**
     * Case-sensitive substring test on Name across all groups, in list order; a User found in two
     * groups appears twice. With a null or empty contactList it shows a toast and returns an empty
     * list. Also reassigns the contacts field.
     */
    public List<User> getUserByName(String name) {
	// 根据输入的字母进行过滤，填充到contacts中
	contacts = new ArrayList<User>();
	if (contactList == null || contactList.isEmpty()) {
	    Toast.makeText(getApplicationContext(), "没有联系人", Toast.LENGTH_SHORT).show();
	} else {
	    for (UserContact uc : contactList) {
		for (User u : uc.Users) {
		    if (u.Name.contains(name)) {
			contacts.add(u);
		    }
		}
	    }

	}
	return contacts;
    }

    /**
     * Setting empty text triggers the watcher, which clears the hits and resets the buttons.
     */
    public void clearText(View view) {
	searchEdit.setText("");
    }

    @Override
    public void onStart() {
	super.onStart();
	mRightButton2.setVisibility(View.VISIBLE);
	mRightButton2.setText(R.string.dialog_sure);
	setTitle(R.string.school_choose_recv);
	setNavigationBackground(R.color.nor_blue);
    }

    /**
     * The label slides 100 pixels up over 300 ms. The swap to the edit layout waits for the
     * animation end, so the slide is seen first.
     */
    public void showEdit(View view) {
	isSearchMode = true;
	Animation hiddenAction = new TranslateAnimation(0, 0, 0, -100);
	hiddenAction.setFillAfter(true); // 设置动画结束后保持动画的最后状态
	hiddenAction.setDuration(300); // 动画持续时间300ms
	hiddenAction.setAnimationListener(new Animation.AnimationListener() {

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
	searchTextLayout.startAnimation(hiddenAction);
    }

    /**
     * Receives the clicked Button, or null from onBackPressed. Only text exactly equal to "确定"
     * makes the group list redraw. A non-null view that is not a Button fails the cast.
     */
    public void hideEdit(View view) {

	// view不为空则为确定按钮
	if (view != null && ((Button) view).getText().equals("确定")) {
	    studentExpAdapter.notifyDataSetChanged();
	    studentExpListView.onRefreshComplete();
	}

	isSearchMode = false;
	searchTextLayout.setVisibility(View.VISIBLE);
	searchEditLayout.setVisibility(View.GONE);
	Animation translateAnimation = new TranslateAnimation(0, 0, -100, 0);
	translateAnimation.setFillAfter(true);
	translateAnimation.setDuration(300);
	searchTextLayout.startAnimation(translateAnimation);
    }

    @Override
    public void onBackPressed() {
	if (isSearchMode) {
	    isSearchMode = false;
	    hideEdit(null);
	} else {
	    super.onBackPressed();
	}
    }

    @Override
    public void next(View view) {
	super.next(view);
	String vtext = "";
	String studentIds = "";
	String teacherIds = "";
	// Checked groups add their name to vtext, and checked users in unchecked groups add their own
	// name. Each checked user adds its ContactId to studentIds (TypeId 1) or teacherIds (TypeId
	// 2). Example: checked group "A" holding checked student 3 and teacher 5, plus unchecked group
	// "B" with checked student 9 named "x", gives "A,x", "3,9", "5".
	for (UserContact uc : contactList) {
	    if (uc.isChecked) {
		// 整组被选中时，vtext中记录组名
		if ("".equals(vtext)) {
		    vtext = uc.GrpName;
		} else {
		    vtext += "," + uc.GrpName;
		}
	    }
	    for (User u : uc.Users) {
		if (u.isChecked) {
		    // 所在组未整组选中时，vtext中记录人员姓名
		    if (!uc.isChecked) {
			if ("".equals(vtext)) {
			    vtext = u.Name;
			} else {
			    vtext += "," + u.Name;
			}
		    }

		    if (u.TypeId == 1) {
			if ("".equals(studentIds)) {
			    studentIds = String.valueOf(u.ContactId);
			} else {
			    studentIds += "," + u.ContactId;
			}
		    } else if (u.TypeId == 2) {
			if ("".equals(teacherIds)) {
			    teacherIds = String.valueOf(u.ContactId);
			} else {
			    teacherIds += "," + u.ContactId;
			}
		    }

		}

	    }
	    studentExpListView.onRefreshComplete();
	}

	// Matches the format onCreate parses from "value", so returning it later restores these
	// checks; no picks leaves both id strings empty.
	String vValue = "{"
		+ "\"students\"" + ":\"" + studentIds + "\", "
		+ "\"teachers\"" + ":\"" + teacherIds + "\""
		+ "}";
	setResult(RESULT_OK, getIntent().putExtra("text", vtext)
		.putExtra("value", vValue));
	finish();
    }

    /**
     * No data is reloaded; a delayed Handler message stops the indicator after 1500 ms.
     */
    @Override
    public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
	Handler handler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
		studentExpListView.onRefreshComplete();
	    }
	};
	handler.sendEmptyMessageDelayed(0, 1500);
    }

}
