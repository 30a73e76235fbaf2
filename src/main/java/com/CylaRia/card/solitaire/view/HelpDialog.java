/*
 * Modal result dialog for a finished game. create() builds it from a BoardListener, fills four
 * "Label:  value" lines and wires the OK view to close(). close() is the only path that calls back
 * HelpDialogListener.onClose. Because the dialog is not cancelable, back and outside touches
 * cannot dismiss it without that callback.
 */
package com.CylaRia.card.solitaire.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.CylaRia.card.solitaire.ui.BoardListener;
import com.CylaRia.solitaire.R;

import java.util.Locale;

/**
 * Result dialog of a finished game: moves, score, time and best score. Only its close button
 * leads on to the next step.
 */
public class HelpDialog extends Dialog {

    public interface HelpDialogListener {
        void onClose();
    }

    private final HelpDialogListener listener;

    /**
     * Private so that create() is the only way to get an instance, which guarantees the content
     * view is set before setText and findViewById run.
     */
    private HelpDialog(Activity activity, HelpDialogListener listener) {
        super(activity, R.style.Dialog);
        this.listener = listener;
    }

    public static HelpDialog create(Activity activity, BoardListener result, HelpDialogListener listener) {
        final HelpDialog dialog = new HelpDialog(activity, listener);
        dialog.setContentView(R.layout.dialog_help);
        // Without this, back or an outside touch would dismiss the dialog without calling
        // listener.onClose.
        dialog.setCancelable(false);
        // Each value is shown after its localized label and a colon plus two spaces, for example
        // "Moves:  42".
        dialog.setText(R.id.tvMoves, R.string.move_label, String.valueOf(result.getMoves()));
        dialog.setText(R.id.tvScore, R.string.score_label, String.valueOf(result.getScore()));
        dialog.setText(R.id.tvTime, R.string.time_label, formatTime(result.getSeconds()));
        dialog.setText(R.id.tvBest, R.string.best_score, String.valueOf(result.getBestScore()));
        dialog.findViewById(R.id.tvOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.close();
            }
        });
        return dialog;
    }

    /**
     * Minutes and two-digit seconds, so 125 reads "2:05".
     */
    static String formatTime(int seconds) {
        // Minutes are not wrapped into hours: 3725 seconds reads "62:05". The default locale
        // decides which digits are printed.
        return String.format(Locale.getDefault(), "%d:%02d", seconds / 60, seconds % 60);
    }

    private void setText(int viewId, int labelId, String value) {
        ((TextView) findViewById(viewId)).setText(getContext().getString(labelId) + ":  " + value);
    }

    /**
     * Dismisses first and then notifies the listener, so the listener runs with the dialog already
     * gone.
     */
    public void close() {
        dismiss();
        listener.onClose();
    }
}
