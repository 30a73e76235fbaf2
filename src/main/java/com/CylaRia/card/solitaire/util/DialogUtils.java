/*
 * Static helpers that send the user out of the app or show a small notice dialog. openStorePage
 * and composeEmail each build an Intent and start it with FLAG_ACTIVITY_NEW_TASK, so they can be
 * called from a non-Activity context. The show overloads inflate a caller-supplied layout that
 * must contain tvNoticeMsg, tvYes and tvNo. They wire OK to dismiss and then open this app's store
 * page, and cancel only to dismiss.
 */
package com.CylaRia.card.solitaire.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.CylaRia.card.solitaire.App;
import com.CylaRia.solitaire.R;

public class DialogUtils {

    /**
     * Opens the store page of the given package.
     */
    public static void openStorePage(String packageName) {
        // The market scheme is handed to whichever installed app claims it; with none,
        // startActivity throws ActivityNotFoundException.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // Required because the application context is not an Activity, and Android refuses to
        // start an activity from such a context without a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.getAppContext().startActivity(intent);
    }

    public static void composeEmail(Context context, Uri mailto, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, mailto);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // Added so the caller may pass any Context, not only an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Shows the notice with an OK button only.
     */
    public static void show(Activity activity, int layout, int okText, String notice) {
        // Passes 0 as cancelText, which takes the hidden-cancel branch below.
        show(activity, layout, okText, 0, notice);
    }

    /**
     * Shows the notice in the given layout. OK opens this app's store page; a cancelText of 0
     * hides the cancel button.
     */
    public static void show(final Activity activity, int layout, int okText, int cancelText, String notice) {
        // Inflated with a null parent because the dialog's own window becomes the parent once
        // setView attaches the content.
        View content = LayoutInflater.from(activity).inflate(layout, null);
        // Final so both click listeners can dismiss the same dialog instance.
        final AlertDialog dialog = new AlertDialog.Builder(activity).setView(content).create();
        ((TextView) content.findViewById(R.id.tvNoticeMsg)).setText(notice);
        TextView ok = (TextView) content.findViewById(R.id.tvYes);
        ok.setText(okText);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed first, so the dialog does not stay on screen behind the store page.
                dialog.dismiss();
                openStorePage(activity.getPackageName());
            }
        });
        TextView cancel = (TextView) content.findViewById(R.id.tvNo);
        // Checked before any setText call, because setText(int) treats its argument as a string
        // resource id and 0 is not one.
        if (cancelText == 0) {
            cancel.setVisibility(View.GONE);
        } else {
            cancel.setText(cancelText);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
        dialog.show();
    }
}
