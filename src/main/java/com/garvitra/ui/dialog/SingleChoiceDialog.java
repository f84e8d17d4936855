/*
 * Wraps an AlertDialog single-choice list. The tapped index is kept in a field that outlives each
 * show call, and the caller reads it after OK.
 */
package com.garvitra.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.List;

/**
 * 单选对话框：列出选项，点确定时回调监听器，用 getSelectItem 取选中的下标（默认第一项）。
 */
public class SingleChoiceDialog {

    private Context context;
    private List<String> items;
    private String title;
    private DialogInterface.OnClickListener onOKButtonListener;
    /**
     * This is updated on every tap, not only on OK, so a tap followed by 取消 still changes it. The
     * next show call preselects it.
     */
    private int selectItem = 0;

    public SingleChoiceDialog(Context context, List<String> items) {
        this.context = context;
        this.items = items;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setOnOKButtonListener(DialogInterface.OnClickListener onOKButtonListener) {
        this.onOKButtonListener = onOKButtonListener;
    }

    public int getSelectItem() {
        return selectItem;
    }

    public void show() {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(items.toArray(new String[items.size()]), selectItem,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                selectItem = which;
                            }
                        })
                .setPositiveButton("确定", onOKButtonListener)
                .setNegativeButton("取消", null)
                .show();
    }
}
