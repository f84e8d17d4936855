/*
 * Android screen that shows the student message layout when created and otherwise leaves lifecycle
 * handling to BaseActivity; it also declares an inner broadcast receiver type.
 */
package com.garvitra.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import com.garvitra.R;

public class StudentMessageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires this super call; skipping it throws SuperNotCalledException.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_student_message);

    }

    @Override
    protected void onResume() {

        // The super call is mandatory here too.
        super.onResume();
    }


    /**
     * A non-static inner class, so each instance holds a reference to its enclosing activity.
     */
    private class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {


        }
    }
}
