/*
 * Builds a title-less dialog from an inflated layout with a title, a message and up to two
 * buttons. Builder collects strings and listeners, and create() reads them once to fill the views.
 * The click handlers read the Builder's listener fields only when a click happens. A button whose
 * text was never set is hidden. A button with text but no listener is shown and does nothing.
 */
package com.veldeza.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.garvitra.ui.R;

/**
 * 提示对话框：标题、内容和确定、取消两个按钮，由 Builder 创建。
 * 按钮只回调监听器，关不关对话框由监听器自己决定。
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
    }

    /**
     * Every field starts null. create() can be called more than once, and each call builds a new
     * dialog from the current values.
     */
    public static class Builder {
        private Context context;
        private String title;
        private String message;
        private String positiveButtonText;
        private String negativeButtonText;
        private DialogInterface.OnClickListener positiveButtonClickListener;
        private DialogInterface.OnClickListener negativeButtonClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setPositiveButton(String positiveButtonText,
                                         DialogInterface.OnClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String negativeButtonText,
                                         DialogInterface.OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }

        public CustomDialog create() {
            final CustomDialog dialog = new CustomDialog(context);
            // The window feature has to be requested before setContentView, which create() calls
            // last.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Inflating with a null parent means the layout root's own layout params are not
            // applied.
            View layout = LayoutInflater.from(context).inflate(R.layout.custom_dialog, null);
            ((TextView) layout.findViewById(R.id.dialog_title)).setText(title);
            ((TextView) layout.findViewById(R.id.dialog_message)).setText(message);

            Button positiveButton = layout.findViewById(R.id.dialog_positive);
            if (positiveButtonText != null) {
                positiveButton.setText(positiveButtonText);
                // The listener field is read at click time, so a setPositiveButton call made after
                // create() changes what this button does.
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (positiveButtonClickListener != null) {
                            // The dialog itself is passed to the listener, so the listener can
                            // dismiss it. Nothing here dismisses it.
                            positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                    }
                });
            } else {
                // A null label removes the button from the layout entirely.
                positiveButton.setVisibility(View.GONE);
            }

            Button negativeButton = layout.findViewById(R.id.dialog_negative);
            if (negativeButtonText != null) {
                negativeButton.setText(negativeButtonText);
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (negativeButtonClickListener != null) {
                            negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                    }
                });
            } else {
                negativeButton.setVisibility(View.GONE);
            }
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
