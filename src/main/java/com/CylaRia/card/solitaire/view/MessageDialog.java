/*
 * Builds a yes/no message dialog from the simple_msg layout. The builder inflates that layout in
 * its constructor, setMessageText fills its message view, and create wires the layout's own Yes
 * and No views to the stored listeners before building the dialog.
 */
package com.CylaRia.card.solitaire.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.CylaRia.solitaire.R;

public class MessageDialog extends AlertDialog {

    private MessageDialog(Context context) {
        super(context);
    }

    public static class MessageDialogBuilder extends Builder {
        AlertDialog dialog;
        View view;
        OnClickListener positiveListener, negativeListener;
        Context context;

        public MessageDialogBuilder(Context context) {
            super(context);
            this.context = context;
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated once per builder, so the setters and create all work on this same view
            // tree.
            view = inflater.inflate(R.layout.simple_msg, null);
            setView(view);
        }

        public Builder setMessageText(int messageResId) {
            TextView textView = (TextView)view.findViewById(R.id.tvNoticeMsg);
            textView.setText(messageResId);
            return this;
        }

        public Builder setPositiveListener(OnClickListener listener) {
            this.positiveListener = listener;
            return this;
        }

        /**
         * The click handlers read the dialog field when tapped, not when they are created, so they
         * dismiss the instance that super.create assigns at the end.
         */
        @Override
        public AlertDialog create() {
            dialog = new MessageDialog(context);
            view.findViewById(R.id.tvNo).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (negativeListener != null) {
                        negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                    dialog.dismiss();
                }
            });
            view.findViewById(R.id.tvYes).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // There is no null check here, so setPositiveListener must have been given a
                    // listener before the Yes view can be tapped.
                    positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    dialog.dismiss();
                }
            });

            dialog = super.create();
            return dialog;
        }
    }
}
