/*
 * Shows a non-cancelable alert with the title and msg extras; its only button opens LoginActivity
 * with remote_login set to true and closes this activity.
 */
package com.garvitra.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

public class AlertDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        displayAlert();
    }

    private void displayAlert() {
        String title=getIntent().getStringExtra("title");
        String message=getIntent().getStringExtra("msg");
        AlertDialog.Builder alertDialogBuilder=new AlertDialog.Builder(this);
        alertDialogBuilder
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent=new Intent(AlertDialogActivity.this,LoginActivity.class);
                        intent.putExtra("remote_login",true);
                        startActivity(intent);
                        // Finished after starting LoginActivity, so back from login does not come
                        // back to this empty activity.
                        finish();
                    }
                });
        AlertDialog alertDialog=alertDialogBuilder.create();
        alertDialog.show();
    }

}
