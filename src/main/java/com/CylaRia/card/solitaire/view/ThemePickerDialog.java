/*
 * A three-tab theme picker built on a SettingDialog: a grid of card faces, a card-back picker and
 * a game-background picker, switched by tab buttons that toggle panel visibility. Picking a card
 * face writes GameSettings at once, while the two PicSelector pickers report through the Listener
 * callbacks, which this class forwards to its ThemeListener. show() records the current face and
 * card back; the close button compares them with the settings to log changes and to notify the
 * listener of a changed face or card back, then dismisses the dialog and recycles the pickers'
 * images. After close the dialog reference is null, so show() does nothing and reopening needs a
 * new instance.
 */
package com.CylaRia.card.solitaire.view;

import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.CylaRia.card.solitaire.activity.KlondikeActivity;
import com.CylaRia.card.solitaire.game.GameSettings;
import com.CylaRia.card.solitaire.util.Analytics;
import com.CylaRia.card.solitaire.util.Logger;
import com.CylaRia.card.solitaire.util.ScreenMetrics;
import com.CylaRia.card.solitaire.view.PicView.PicType;
import com.CylaRia.solitaire.R;

import java.util.ArrayList;
import java.util.List;

public class ThemePickerDialog implements View.OnClickListener, PicSelector.Listener {

    /**
     * Callbacks to the game for each theme change; onCardFaceChanged receives a faceId from
     * cardFaceOrder, not a grid position.
     */
    public interface ThemeListener {
        public void onCardBackChanged(String path);

        public void onCardBackReset();

        public void onGameBackChanged(String path);

        public void onGameBackReset();

        public void onCardFaceChanged(int idx);
    }

    private GameSettings settings;

    /**
     * cardFaceOnOpen and cardBackOnOpen are captured in show() and compared in applyChanges().
     */
    private int cardFaceOnOpen;
    private String cardBackOnOpen;
    private ThemeListener listener;

    private SettingDialog dialog;

    private Button tabLeft;
    private View cardFacePanel;
    private final CardFaceAdapter cardFaceAdapter;

    private Button tabMiddle;
    private View cardBackPanel;
    private PicSelector cardBackPicker;

    private Button tabRight;
    private View gameBackPanel;
    private PicSelector gameBackPicker;

    /**
     * Set on the first visit to the right tab so gameBackPicker.layoutViews() runs only once; the
     * card-back picker is laid out on every visit to the middle tab.
     */
    private boolean gameBackLoaded = false;

    public ThemePickerDialog(KlondikeActivity activity, GameSettings settings,
                      ThemeListener listener, Handler handler, DialogInterface.OnShowListener showListener,
                      DialogInterface.OnDismissListener dismissListener) {
        this.settings = settings;
        this.listener = listener;

        this.dialog = new SettingDialog.SettingDialogBuilder(activity).setTitle(R.string.theme)
                .setPositiveButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Guards against a second click after the dialog has been closed and its
                        // reference cleared below.
                        if (ThemePickerDialog.this.dialog != null) {
                            // Order: log and notify while settings still reflect the session, then
                            // dismiss, clear the reference and recycle both pickers' images.
                            logChanges();
                            applyChanges();
                            ThemePickerDialog.this.dialog.dismiss();
                            ThemePickerDialog.this.dialog = null;
                            cardBackPicker.recycleImages();
                            gameBackPicker.recycleImages();
                        }
                    }
                }).setContentLayout(R.layout.dialog_theme_content).create();
        this.dialog.setOnShowListener(showListener);
        this.dialog.setOnDismissListener(dismissListener);

        tabLeft = (Button) this.dialog.findViewById(R.id.dialog_theme_tab_left);
        tabLeft.setSelected(true);

        cardFacePanel = this.dialog.findViewById(R.id.dialog_card_panel);

        GridView foreground = (GridView) dialog.findViewById(R.id.gv_card_foreground);
        foreground.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // id is the faceId from getItemId, not the position; for example, position 0 (the
                // classic drawable) yields faceId 1.
                selectCardFace((int) id);
            }
        });
        // Example: a stored file of 3 is used directly; a negative stored value falls back to 1 in
        // classic mode, or to 0 otherwise.
        int selectedFace = 1;
        if (settings.getNewCardFile() >= 0 && settings.getNewCardFile() <= cardFaceOrder.length) {
            selectedFace = settings.getNewCardFile();
        } else if (!settings.isClassicMode()) {
            selectedFace = 0;
        }
        cardFaceAdapter = createCardFaceAdapter(selectedFace);
        foreground.setAdapter(cardFaceAdapter);

        cardFacePanel.setVisibility(View.VISIBLE);

        tabMiddle = (Button) this.dialog.findViewById(R.id.dialog_theme_tab_middle);

        tabMiddle.setSelected(false);

        cardBackPanel = this.dialog.findViewById(R.id.dialog_cardback_panel);
        FrameLayout cardBackParent = (FrameLayout) cardBackPanel.findViewById(R.id.cardbackparent);

        // Each picker fills the frame inside its panel and calls back into this object through
        // PicSelector.Listener.
        cardBackPicker = new PicSelector(activity, cardBackParent, PicType.PIC_CARDBACK, settings, this);
        // populate() is deferred 500 ms on the supplied handler, so the picker content fills in
        // after the constructor has returned.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                cardBackPicker.populate();
            }
        }, 500);

        // Only the card-face panel starts visible, matching tabLeft being selected; the cast below
        // requires the panel's root to be a ScrollViewWithMaxHeight, which is capped at 300 dp.
        cardBackPanel.setVisibility(View.INVISIBLE);

        ((ScrollViewWithMaxHeight) cardBackPanel).setMaxHeight(ScreenMetrics.dpToPx(activity, 300));

        tabRight = (Button) this.dialog.findViewById(R.id.dialog_theme_tab_right);

        tabRight.setSelected(false);

        gameBackPanel = this.dialog.findViewById(R.id.dialog_gameback_panel);
        FrameLayout gameBackParent = (FrameLayout) gameBackPanel.findViewById(R.id.gamebackparent);

        gameBackPicker = new PicSelector(activity, gameBackParent, PicType.PIC_BACKGROUND, settings, this);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                gameBackPicker.populate();
            }
        }, 500);

        gameBackPanel.setVisibility(View.INVISIBLE);

        ((ScrollViewWithMaxHeight) gameBackPanel).setMaxHeight(ScreenMetrics.dpToPx(activity, 300));

        // All three tabs share onClick, which switches on the view id.
        tabLeft.setOnClickListener(this);
        tabMiddle.setOnClickListener(this);
        tabRight.setOnClickListener(this);
    }

    private void selectCardFace(final int face) {
        // Face 0 turns classic mode off; any other face turns it on.
        settings.setClassicMode(face != 0);
        settings.setNewCardFile(face);
        // Refreshes the grid so the check icon moves to the new face.
        cardFaceAdapter.setSelectedFace(face);
    }

    private CardFaceAdapter createCardFaceAdapter(int selectedFace) {
        List<CardFaceAdapter.CardFaceItem> items = new ArrayList<>();
        // cardFaceResIds and cardFaceOrder are paired by index, so both arrays must keep the same
        // length and matching order.
        for (int i = 0; i < cardFaceResIds.length; i++) {
            items.add(new CardFaceAdapter.CardFaceItem(cardFaceResIds[i], cardFaceOrder[i]));
        }
        return new CardFaceAdapter(items, selectedFace);
    }

    private void applyChanges() {
        // Notifies only when the face differs from the value seen when the dialog was shown.
        if (cardFaceOnOpen != settings.getNewCardFile() && listener != null) {
            listener.onCardFaceChanged(settings.getNewCardFile());
        }
        // A changed card back goes through onPictureChanged, which calls onCardBackChanged;
        // background changes are not re-sent here.
        if (!cardBackOnOpen.equals(settings.getCardBack())) {
            onPictureChanged(PicType.PIC_CARDBACK, settings.getCardBack());
        }

    }

    /**
     * Separate copies of the open-time values, used only for logging; takeSnapshot() fills them
     * right after the dialog is shown.
     */
    private String cardBackSnapshot;
    private String gameBackSnapshot;
    private int cardFaceSnapshot;

    private void takeSnapshot() {
        cardBackSnapshot = settings.getCardBack();
        gameBackSnapshot = settings.getBackground();
        cardFaceSnapshot = settings.getNewCardFile();
    }

    private void logChanges() {
        // Each changed value is sent as an analytics event named by kind and new value, so a face
        // changed to 3 logs "CardFace--3", and is logged with its old and new values.
        if (!cardBackSnapshot.equals(settings.getCardBack())) {
            Analytics.logEventSecondary("CardBack--" + settings.getCardBack());
            Logger.logInfo("old--" + cardBackSnapshot + "\nnew--" + settings.getCardBack());
        }
        if (!gameBackSnapshot.equals(settings.getBackground())) {
            Analytics.logEventSecondary("GameBack--" + settings.getBackground());
            Logger.logInfo("old--" + gameBackSnapshot + "\nnew--" + settings.getBackground());
        }
        if (settings.getNewCardFile() != cardFaceSnapshot) {
            Analytics.logEventSecondary("CardFace--" + settings.getNewCardFile());
            Logger.logInfo("old--" + cardFaceSnapshot + "\nnew--" + settings.getNewCardFile());
        }
    }

    public void show() {
        if (dialog != null) {
            // Read before the dialog is shown so applyChanges() can tell what changed during this
            // session.
            cardFaceOnOpen = settings.getNewCardFile();
            cardBackOnOpen = settings.getCardBack();

            dialog.show();
            takeSnapshot();
        }
    }

    @Override
    public void onPictureReset(PicType type) {
        if (listener != null) {
            // Any type other than PIC_CARDBACK is treated as the game background.
            if (type == PicType.PIC_CARDBACK) {
                listener.onCardBackReset();
            } else {
                listener.onGameBackReset();
            }
        }
    }

    @Override
    public void onPictureChanged(PicType type, String path) {
        if (listener != null) {
            if (type == PicType.PIC_CARDBACK) {
                listener.onCardBackChanged(path);
            } else {
                listener.onGameBackChanged(path);
            }
        }
    }

    public String getCardBackPath() {
        return cardBackPicker.lastName();
    }

    public String getGameBackPath() {
        return gameBackPicker.lastName();
    }

    public void reloadCardBack() {
        cardBackPicker.selectCustom();
    }

    public void reloadGameBack() {
        gameBackPicker.selectCustom();
    }

    @Override
    public void onClick(View v) {
        // Clicking the tab that is already selected does nothing; otherwise the clicked tab is
        // selected, its panel shown and the other two hidden.
        if (!v.isSelected()) {
            switch (v.getId()) {
                case R.id.dialog_theme_tab_left:
                    tabLeft.setSelected(true);
                    cardFacePanel.setVisibility(View.VISIBLE);

                    tabMiddle.setSelected(false);
                    cardBackPanel.setVisibility(View.INVISIBLE);

                    tabRight.setSelected(false);
                    gameBackPanel.setVisibility(View.INVISIBLE);

                    break;
                case R.id.dialog_theme_tab_middle:
                    tabLeft.setSelected(false);
                    cardFacePanel.setVisibility(View.INVISIBLE);

                    tabMiddle.setSelected(true);
                    cardBackPanel.setVisibility(View.VISIBLE);
                    tabRight.setSelected(false);
                    gameBackPanel.setVisibility(View.INVISIBLE);
                    // Runs on every switch to this tab, unlike the game-back picker below.
                    cardBackPicker.layoutViews();
                    break;
                case R.id.dialog_theme_tab_right:
                    tabLeft.setSelected(false);
                    cardFacePanel.setVisibility(View.INVISIBLE);

                    tabMiddle.setSelected(false);
                    cardBackPanel.setVisibility(View.INVISIBLE);

                    tabRight.setSelected(true);
                    gameBackPanel.setVisibility(View.VISIBLE);
                    if (!gameBackLoaded) {
                        gameBackLoaded = true;
                        gameBackPicker.layoutViews();
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Adapter for the face grid; getItem returns null, so the face id is carried by getItemId
     * instead.
     */
    private static class CardFaceAdapter extends BaseAdapter {
        private List<CardFaceItem> items;
        private int selectedFace;


        CardFaceAdapter(List<CardFaceItem> items, int selectedFace) {
            this.items = items;
            this.selectedFace = selectedFace;
        }

        void setSelectedFace(int selectedFace) {
            this.selectedFace = selectedFace;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return items.get(i).faceId;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Rows are recycled: a row is inflated only when none is passed in, and its two image
            // views are cached in a ViewHolder tag.
            if (null == view) {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout
                        .grid_item_card_foreground, viewGroup, false);
                holder = new ViewHolder();
                holder.cardImage = (ImageView) view.findViewById(R.id.iv_card_foreground);
                holder.selectedIcon = (ImageView) view.findViewById(R.id.iv_selected);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            CardFaceItem cf = items.get(i);
            holder.cardImage.setImageResource(cf.drawableId);
            // The check icon shows only on the item whose faceId equals selectedFace.
            holder.selectedIcon.setVisibility(cf.faceId == selectedFace ? View.VISIBLE : View.GONE);

            return view;
        }


        static class CardFaceItem {
            CardFaceItem(int drawableId, int faceId) {
                this.drawableId = drawableId;
                this.faceId = faceId;
            }

            int drawableId;
            int faceId;
        }

        class ViewHolder {
            ImageView cardImage;
            ImageView selectedIcon;
        }
    }

    /**
     * Field initializers run before the constructor body, so these arrays are ready when
     * createCardFaceAdapter reads them.
     */
    private int[] cardFaceResIds = new int[]{R.drawable.classic, R.drawable.bigcard, R.drawable
            .newcard3, R.drawable.newcard4, R.drawable.newcard5, R.drawable.newcard6};
    /**
     * Maps grid position to faceId: position 0 shows the classic drawable with id 1, position 1
     * the big card with id 0, and later positions keep their index as id.
     */
    private int[] cardFaceOrder = new int[]{1, 0, 2, 3, 4, 5};
}
