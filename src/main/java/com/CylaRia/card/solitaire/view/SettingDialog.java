/*
 * A themed Dialog that goes fullscreen when created, plus a builder that inflates the
 * dialog_setting layout and fills in its title, up to two buttons and a body. The builder's
 * setters only record values; create() does all inflation and wiring, so setters called after
 * create() do not affect that dialog. Button clicks pass the built dialog and BUTTON_POSITIVE or
 * BUTTON_NEGATIVE to the caller's DialogInterface listener, in the same form as AlertDialog
 * callbacks. The body shows a text message if one is set, otherwise the supplied or inflated
 * content view.
 */
package com.CylaRia.card.solitaire.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.CylaRia.solitaire.R;

public class SettingDialog extends Dialog {


    public SettingDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Hides the status bar for this dialog.
     */
    private void hideStatusBar() {
        // The fullscreen flag is applied only on API 19 and above; on older versions the status
        // bar stays visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // for new api versions.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on each creation of this dialog, before it is first drawn.
        hideStatusBar();
    }

    public static class SettingDialogBuilder {
        private Context context;
        private String title;
        private String message;
        private String positiveText;
        private String negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private View contentView;
        /**
         * Zero means keep the size from the layout; create() calls setTextSize only for a non-zero
         * value, which is read as scaled pixels.
         */
        private int titleSize;

        public SettingDialogBuilder(Context context) {
            this.context = context;
        }

        public SettingDialogBuilder setTitle(int title) {
            // The resource must be plain text, because the CharSequence from getText is cast to
            // String.
            this.title = (String) context.getText(title);
            return this;
        }
        public SettingDialogBuilder setTitleSize(int titleSize)
        {
            this.titleSize=titleSize;
            return this;
        }
        public SettingDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public SettingDialogBuilder setNegativeButton(int resourceId,
                                                      DialogInterface.OnClickListener listener) {
            negativeText = (String) context.getText(resourceId);
            negativeListener = listener;
            return this;
        }

        public SettingDialogBuilder setPositiveButton(int resourceId,
                                                      DialogInterface.OnClickListener listener) {
            positiveText = (String) context.getText(resourceId);
            positiveListener = listener;
            return this;
        }

        public SettingDialogBuilder setContentLayout(int contentResId) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so the XML root's layout params are dropped; create()
            // supplies MATCH_PARENT width and WRAP_CONTENT height when it adds the view.
            contentView = inflater.inflate(contentResId, null);
            return this;
        }

        public SettingDialogBuilder setContentView(View contentView) {
            // Replaces any view set by setContentLayout; whichever of the two is called last wins.
            this.contentView = contentView;
            return this;
        }

        public SettingDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The builder always uses R.style.Dialog; the public constructor is the way to pick
            // another theme.
            final SettingDialog dialog = new SettingDialog(context,R.style.Dialog);
            // The inflated layout must hold the title, positiveButton, negativeButton,
            // dialog_message and content ids used below, or these lookups return null.
            View layout = inflater.inflate(R.layout.dialog_setting, null);
            TextView titleTextView = (TextView)layout.findViewById(R.id.title);
            if(titleSize!=0)
            {
                titleTextView.setTextSize(titleSize);
            }
            // A null title shows as empty text.
            titleTextView.setText(title);
            // set confirm button
           if (positiveText != null) {
                ((Button) layout.findViewById(R.id.positiveButton))
                        .setText(positiveText);
                // The button still shows its text with no listener; no click handler is attached
                // here in that case.
                if (positiveListener != null) {
                    layout.findViewById(R.id.positiveButton).setOnClickListener(
                            new View.OnClickListener() {
                                public void onClick(View v) {
                                    // The dialog built above is passed so the listener can dismiss
                                    // it; nothing here dismisses it on click.
                                    positiveListener.onClick(dialog,
                                            DialogInterface.BUTTON_POSITIVE);
                                }
                            });
                }
            } else {
                // if no confirm button just set the visibility to GONE
                layout.findViewById(R.id.positiveButton).setVisibility(
                        View.GONE);
            }
            // set cancel button
            if (negativeText != null) {
                ((Button) layout.findViewById(R.id.negativeButton))
                        .setText(negativeText);
                // Same wiring as the positive button, reporting BUTTON_NEGATIVE.
                if (negativeListener != null) {
                    layout.findViewById(R.id.negativeButton).setOnClickListener(
                            new View.OnClickListener() {
                                public void onClick(View v) {
                                    negativeListener.onClick(dialog,
                                            DialogInterface.BUTTON_NEGATIVE);
                                }
                            });
                }
            } else {
                // if no cancel button just set the visibility to GONE
                layout.findViewById(R.id.negativeButton).setVisibility(
                        View.GONE);
            }
            // set content message
            if (message != null) {
                ((TextView) layout.findViewById(R.id.dialog_message)).setText(message);
            } else if (contentView != null) {
                // if no message set
                // add the contentView to the dialog body
                ((LinearLayout) layout.findViewById(R.id.content)).removeAllViews();
                ((LinearLayout) layout.findViewById(R.id.content)).addView(contentView,
                        new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // Set after the body is filled, with MATCH_PARENT width and WRAP_CONTENT height; a
            // message takes precedence over contentView, and with neither, the layout's own
            // content children stay in place.
            dialog.setContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            // Returned unshown, so callers can attach show or dismiss listeners before showing it.
            return dialog;
        }
    }
}
