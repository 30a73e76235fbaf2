/*
 * Shows game statistics in two tables, filling draw1table from stats1 and draw3table from stats3,
 * each with the same nine title and value rows. The constructor builds the dialog with a reset
 * button and a close button, then creates every row in code. The outer loop picks the DrawStat and
 * target table, and the inner switch picks the label and formats the value. Reset dismisses the
 * dialog before calling the OnResetListener.
 */
package com.CylaRia.card.solitaire.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.CylaRia.card.solitaire.util.DrawStat;
import com.CylaRia.solitaire.R;

import java.util.Locale;

public class StatisticsDialog {
    private OnResetListener resetListener;
    private final SettingDialog dialog;

    /**
     * stats1 and stats3 must both be non-null, because every row reads from them.
     */
    public StatisticsDialog(Activity activity, OnResetListener listener, DrawStat stats1, DrawStat stats3) {
        resetListener = listener;
        SettingDialog.SettingDialogBuilder builder = new SettingDialog.SettingDialogBuilder(activity);
        // Dismisses before calling onReset, so a non-null listener is needed here.
        dialog = builder.setTitle(R.string.statistics).setPositiveButton(R.string.reset_stat, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                resetListener.onReset();
            }
        }).setNegativeButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setContentLayout(R.layout.dialog_statistics_content).create();
        TableLayout draw1TableLayout = (TableLayout)dialog.findViewById(R.id.draw1table);
        TableLayout draw3TableLayout = (TableLayout)dialog.findViewById(R.id.draw3table);

        // getDimension already returns pixels scaled for the screen, which is why applyTextStyle
        // sets the size in px units.
        float contentSize = activity.getResources().getDimension(R.dimen.statistics_content_size);
        DrawStat stats = null;
        // Pass 0 fills draw1table from stats1 and pass 1 fills draw3table from stats3, so both
        // tables get the same rows in the same order.
        for (int i = 0; i < 2; i++) {
            if (i == 0) {
                stats = stats1;
            } else if (i == 1) {
                stats = stats3;
            }

            // Nine passes, one per case from 0 to 8, each adding one title and value row.
            for (int j = 0; j < 9; j++) {
                TableRow tableRow = new TableRow(activity);
                String tmpTitle = "";
                String tmpText = "";
                switch (j) {
                case 0:
                    // For example, 3 won and 1 lost give 300 / 4.000001, printed as 3(75%), and no
                    // games at all print 0(0%).
                    tmpTitle = activity.getResources().getString(R.string.stat_won);
                    // the tiny addend keeps the percentage defined when no games were played
                    tmpText = String.format(Locale.getDefault(), "%d(%.0f%%)",
                            stats.getWonCount(), 100.0 * stats.getWonCount() / (stats.getWonCount() + stats.getLostCount() + 0.000001));
                    break;
                case 1:
                    tmpTitle = activity.getResources().getString(R.string.stat_lose);
                    tmpText = String.valueOf(stats.getLostCount());
                    break;
                case 2:
                    tmpTitle = activity.getResources().getString(R.string.stat_swtime);
                    // Times are split with / and % by 60 into minutes and zero-padded seconds, so
                    // 125 shows as 2:05.
                    tmpText = String.format(Locale.getDefault(), "%d:%02d", stats.getShortestWinTime()/60, stats.getShortestWinTime()%60);
                    break;
                case 3:
                    tmpTitle = activity.getResources().getString(R.string.stat_lwtime);
                    tmpText = String.format(Locale.getDefault(), "%d:%02d", stats.getLongestWinTime()/60, stats.getLongestWinTime()%60);
                    break;
                case 4:
                    tmpTitle = activity.getResources().getString(R.string.stat_awtime);
                    tmpText = String.format(Locale.getDefault(), "%d:%02d", stats.getAverageWinTime()/60, stats.getAverageWinTime()%60);
                    break;
                case 5:
                    tmpTitle = activity.getResources().getString(R.string.stat_fwmove);
                    // Move counts, the undo count and the high score are shown as plain integers.
                    tmpText = String.valueOf(stats.getFewestWinMoves());
                    break;
                case 6:
                    tmpTitle = activity.getResources().getString(R.string.stat_mwmove);
                    tmpText = String.valueOf(stats.getMostWinMoves());
                    break;
                case 7:
                    tmpTitle = activity.getResources().getString(R.string.stat_nundo);
                    tmpText = String.valueOf(stats.getUndoCount());
                    break;
                case 8:
                    tmpTitle = activity.getResources().getString(R.string.stat_hscroe);
                    tmpText = String.valueOf(stats.getHighScore());
                    break;
                }
                // Both cells get the same px size and white colour from applyTextStyle, and the
                // value cell is end-aligned so the numbers line up at the right.
                TextView titleText = new TextView(activity);
                titleText.setText(tmpTitle);
                applyTextStyle(titleText, contentSize, activity);
                // Width 0 with weights 3 and 1 splits the row 3:1 between title and value.
                TableRow.LayoutParams cellParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
                cellParams.weight = 3;
                titleText.setLayoutParams(cellParams);

                TextView contentText = new TextView(activity);
                contentText.setText(tmpText);
                applyTextStyle(contentText, contentSize, activity);
                contentText.setGravity(Gravity.END);
                cellParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
                cellParams.weight = 1;
                contentText.setLayoutParams(cellParams);

                tableRow.addView(titleText);
                tableRow.addView(contentText);

                // Each row goes into the table chosen by the outer pass, so both tables must exist
                // in dialog_statistics_content.
                if (i == 0) {
                    draw1TableLayout.addView(tableRow);
                } else if (i == 1) {
                    draw3TableLayout.addView(tableRow);
                }
            }
        }
    }

    private void applyTextStyle(TextView textView, float size, Context context) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        textView.setTextColor(ContextCompat.getColor(context, android.R.color.white));
    }

    public void show() {
        dialog.show();
    }

    public interface OnResetListener {
        void onReset();
    }
}
