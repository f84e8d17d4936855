/*
 * Handles content shared into the app. Only a stored user_role of "2" gets the action dialog; role
 * "1" is refused with a toast, and a missing role is sent to login. displayAlert collects file
 * references from the launching intent's extras, falling back to the intent's data URI, and offers
 * two target screens. The chosen screen receives the collected list under "receivedFiles". Every
 * path ends in finish(), so this activity does not remain on screen.
 */
package com.garvitra.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Set;

/**
 * 接收文件并选择操作对话框
 */
public class ReceiveFileActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receive_file);
        // "-1" is the fallback when no role has been stored, and it selects the login case below.
        String roleId = getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("user_role", "-1");
        System.err.println("roleId:"+roleId);
        switch(roleId){
            case "1":
                Toast.makeText(this, "您没有此权限！", Toast.LENGTH_SHORT).show();
                finish();
                break;
            case "2":
                displayAlert();
                break;
            case "-1":
                Intent intent = new Intent(this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                break;
            // Any other stored role closes the screen without a message.
            default:
                finish();
        }
    }

    /**
     * 显示选择功能的对话框
     */
    private void displayAlert(){
        String action = getIntent().getAction();
        String type = getIntent().getType();
        System.err.println("******************type:"+type);
        System.err.println("******************action:"+action);
        Bundle extras = getIntent().getExtras();
        if(extras!=null){
            // Final so the dialog listener can capture it. It holds whatever objects the extras
            // carried, with no check that they are Uri instances.
            final ArrayList<Object> files = new ArrayList<>();
            Set<String> keys = extras.keySet();
            // Keys are scanned in the bundle's iteration order. The first ArrayList or Uri value
            // found ends the loop, so a bundle holding both a list and a single Uri yields only
            // whichever comes first. Values of any other type are only logged.
            for(String key:keys){
                System.err.println("key:"+key);
                Object value = extras.get(key);
                if(value==null){
                    continue;
                }
                if (value instanceof ArrayList){
                    // The raw cast copies the elements without checking their types.
                    files.addAll(((ArrayList)value));
                    System.err.println("多文件");
                    for(Object i:files){
                        String clz = i.getClass().toString();
                        System.err.println("clz:" + clz);
                        System.err.println("i:" + i);
                    }
                    break;
                }
                else if (value instanceof Uri){
                    System.err.println("单文件");
                    System.err.println("uri:"+((Uri) value).getPath());
                    files.add(value);
                    break;
                }
                else{
                    System.err.println("其它：");
                    String clz = value.getClass().toString();
                    System.err.println("clz:" + clz);
                    System.err.println("value:"+value);
                }
            }

            // The intent's data URI is used only when no extra supplied a file.
            if(files.isEmpty()){
                Uri uri = getIntent().getData();
                if(uri!=null){
                    files.add(uri);
                }
            }

            if(!files.isEmpty()){
                new AlertDialog.Builder(this)
                        .setTitle("请选择操作")
                        .setItems(
                                new String[]{"发送通知", "发布作业"},
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = null;
                                        // which is the index into the two item labels: 0 opens the
                                        // notification screen and 1 opens the homework screen. Any
                                        // other index leaves intent null, and the activity just
                                        // finishes.
                                        switch (which) {
                                            case 0:
                                                intent = new Intent(ReceiveFileActivity.this, SendNotificationActivity.class);
                                                break;
                                            case 1:
                                                intent = new Intent(ReceiveFileActivity.this, AssignHomeWorkActivity.class);
                                                break;
                                        }
                                        if (intent != null) {
                                            // The whole list goes as one Serializable extra.
                                            intent.putExtra("receivedFiles", files);
                                            startActivity(intent);
                                        }
                                        finish();
                                    }
                                }
                        )
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                finish();
                            }
                        })
                        .show();
            }
            else{
                // Extras were present, but neither they nor the data URI yielded a file.
                finish();
            }
        }
        else{
            finish();
        }
    }
}
