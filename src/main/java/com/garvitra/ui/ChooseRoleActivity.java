/*
 * Lets the user pick a role by tapping one of two layouts. Each tap plays a pair of animations on
 * both layouts and, 1200 ms later, opens LoginActivity with a roleId extra: 1 on the student path,
 * 2 on the teacher path. onCreate binds the two layouts that the tap handlers animate. onStart
 * hides the inherited back button and sets the title.
 */
package com.garvitra.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class ChooseRoleActivity extends NavigationActivity {

    /**
     * 播放动画后跳转到登录页的延迟（毫秒）
     */
    private static int SPLASH_DISPLAY_LENGTH = 1200;

    LinearLayout teacherLayout = null;
    LinearLayout studentLayout = null;

    private Animation teacherAnimationLeft;
    private Animation studentAnimationLeft;

    private Animation teacherAnimationRight;
    private Animation studentAnimationRight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_choose_role);
        teacherLayout = findViewById(R.id.layout_role_teacher);
        studentLayout = findViewById(R.id.layout_role_student);
    }

    @Override
    public void onStart(){
        super.onStart();
        mBackButton.setVisibility(View.GONE);
        setTitle(R.string.choose_role);
    }

    /**
     * Animations are loaded anew on every tap. This activity is not finished after startActivity,
     * so it stays on the back stack under LoginActivity.
     */
    public void loginAsStudent(View v){
        teacherAnimationLeft = AnimationUtils.loadAnimation(this, R.anim.translate_teacher_left);
        studentAnimationLeft = AnimationUtils.loadAnimation(this, R.anim.student_set_left);

        teacherLayout.startAnimation(teacherAnimationLeft);
        studentLayout.startAnimation(studentAnimationLeft);

        // The Handler is created on the UI thread, so run() executes there after
        // SPLASH_DISPLAY_LENGTH ms, once the animations have had time to play.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                Intent intent = new Intent(ChooseRoleActivity.this, LoginActivity.class);
                intent.putExtra("roleId", 1);
                startActivity(intent);
            }

        }, SPLASH_DISPLAY_LENGTH);
    }

    /**
     * Mirror of loginAsStudent, using the right-hand animations and roleId 2.
     */
    public void loginAsTeacher(View v){
        teacherAnimationRight = AnimationUtils.loadAnimation(this, R.anim.translate_teacher_right);
        studentAnimationRight = AnimationUtils.loadAnimation(this, R.anim.student_set_right);

        teacherLayout.startAnimation(teacherAnimationRight);
        studentLayout.startAnimation(studentAnimationRight);

        new Handler().postDelayed(new Runnable() {
            public void run() {
                Intent intent = new Intent(ChooseRoleActivity.this, LoginActivity.class);
                intent.putExtra("roleId", 2);
                startActivity(intent);
            }

        }, SPLASH_DISPLAY_LENGTH);
    }
}
