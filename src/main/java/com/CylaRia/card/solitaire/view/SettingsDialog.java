/*
 * Shows the game settings dialog and forwards each change to a SettingsListener instead of writing
 * GameSettings itself. The constructor builds the dialog with a single close button, reads the
 * eight switch views from its content, seeds their selected state from the settings, and routes
 * their clicks to onClick. onClick flips the state and reports the new value by view id. The
 * statistics and help rows call the listener directly.
 */
package com.CylaRia.card.solitaire.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import com.CylaRia.card.solitaire.game.GameSettings;
import com.CylaRia.solitaire.R;

public class SettingsDialog implements View.OnClickListener {

    private SettingsListener listener;

    private final SettingDialog dialog;

    /**
     * The listener must be non-null, because every click handler calls it without a check.
     */
    public SettingsDialog(Activity activity ,GameSettings settings, SettingsListener listener,
                          DialogInterface.OnShowListener showListener, DialogInterface.OnDismissListener dismissListener) {
        this.listener = listener;
        SettingDialog.SettingDialogBuilder builder = new SettingDialog.SettingDialogBuilder(activity);
        // The close button only dismisses, since each toggle has already been reported when it was
        // clicked.
        this.dialog = builder.setTitle(R.string.setting_title).setPositiveButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setContentLayout(R.layout.dialog_setting_content).create();
        this.dialog.setOnShowListener(showListener);
        this.dialog.setOnDismissListener(dismissListener);

        // These ids must exist in dialog_setting_content, because the calls below use the returned
        // views directly.
        View tapSwitch = this.dialog.findViewById(R.id.dialog_autoon_switch);
        View hintSwitch = this.dialog.findViewById(R.id.dialog_hint_switch);
        View timeSwitch = this.dialog.findViewById(R.id.dialog_time_switch);
        View soundSwitch = this.dialog.findViewById(R.id.dialog_sound_switch);
        View orientSwitch = this.dialog.findViewById(R.id.dialog_orient_switch);
        View leftSwitch = this.dialog.findViewById(R.id.dialog_left_hand_switch);
        View vicSwitch = this.dialog.findViewById(R.id.dialog_victory_animation_switch);
        View draw3Switch = this.dialog.findViewById(R.id.dialog_draw3_switch);

        tapSwitch.setSelected(settings.isTapMove());
        hintSwitch.setSelected(settings.isHints());
        timeSwitch.setSelected(settings.isTimeMoves());
        soundSwitch.setSelected(settings.isSoundOn());
        // Any orientation value other than "0" shows this switch as on.
        orientSwitch.setSelected(!settings.getOrientation().equals("0"));
        leftSwitch.setSelected(settings.isLeftHand());
        vicSwitch.setSelected(settings.isShowVictoryAnimation());
        draw3Switch.setSelected(settings.isDraw3());
        tapSwitch.setOnClickListener(this);
        hintSwitch.setOnClickListener(this);
        timeSwitch.setOnClickListener(this);
        soundSwitch.setOnClickListener(this);
        orientSwitch.setOnClickListener(this);
        leftSwitch.setOnClickListener(this);
        vicSwitch.setOnClickListener(this);
        draw3Switch.setOnClickListener(this);

        this.dialog.findViewById(R.id.rlStat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onStats();
            }
        });
        this.dialog.findViewById(R.id.rlHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onHelp();
            }
        });
    }

    public void show() {
        this.dialog.show();
    }


    /**
     * The selected state itself is the switch value. It is flipped first and the new state is what
     * gets reported, so a switch shown as off and then tapped sends true.
     */
    @Override
    public void onClick(View v) {
        v.setSelected(!v.isSelected());
        boolean newSelect = v.isSelected();

        // A view with any other id is still toggled but reports nothing.
        switch (v.getId()) {
        case R.id.dialog_autoon_switch:
            listener.onTapMoveChanged(newSelect);
            break;
        case R.id.dialog_hint_switch:
            listener.onHintChanged(newSelect);
            break;
        case R.id.dialog_time_switch:
            listener.onTimeChanged(newSelect);
            break;
        case R.id.dialog_sound_switch:
            listener.onSoundChanged(v.isSelected());
            break;
        case R.id.dialog_orient_switch:
            listener.onOrientChanged(newSelect);
            break;
        case R.id.dialog_left_hand_switch:
            listener.onLeftHandChanged(newSelect);
            break;

        case R.id.dialog_victory_animation_switch:
            listener.onVictoryChanged(newSelect);
            break;
        case R.id.dialog_draw3_switch:
            listener.onDraw3Changed(newSelect);
            break;
        }
    }

    /**
     * onHelp and onStats come from the help and statistics rows. The other callbacks come from the
     * eight switches, each with the switch's state after the tap.
     */
    public interface SettingsListener {
        void onTapMoveChanged(boolean enable);
        void onHintChanged(boolean enable);
        void onTimeChanged(boolean enable);
        void onSoundChanged(boolean enable);
        void onOrientChanged(boolean enable);
        void onLeftHandChanged(boolean enable);
        void onVictoryChanged(boolean enable);
        void onDraw3Changed(boolean enable);
        void onHelp();
        void onStats();
    }
}
