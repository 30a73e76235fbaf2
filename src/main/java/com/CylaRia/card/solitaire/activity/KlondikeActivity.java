/*
 * Hosts a Klondike board as the view half of a presenter pair. GamePresenter calls the BoardView
 * methods here to deal, move, glow, hint and redraw cards, and the activity passes taps, menu
 * buttons, dialog events and lifecycle events back to it. Each Card maps to one CardImageView in
 * cardViews. Target positions are built as ordered view-to-point maps from PileMetrics sizes and
 * PileLayout slots, then animated by translation, while up to 13 glowing flying-card copies
 * overlay real cards for hints and moves. The board is set up only after the status view has been
 * laid out, because its height feeds the metrics, and banner ads, interstitials, sounds, update
 * reminders and custom image picking are handled alongside.
 */
package com.CylaRia.card.solitaire.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.CylaRia.card.solitaire.game.AdConfig;
import com.CylaRia.card.solitaire.game.GameSettings;
import com.CylaRia.card.solitaire.game.Klondike;
import com.CylaRia.card.solitaire.listener.CardDragListener;
import com.CylaRia.card.solitaire.listener.ViewResetListener;
import com.CylaRia.card.solitaire.model.Card;
import com.CylaRia.card.solitaire.model.MoveAction;
import com.CylaRia.card.solitaire.model.MoveAction.Position;
import com.CylaRia.card.solitaire.presenter.GamePresenter;
import com.CylaRia.card.solitaire.ui.BoardListener;
import com.CylaRia.card.solitaire.ui.BoardView;
import com.CylaRia.card.solitaire.ui.InterstitialAdManager;
import com.CylaRia.card.solitaire.ui.layout.PileLayout;
import com.CylaRia.card.solitaire.ui.layout.PileMetrics;
import com.CylaRia.card.solitaire.util.BitmapLoader;
import com.CylaRia.card.solitaire.util.DialogUtils;
import com.CylaRia.card.solitaire.util.DrawStat;
import com.CylaRia.card.solitaire.util.NotificationHelper;
import com.CylaRia.card.solitaire.util.OrientationUtil;
import com.CylaRia.card.solitaire.util.ScreenMetrics;
import com.CylaRia.card.solitaire.view.CardImageView;
import com.CylaRia.card.solitaire.view.HelpDialog;
import com.CylaRia.card.solitaire.view.MessageDialog;
import com.CylaRia.card.solitaire.view.SettingDialog;
import com.CylaRia.card.solitaire.view.SettingsDialog;
import com.CylaRia.card.solitaire.view.StatisticsDialog;
import com.CylaRia.card.solitaire.view.ThemePickerDialog;
import com.CylaRia.solitaire.R;
import com.chartboost.sdk.Chartboost;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.tapjoy.Tapjoy;
import com.tapjoy.TapjoyAppSettings;
import com.tapjoy.TapjoyConnectFlag;
import org.lanlelin.rating.prompt.CardAnimation;
import org.lanlelin.rating.prompt.CardAnimations;
import org.lanlelin.rating.prompt.CardHighlighter;
import org.lanlelin.rating.prompt.anim.ViewAnimatorListener;
import org.lanlelin.rating.prompt.dialog.PromptDialog;
import org.lanlelin.rating.prompt.dialog.RemindDialog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity which shows a game of Klondike Solitaire.
 */
public class KlondikeActivity extends Activity implements BoardView, ThemePickerDialog.ThemeListener {

    /**
     * Created in onCreate before the views are bound; the listeners and animation callbacks in
     * this class call into it.
     */
    private GamePresenter gamePresenter;
    /**
     * Static, so it holds the listener built by the latest initViews call, which is given this
     * activity.
     */
    public static CardDragListener dragListener;
    // number of games started
    private int gameCount;

    /**
     * One banner is cached per orientation in portraitAdView and landscapeAdView, and
     * refreshAdView points currentAdView at the one for the current orientation.
     */
    private AdView currentAdView, portraitAdView, landscapeAdView;
    /**
     * The set last started by glowCards, glowStock or showRecycleHint, kept so that
     * cancelHintAnimation can stop it.
     */
    private AnimatorSet currentAnimation;
    /**
     * Keys are the game's own Card objects, and flying cards hold copies, so they never appear
     * here. Filled by addCardViews and emptied by removeCardViews.
     */
    private HashMap<Card, CardImageView> cardViews;
    // stock, tableau and foundation pile placeholders
    private CardImageView stockPile;
    /**
     * Seven tableau and four foundation placeholders, created in createPiles and returned by
     * getTableauView and getFoundationView.
     */
    private CardImageView[] tableauPiles;
    private CardImageView[] foundationPiles;
    /**
     * Thirteen reusable overlays, one for each card of the longest run that can move.
     * showFlyingCards fills them from index 0 upward, and index 0 doubles as the stock glow.
     */
    private CardImageView[] flyingCards;
    /**
     * Maps sound keys 1 to 3 to the sample ids that SoundPool.load returned.
     */
    private SparseIntArray soundIds;

    /**
     * The last orientation seen. onConfigurationChanged rebuilds the board only when a new value
     * differs from this one.
     */
    private int orientation;
    /**
     * The result dialog, kept so that an orientation change can close it.
     */
    private HelpDialog helpDialog;

    /**
     * A main-looper handler. Message 10 shows the banner again after hideAdsTemporarily, and
     * reminder ticks from the timer thread are posted through it.
     */
    private Handler handler;
    /**
     * Whether the banner is showing in place of the option bar; setAdShown acts only when this
     * changes.
     */
    private boolean adShown;

    // option buttons
    private LinearLayout optionBar;
    private LinearLayout adContainer;
    /**
     * Holds the buttons in right-hand order, and populateOptionBar walks it forward or backward.
     */
    private View[] optionButtons;
    private View statusView;

    private TextView settingButton,
            undoButton,
            themesButton,
            hintButton,
            playButton,
            moveLabel,
            timeLabel,
            scoreLabel,
            hintLabel;
    private Button autoCompleteButton;
    /**
     * Stays true until fetchConfigIfDue reports a fetch, as worked out in updateFirstRun.
     */
    private boolean firstRun = true;

    private String moveLabelFormat,
            timeLabelFormat,
            scoreLabelFormat;

    /**
     * One instance is both show and dismiss listener for several dialogs, so the presenter is
     * marked idle while any of them is open.
     */
    private DialogShowDismissListener dialogListener;
    private RelativeLayout mainBoard;
    private FrameLayout cardParent;
    /**
     * Non-null only while the repeating update reminder is scheduled.
     */
    private Timer reminderTimer;

    /**
     * Null until loadSounds runs, and playSound does nothing while it is null.
     */
    private SoundPool soundPool = null;
    /**
     * The running victory animation, or null when there is none.
     */
    private CardAnimation cardAnimation;

    private InterstitialAdManager adScheduler;
    private ThemePickerDialog imagePicker;
    private float iconSize;
    /**
     * The request code saved while storage permission is being asked, so that the gallery can be
     * opened with it once permission is granted.
     */
    private int pendingImageRequest;
    /**
     * Card and board sizes for the current screen and orientation, rebuilt in setupBoard and on
     * every orientation change.
     */
    private PileMetrics pileMetrics;
    /**
     * Turns the metrics into pile points for one hand; it is replaced by setLeftHand and given new
     * metrics on each rebuild.
     */
    private PileLayout slotCalculator;
    /**
     * The private "user_setting" preferences, read here only for the "adblk" flag.
     */
    private SharedPreferences userSettings;

    private void connectTapjoy() {
        // Connects the Tapjoy SDK with the flag and store arrays as connect options and no connect
        // listener.
        Hashtable<String, Object> hashtable = new Hashtable();
        hashtable.put("flag", TapjoyConnectFlag.FLAG_ARRAY);
        hashtable.put("store", TapjoyConnectFlag.STORE_ARRAY);
        Tapjoy.connect(getApplicationContext(), "YOUR_TAPJOY_SDK_KEY", hashtable, null);
    }

    private void setupAdScheduler() {
        // Builds the interstitial manager from AdConfig values and the current orientation, and
        // shows an interstitial at once. Update type 2 also starts the one-minute reminder here,
        // as checkUpdateNotice does.
        AdConfig config = AdConfig.getInstance();
        if (2 == config.getUdType()) {
            startReminder();
        }
        adScheduler = new InterstitialAdManager(this,
                config.getAdUnitId(),
                config.getChartboostAppId(),
                config.getChartboostSignature(), getResources().getConfiguration().orientation);
        adScheduler.setCloseListener(new InterstitialAdManager.CloseListener() {
            @Override
            public void onClosed() {
                // When an interstitial closes, the presenter is told so it can go on.
                KlondikeActivity.this.gamePresenter.onAdClosed();
            }
        });
        adScheduler.showAd();
    }

    private void initViews() {
        // Screen sizes must be measured before anything is sized. The board itself is set up later
        // in setupBoard, because it needs the status view's measured height.
        measureScreen();
        orientation = getResources().getConfiguration().orientation;

        // Each label format appends a two-space gap and the number to the localized caption.
        moveLabelFormat = getResources().getString(R.string.move_label) + ":  %d";
        // The seconds are zero-padded to two digits, so 125 seconds reads "2:05" in setTime.
        timeLabelFormat = getResources().getString(R.string.time_label) + ":  %1$d:%2$02d";
        scoreLabelFormat = getResources().getString(R.string.score_label) + ":  %d";

        dialogListener = new DialogShowDismissListener();
        // Sized for the 4 foundations, the 7 tableau piles and 13 flying cards.
        foundationPiles = new CardImageView[4];
        tableauPiles = new CardImageView[7];
        flyingCards = new CardImageView[13];

        scoreLabel = (TextView) findViewById(R.id.score_label);
        mainBoard = (RelativeLayout) findViewById(R.id.mainBoard);
        moveLabel = (TextView) findViewById(R.id.move_label);
        timeLabel = (TextView) findViewById(R.id.time_label);
        statusView = findViewById(R.id.status_view);
        optionBar = (LinearLayout) findViewById(R.id.opBar);
        undoButton = (TextView) findViewById(R.id.btn_undo);
        playButton = (TextView) findViewById(R.id.btn_play);
        settingButton = (TextView) findViewById(R.id.btn_setting);
        themesButton = (TextView) findViewById(R.id.btn_themes);
        hintButton = (TextView) findViewById(R.id.btn_hint);
        // The order here is the right-hand order of the option bar.
        optionButtons = new View[]{settingButton, themesButton, playButton, hintButton, undoButton};
        hintLabel = (TextView) findViewById(R.id.hint_label);
        adContainer = (LinearLayout) findViewById(R.id.adContainer);
        autoCompleteButton = (Button) findViewById(R.id.btn_auto_complete);
        autoCompleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                gamePresenter.startAutoPlay();
            }
        });

        MenuClickListener menuListener = new MenuClickListener();
        settingButton.setOnClickListener(menuListener);
        undoButton.setOnClickListener(menuListener);
        themesButton.setOnClickListener(menuListener);
        playButton.setOnClickListener(menuListener);
        hintButton.setOnClickListener(menuListener);

        cardParent = (FrameLayout) findViewById(R.id.card_parent);
        // A tap on the empty table asks the presenter to end any victory animation and replay, and
        // it hides the banner for 3 seconds.
        cardParent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                gamePresenter.stopVictoryAnimationAndReplay();
                hideAdsTemporarily();
            }
        });

        adjustTextSizes();
        dragListener = new CardDragListener(this);
        // Posted so that setupBoard runs after the first layout pass. Before that,
        // statusView.getHeight() is 0 and the metrics would leave no room for the status bar.
        statusView.post(new Runnable() {

            @Override
            public void run() {
                setupBoard();
            }
        });
        // The banner and the sounds are prepared now, because neither needs the board metrics.
        refreshAdView();
        loadSounds();
    }

    private void hideAdsTemporarily() {
        // Hides the banner, shows the option bar, then shows the banner again 3000 ms later
        // through message 10. Removing pending message 10 first restarts the countdown, so two
        // taps 2 s apart keep the bar up until 3 s after the second tap. Nothing happens when ads
        // are blocked.
        if (!isAdBlocked()) {
            handler.removeMessages(10);
            setAdShown(false);
            handler.sendEmptyMessageDelayed(10, 3000);
        }
    }

    private void setupBoard() {
        // slotCalculator has to exist already, created by setLeftHand, or setMetrics here fails.
        pileMetrics = PileMetrics.create(screenWidth, screenHeight, statusView.getHeight(), getResources().getConfiguration().orientation);
        pileMetrics.layout();
        slotCalculator.setMetrics(pileMetrics);
        computeCardSize();

        // Flying cards are card-sized plus one glow radius on every side, so a glow radius of 6
        // around a 100-pixel-wide card gives a 112-pixel-wide view. They start invisible and
        // outside the view tree, and placeCardOn adds them when they are needed.
        for (int i = 0; i < 13; i++) {
            flyingCards[i] = new CardImageView(Card.createEmpty(), 0, 0, getCardWidth() + CardImageView.getGlowRadius() * 2, getCardHeight() + CardImageView.getGlowRadius() * 2, KlondikeActivity.this);
            flyingCards[i].setGlow(true);
            flyingCards[i].setVisibility(View.INVISIBLE);
        }

        // The presenter restores the board with the fresh metrics, and after that the option bar
        // is sized to the same board width.
        gamePresenter.restoreBoard();
        layoutOptionBar();
    }

    /**
     * Sound keys 1 to 3 map to shuffle, click and quick click, and playSound plays by these keys.
     * At most 4 streams play at once. Before Lollipop, the older constructor is used with the
     * music stream.
     */
    private void loadSounds() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            soundPool = new SoundPool.Builder().setMaxStreams(4).build();
        } else {
            soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
        }
        soundIds = new SparseIntArray();
        soundIds.put(1, soundPool.load(this, R.raw.shuffle, 1));
        soundIds.put(2, soundPool.load(this, R.raw.click, 1));
        soundIds.put(3, soundPool.load(this, R.raw.click_quick, 1));
    }

    private void adjustTextSizes() {
        // Only tablet layouts get an explicit size: 20 sp, or 18 sp when the default language is
        // Chinese. Phones keep the sizes from the layout.
        int i = 20;
        if (Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage())) {
            i = 18;
        }
        if (ScreenMetrics.isTabletLayout(this)) {
            scoreLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, i);
            timeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, i);
            moveLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, i);
            settingButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, i);
            themesButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, i);
            playButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, i);
            hintButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, i);
            undoButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, i);
            hintLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, i);
        }
    }

    /**
     * Compute the button icon size and set the card size from the pile metrics.
     */
    private void computeCardSize() {
        // The icon size is a fifteenth of the shorter screen side on tablets and a
        // tenth otherwise. For example, a 1080-pixel side gives 72 on a tablet and 108 on a phone.
        float minScreen = Math.min(screenHeight, screenWidth);
        if (ScreenMetrics.isTabletLayout(this)) {
            iconSize = minScreen / 15;
        } else {
            iconSize = minScreen / 10;
        }
        // The card size setters are static on CardImageView, so every card view shares the size
        // set here.
        CardImageView.setCardWidth((int) getCardWidth());
        CardImageView.setCardHeight((int) getCardHeight());
    }

    private float screenWidth, screenHeight;

    private void measureScreen() {
        // Reads the full display size in pixels. It is read again on every orientation change,
        // because width and height swap.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;
    }

    /**
     * Size the option bar, the status view and the auto-complete button.
     */
    private void layoutOptionBar() {
        // The option bar and the status view are stretched to the board width from the metrics.
        int boardWidth = (int) pileMetrics.getWidth();

        ViewGroup.LayoutParams params = optionBar.getLayoutParams();
        params.width = boardWidth;

        optionBar.setLayoutParams(params);

        params = statusView.getLayoutParams();
        params.width = boardWidth;

        statusView.setLayoutParams(params);

        params = autoCompleteButton.getLayoutParams();
        // The auto-complete button is 0.4259 of the shorter screen side wide, with a
        // width-to-height ratio of 3.026. A 1080-pixel side gives 459 by 151.
        params.width = (int) (Math.min(screenHeight, screenWidth) * 0.4259f);
        params.height = (int) (params.width / 3.026f);
        autoCompleteButton.setLayoutParams(params);
        refreshButtonIcons();
    }

    private void refreshButtonIcons() {
        // Undo and hint change their enabled state during play, so their icons are sized in both
        // states; the other three are sized once.
        setIconSizeInBothStates(undoButton);
        setIconSizeInBothStates(hintButton);
        setButtonIconSize(settingButton);
        setButtonIconSize(themesButton);
        setButtonIconSize(playButton);
    }

    private boolean isAdBlocked() {
        // Defaults to false when the key is unset. When it is true, banners, interstitials and the
        // temporary banner hiding are all skipped.
        return userSettings.getBoolean("adblk", false);
    }

    private void stopCardAnimation() {
        // The field is set to null, so a second call, for example from onPause after
        // stopVictoryAnimation, does nothing.
        if (cardAnimation != null) {
            cardAnimation.stop();
            cardAnimation = null;
        }
    }

    private void showResetConfirm() {
        // Asks before statistics are reset; only the positive button calls the presenter.
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
        builder.setMessageText(R.string.confirm_reset_game_stat);
        builder.setPositiveListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                gamePresenter.resetStats();
            }
        });
        showDialogSafely(builder.create());
    }

    private void showRules() {
        SettingDialog dialog = new SettingDialog.SettingDialogBuilder(this)
                .setTitle(R.string.help_rules)
                .setNegativeButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setContentLayout(R.layout.dialog_rules_content)
                .create();
        // The rules text goes into the dialog's text_content view after create, so
        // dialog_rules_content must contain that id.
        TextView view = (TextView) dialog.findViewById(R.id.text_content);
        view.setText(getResources().getString(R.string.game_rules_klondike));
        showDialogSafely(dialog);
    }

    private void showPermissionRationale() {
        // Explains why storage access is needed. The positive button asks again with request code
        // 100, the code that onRequestPermissionsResult checks.
        new AlertDialog.Builder(this)
                .setMessage("For using custom image , please go to grant write external storage permission !")
                .setPositiveButton("To grant permission", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(KlondikeActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    private void requestStoragePermission() {
        Log.i(TapjoyAppSettings.TAG, "ExternalStorage permission has NOT been granted. Requesting permission.");
        // Shows the rationale dialog when the platform says so, and otherwise requests at once.
        // Either way the answer arrives in onRequestPermissionsResult.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionRationale();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
        }
    }

    /**
     * Remove the flying cards from the container.
     */
    private void clearFlyingCards() {
        // Only visible flying cards are touched. Alpha and glow go back to 1 because
        // showRecycleHint fades alpha to 0 and glow animators stop part way. The view is removed,
        // and placeCardOn adds it again on top next time.
        for (int i = 0; i < 13; i++) {
            if (flyingCards[i] != null && flyingCards[i].getVisibility() == View.VISIBLE) {
                flyingCards[i].setAlpha(1.0f);
                flyingCards[i].setGlowAlpha(1.0f);
                cardParent.removeView(flyingCards[i]);
                flyingCards[i].clearAnimation();
                flyingCards[i].setVisibility(View.GONE);
            }
        }
        // The hint label is hidden by alpha rather than visibility, matching the alpha animators
        // that show it.
        hintLabel.clearAnimation();
        hintLabel.setAlpha(0.0f);
    }

    /**
     * Create the stock, tableau and foundation pile placeholders.
     */
    private void createPiles() {
        // Every placeholder starts at the board's left margin just below the status view, and
        // restoreGame then moves them to their real slots through getPilePositions.
        stockPile = new CardImageView(Card.PileType.TYPE_STOCK, getCardWidth(), getCardHeight(), this);
        List<CardImageView> cardStacks = new ArrayList<>();
        cardStacks.add(this.stockPile);
        for (int i = 0; i < 7; i++) {
            tableauPiles[i] = new CardImageView(Card.PileType.TYPE_EMPTY, getCardWidth(), getCardHeight(), this);
            cardStacks.add(tableauPiles[i]);
        }

        for (int i = 0; i < 4; i++) {
            foundationPiles[i] = new CardImageView(Card.PileType.TYPE_FOUNDATION, getCardWidth(), getCardHeight(), this);
            cardStacks.add(foundationPiles[i]);
        }

        for (CardImageView cardStack : cardStacks) {
            cardStack.layout((int) getBoardLeft(),
                    (int) getStatusHeight(),
                    (int) (getBoardLeft() + getCardWidth()),
                    (int) (getStatusHeight() + getCardHeight()));
            cardParent.addView(cardStack);
        }
    }

    private float getCardHeight() {
        return pileMetrics.getCardHeight();
    }

    private float getCardWidth() {
        return pileMetrics.getCardWidth();
    }

    private float getBoardLeft() {
        // The board's left edge is the margin from the metrics.
        return pileMetrics.getMargin();
    }

    private LinkedHashMap<View, Point> getPilePositions() {
        int i;
        // The LinkedHashMap keeps the order stock, tableau 0 to 6, then foundation 0 to 3.
        LinkedHashMap<View, Point> animations = new LinkedHashMap<>();
        //put in new locations
        animations.put(stockPile, getStockPosition());
        for (i = 0; i < 7; i++) {
            animations.put(tableauPiles[i], slotCalculator.getTableauPoint(i));
        }
        for (i = 0; i < 4; i++) {
            animations.put(foundationPiles[i], slotCalculator.getFoundationPoint(i));
        }
        return animations;
    }

    private boolean isPortrait() {
        // Portrait is judged from the measured pixels, not from the configuration value.
        return screenWidth < screenHeight;
    }

    private Point getStockPosition() {
        return slotCalculator.getStockPoint();
    }

    private void updateFirstRun() {
        // Calls fetchConfigIfDue on each counted game until it returns true. After that, only the
        // even-game call in onGameCounted is left.
        if (firstRun) {
            firstRun = !AdConfig.getInstance().fetchConfigIfDue();
        }
    }

    private Point toCardOrigin(float x, float y) {
        // Shifts a slot point up and left by the glow radius, so that a flying card's glow border
        // surrounds the slot. With a radius of 8, (100, 200) becomes (92, 192).
        return new Point((int) (x - CardImageView.getGlowRadius()), (int) (y - CardImageView.getGlowRadius()));
    }

    /**
     * Build the target positions of the cards of all piles for a game move.
     */

    private LinkedHashMap<View, Point> collectAllMoves(Klondike klondike, Position to, int atIndex) {
        // The pile maps are merged in the order tableau, stock, waste, foundation. Each collector
        // calls bringToFront as it goes, so later piles are drawn above earlier ones, and within a
        // pile the top card is raised last. drawCount decides how many waste cards fan out.
        LinkedHashMap<View, Point> animations = new LinkedHashMap<>();
        int drawCount = klondike.getDrawCount();
        animations.putAll(collectTableauMoves(klondike, to, atIndex));
        animations.putAll(collectStockPositions(klondike));
        animations.putAll(collectWastePositions(klondike, drawCount, to));
        animations.putAll(collectFoundationMoves(klondike, to, atIndex));
        return animations;
    }

    /**
     * The lowest size-minus-drawCount cards share the first slot, and the rest fan across up to
     * three slots. With 5 cards drawing three, cards 0 and 1 sit on slot 0 and cards 2, 3 and 4 on
     * slots 0, 1 and 2. With 2 cards, i is -1, so both fan onto slots 0 and 1.
     */
    private LinkedHashMap<View, Point> collectWastePositions(Klondike klondike, int drawCount, Position to) {
        LinkedHashMap<View, Point> animations;
        ArrayList<Card> visibleCards = klondike.getWaste();
        animations = new LinkedHashMap<>();
        // The set of slots depends on draw-three mode.
        Point[] movePoints = slotCalculator.getWastePoints(klondike.isDrawThree());

        if (!visibleCards.isEmpty()) {
            int size = visibleCards.size();
            int i = size - drawCount;
            //the lower cards of the waste pile are stacked on the first position
            for (int j = 0; j < i; j++) {
                CardImageView cardView = cardViews.get(visibleCards.get(j));
                cardView.bringToFront();
                animations.put(cardView, movePoints[0]);
            }
            //fan out up to 3 top cards of the waste pile
            int pointIndex = 0;
            // Clamped to 0 when the waste holds fewer cards than drawCount.
            int firstVisibleIndex = i < 0 ? 0 : i;
            for (int j = firstVisibleIndex; pointIndex < 3 && j < size && j >= 0; j++, pointIndex++) {
                CardImageView cardView = cardViews.get(visibleCards.get(j));
                cardView.bringToFront();
                animations.put(cardView, movePoints[pointIndex]);
            }
        }
        //move the visible flying card onto the last waste position
        if (to == MoveAction.Position.POS_WASTE && flyingCards[0].getVisibility() == View.VISIBLE) {
            // Flying card 0 lands on the last waste slot, offset by the glow radius.
            Point destination = movePoints[movePoints.length - 1];
            flyingCards[0].bringToFront();
            animations.put(flyingCards[0], toCardOrigin(destination.x, destination.y));
        }
        return animations;
    }

    private void showDialogSafely(Dialog dialog) {
        // Nothing is shown once the activity is finishing.
        if (!isFinishing()) {
            dialog.show();
        }
    }

    private void setBoardBackground(Drawable bitmapDrawable) {
        // Dithering is turned on for non-null drawables. Below Jelly Bean the older
        // setBackgroundDrawable is used, because setBackground is not available there.
        if (bitmapDrawable != null) {
            bitmapDrawable.setDither(true);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            mainBoard.setBackgroundDrawable(bitmapDrawable);
        } else {
            mainBoard.setBackground(bitmapDrawable);
        }
    }

    /**
     * Index 1 is the top compound drawable, so the button must have one. It is sized to a
     * iconSize-by-iconSize square.
     */
    private void setButtonIconSize(TextView button) {
        Drawable buttonDrawable = button.getCompoundDrawables()[1];
        Rect bounds = buttonDrawable.getBounds();
        bounds.left = 0;
        bounds.right = (int) iconSize;
        bounds.top = 0;
        bounds.bottom = (int) iconSize;
        buttonDrawable.setBounds(bounds);
        // Setting the compound drawables again applies the new bounds and clears the other three
        // sides.
        button.setCompoundDrawables(null, buttonDrawable, null, null);
    }

    private void placeCardOn(CardImageView flyingCard, CardImageView cardView) {
        // Lays the flying card over the target view, grown by one glow radius on each side. It is
        // added only when cardParent is not already its parent, so it is never added twice, and
        // then raised above every card.
        flyingCard.layout((int) (cardView.getLeft() - CardImageView.getGlowRadius()),
                (int) (cardView.getTop() - CardImageView.getGlowRadius()),
                (int) (cardView.getRight() + CardImageView.getGlowRadius()),
                (int) (cardView.getBottom() + CardImageView.getGlowRadius()));
        if (flyingCard.getParent() != cardParent) {
            cardParent.addView(flyingCard);
        }
        flyingCard.bringToFront();
    }

    private void loadAd(AdView adView) {
        adView.loadAd(new AdRequest.Builder().build());
    }

    private void showOptionDialog(String title, int dialogLayout, int titleSize) {
        // Builds the new-game dialog from a layout that must hold tvRandom, tvWinning and
        // tvReplay. Each option dismisses the dialog first, then calls the presenter's
        // dealRandomGame, dealWinningGame or replayDeal. The shared listener marks the presenter
        // idle while the dialog is open.
        SettingDialog.SettingDialogBuilder builder = new SettingDialog.SettingDialogBuilder(this);
        builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setTitle(title);
        builder.setTitleSize(titleSize);
        View layout = LayoutInflater.from(this).inflate(dialogLayout, null);
        builder.setContentView(layout);
        final SettingDialog dialog = builder.create();
        dialog.setOnShowListener(dialogListener);
        dialog.setOnDismissListener(dialogListener);
        dialog.setCanceledOnTouchOutside(true);

        TextView redeal = (TextView) layout.findViewById(R.id.tvRandom);
        TextView winningRedeal = (TextView) layout.findViewById(R.id.tvWinning);
        TextView restart = (TextView) layout.findViewById(R.id.tvReplay);
        redeal.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                KlondikeActivity.this.gamePresenter.dealRandomGame();
            }
        });
        winningRedeal.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                KlondikeActivity.this.gamePresenter.dealWinningGame();
            }
        });
        restart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                KlondikeActivity.this.gamePresenter.replayDeal();
            }
        });
        showDialogSafely(dialog);
    }

    private void startReminder() {
        // A TimerTask runs on the timer's background thread, so the dialog is posted to the main
        // handler. It first fires 60000 ms after start and then every 60000 ms, and the null check
        // keeps to one timer at a time.
        if (reminderTimer == null) {
            reminderTimer = new Timer();
            TimerTask task = new TimerTask() {
                public void run() {
                    KlondikeActivity.this.handler.post(new Runnable() {
                        public void run() {
                            KlondikeActivity.this.showUpdateDialog(AdConfig.getInstance().getNotice());
                        }
                    });
                }
            };
            reminderTimer.schedule(task, 60000, 60000);
        }
    }

    private void checkUpdateNotice() {
        // Update type 1 shows the notice with OK and cancel and stops the reminder. Type 2 starts
        // the one-minute reminder. Type 3 shows an OK-only dialog and stops the reminder. Any
        // other value does nothing.
        switch (AdConfig.getInstance().getUdType()) {
            case 1:
                showUpdateDialog(AdConfig.getInstance().getNotice());
                stopReminder();
                return;
            case 2:
                startReminder();
                return;
            case 3:
                DialogUtils.show(this, R.layout.update, R.string.setting_ok, AdConfig.getInstance().getNotice());
                stopReminder();
                return;
            default:
                return;
        }
    }

    private void stopReminder() {
        // purge drops the cancelled tasks, and setting the field to null lets startReminder make a
        // new timer later.
        if (reminderTimer != null) {
            reminderTimer.cancel();
            reminderTimer.purge();
            reminderTimer = null;
        }
    }

    private void showQuitPopup() {
        // A focusable popup centred over the board. The ColorDrawable background lets a touch
        // outside dismiss it, and the yes option finishes the activity.
        View popupView = LayoutInflater.from(this).inflate(R.layout.quit, null);

        PopupWindow popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable());

        View tvYes = popupView.findViewById(R.id.tvYes);
        tvYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                finish();
            }
        });

        View tvNo = popupView.findViewById(R.id.tvNo);
        tvNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        popupWindow.showAtLocation(cardParent, Gravity.CENTER, 0, 0);
    }

    private boolean isRegionBlocked() {
        // Checks whether the lowercase country code of the default locale starts with one of four
        // two-letter codes.
        String countryCode = Locale.getDefault().getCountry().toLowerCase();
        return countryCode.indexOf("ru") == 0 || countryCode.indexOf("br") == 0 || countryCode.indexOf("hi") == 0 || countryCode.indexOf("mx") == 0;
    }

    private void refreshAdView() {
        // Skipped for the listed regions and when ads are blocked. The banner for the current
        // orientation is created once and kept. Its tag records the last load result, TRUE after a
        // load and FALSE after a failure, so a cached banner is loaded again only when it has no
        // successful load.
        if (!isRegionBlocked() && !isAdBlocked()) {
            if (currentAdView != null) {
                currentAdView.setVisibility(View.GONE);
            }
            if (OrientationUtil.isPortrait()) {
                currentAdView = portraitAdView;
            } else {
                currentAdView = landscapeAdView;
            }
            if (currentAdView == null) {
                currentAdView = new AdView(this);
                currentAdView.setAdListener(new AdListener() {

                    @Override
                    public void a() {
                        super.a();
                        // Marks the banner as loaded and shows the ad container in place of the
                        // option bar.
                        currentAdView.setTag(Boolean.TRUE);
                        setAdShown(true);
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        currentAdView.setTag(Boolean.FALSE);
                    }
                });
                currentAdView.setAdSize(AdSize.g);
                currentAdView.setAdUnitId("YOUR_AD_UNIT_ID");
                LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                layoutParams.gravity = Gravity.CENTER;
                adContainer.addView(currentAdView, layoutParams);
                if (OrientationUtil.isPortrait()) {
                    portraitAdView = currentAdView;
                } else {
                    landscapeAdView = currentAdView;
                }
            }
            currentAdView.setVisibility(View.VISIBLE);
            // A tag that is missing or FALSE leads to a new load request.
            if (!((currentAdView.getTag() instanceof Boolean) && (Boolean) currentAdView.getTag())) {
                loadAd(currentAdView);
            }
        }
    }

    /**
     * Build a list of move animations for a game move to a foundation pile.
     */
    private LinkedHashMap<View, Point> collectFoundationMoves(Klondike klondike, Position to, int atIndex) {
        // Every card of a foundation shares the pile's slot, raised in list order so that the top
        // card comes out on top. When the move targets this foundation, each visible flying card
        // is sent to the same slot, offset by the glow radius.
        LinkedHashMap<View, Point> animations = new LinkedHashMap<>();
        for (int i = 0; i < 4; i++) {
            ArrayList<Card> cards = klondike.getFoundation(i);
            Point startPoint = slotCalculator.getFoundationPoint(i);
            for (int j = 0; j < cards.size(); j++) {
                CardImageView cardView = cardViews.get(cards.get(j));
                cardView.bringToFront();
                animations.put(cardView, startPoint);
            }
            if (to == Position.POS_FOUNDATION && i == atIndex) {
                for (int j = 0; j < 13; j++) {
                    if (flyingCards[j].getVisibility() == View.VISIBLE) {
                        flyingCards[j].bringToFront();
                        animations.put(flyingCards[j], toCardOrigin(startPoint.x, startPoint.y));
                    }
                }
            }
        }
        return animations;
    }

    private void setIconSizeInBothStates(TextView button) {
        // Sizes the icon, flips the enabled state, sizes it again, then restores the state, so the
        // drawable is sized for both the enabled and the disabled look.
        boolean isEnabled = button.isEnabled();
        setButtonIconSize(button);
        button.setEnabled(!isEnabled);
        setButtonIconSize(button);
        button.setEnabled(isEnabled);
    }

    private ValueAnimator createHintAnimator(String text) {
        hintLabel.setText(text);
        // Fades the hint label in over the first 100 ms, holds it, then fades it out over the last
        // 100 ms of 1700. fade_delta is 100/1700, about 0.059, and start_fade is about 0.941. At
        // time 0.97 the interpolation gives (1 - 0.97) / 0.059, about 0.51.
        final ValueAnimator hintAnimator = ObjectAnimator.ofFloat(hintLabel, "alpha", 0.0f, 1.0f);
        hintAnimator.setDuration(1700);
        hintAnimator.setInterpolator(new TimeInterpolator() {
            private float fade_delta = (100.0f / hintAnimator.getDuration());
            private float start_fade = 1.0f - fade_delta;

            public float getInterpolation(float time) {
                if (time < fade_delta) {
                    return time / fade_delta;
                }
                if (time < start_fade) {
                    return 1.0f;
                }
                return (1.0f - time) / fade_delta;
            }
        });
        return hintAnimator;
    }

    /**
     * Build a list of animations for a game move to one of the tableau piles.
     */
    private LinkedHashMap<View, Point> collectTableauMoves(Klondike klondike, Position to, int atIndex) {
        // Each pile's cards are placed downward from its slot, and each step is chosen by that
        // card's face, since face-down and face-up cards can use different steps. When this pile
        // is the move target, visible flying cards continue below the last card with face-up
        // steps, so two cards moved onto a three-card pile land at the fourth and fifth positions.
        LinkedHashMap<View, Point> animations = new LinkedHashMap<>();
        for (int i = 0; i < 7; i++) {
            Point startPoint = slotCalculator.getTableauPoint(i);
            ArrayList<Card> pile = klondike.getTableau(i);
            for (int j = 0; j < pile.size(); j++) {
                Card card = pile.get(j);
                CardImageView cardView = cardViews.get(card);
                // A copy is stored because startPoint is moved down after each card.
                Point newStart = new Point(startPoint.x, startPoint.y);
                cardView.bringToFront();
                animations.put(cardView, newStart);
                startPoint.y = (int) (startPoint.y + slotCalculator.getCardStep(card.isFaceUp()));
            }
            if (to == Position.POS_TABLEAU && i == atIndex) {
                for (int j = 0; j < 13; j++) {
                    if (flyingCards[j].getVisibility() == View.VISIBLE) {
                        flyingCards[j].bringToFront();
                        animations.put(flyingCards[j], toCardOrigin(startPoint.x, startPoint.y));
                        startPoint.y = (int) (startPoint.y + slotCalculator.getCardStep(true));
                    }
                }
            }
        }
        return animations;
    }

    /**
     * Build a list of animations for the initial deal, dealing down and across to the tableaus.
     */
    private LinkedHashMap<View, Point> collectDealPositions(Klondike klondike) {
        LinkedHashMap<View, Point> piles = new LinkedHashMap<>();
        //deal out the tableaus
        piles.putAll(collectTableauMoves(klondike, Position.POS_NONE, -1));
        //put remaining cards in the stockPile
        collectStockPositions(klondike);
        return piles;
    }

    private void showUpdateDialog(String marketUrl) {
        DialogUtils.show(this, R.layout.update, R.string.setting_ok, R.string.cancel, marketUrl);
    }

    private void addCardViews(List<Card> cards) {
        // A view is created only for cards not yet in the map, so repeated calls reuse existing
        // views. New views start at the board's left margin below the status view.
        for (Card card : cards) {
            if (!cardViews.containsKey(card)) {
                CardImageView imageView = new CardImageView(card, getBoardLeft(), getStatusHeight(), getCardWidth(), getCardHeight(), this);
                cardViews.put(card, imageView);
                cardParent.addView(imageView);
            }
        }
    }

    /**
     * Create CardImageViews for any new Card objects in the Klondike game.
     */
    private void ensureCardViews(Klondike klondike) {
        // Covers the stock, the waste, 7 tableau piles and 4 foundations.
        addCardViews(klondike.getStock());
        addCardViews(klondike.getWaste());
        for (int i = 0; i < 7; i++) {
            addCardViews(klondike.getTableau(i));
        }
        for (int i = 0; i < 4; i++) {
            addCardViews(klondike.getFoundation(i));
        }
    }

    private LinkedHashMap<View, Point> collectStockPositions(Klondike klondike) {
        // Every stock card gets the stock point and is raised in list order, so the last card in
        // the list is drawn on top.
        ArrayList<Card> cards = klondike.getStock();
        int i;
        LinkedHashMap<View, Point> animations = new LinkedHashMap<>();
        //stack the stock cards on the stock position
        for (i = 0; i < cards.size(); i++) {
            CardImageView cardView = cardViews.get(cards.get(i));
            Point stockPoint = slotCalculator.getStockPoint();
            cardView.bringToFront();
            animations.put(cardView, stockPoint);
        }
        return animations;
    }

    private void populateOptionBar(boolean leftHand) {
        // For the left hand, the buttons are added in reverse: undo, hint, play, themes, setting.
        // Otherwise the order is setting, themes, play, hint, undo.
        int startIndex = leftHand ? optionButtons.length - 1 : 0;
        optionBar.removeAllViews();
        int index = startIndex;
        while (index >= 0 && index < optionButtons.length) {
            optionBar.addView(optionButtons[index], optionButtons[index].getLayoutParams());
            index += leftHand ? -1 : 1;
        }
    }

    private void setAdVisible(boolean visible) {
        // Unlike setAdShown, this leaves adShown and the option bar as they are.
        adContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void onGameCounted(int gameCount) {
        // Runs once per bindGame. On even counts, such as games 2, 4 and 6, the config is fetched
        // if due, and the update notice is checked every time.
        updateFirstRun();
        if (gameCount % 2 == 0) {
            AdConfig.getInstance().fetchConfigIfDue();
        }
        checkUpdateNotice();
    }

    private void setAdShown(boolean state) {
        // INVISIBLE keeps the option bar's space in the layout while the banner shows in its
        // place.
        if (state != adShown) {
            adShown = state;
            adContainer.setVisibility(adShown ? View.VISIBLE : View.GONE);
            optionBar.setVisibility(adShown ? View.INVISIBLE : View.VISIBLE);
        }
    }

    private void pickImage(int reqCode) {
        // Without storage permission, the request code is saved and permission is asked, and
        // onRequestPermissionsResult opens the gallery afterwards. With permission, the gallery
        // opens now and the picked image comes back to onActivityResult.
        if (ContextCompat.checkSelfPermission(KlondikeActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingImageRequest = reqCode;
            requestStoragePermission();
        } else {
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), reqCode);
        }
    }

    private float getStatusHeight() {
        // This is 0 until the status view has been laid out.
        return statusView.getHeight();
    }

    /**
     * Initialize GUI state for a new Klondike game.
     */
    private void initState() {
        // The card map is created before gamePresenter.init runs, so it exists for anything that
        // init triggers.
        adShown = false;
        cardViews = new HashMap<>();
        gamePresenter.init();
    }

    @Override
    public Rect getCardBounds(CardImageView view) {
        // Uses the card size rather than the view size, starting at the view's layout position;
        // translation is not included.
        return new Rect(view.getLeft(), view.getTop(), (int) (view.getLeft() + getCardWidth()), (int) (view.getTop() + getCardHeight()));
    }

    @Override
    public Rect getStackBounds(CardImageView view, List<Card> list) {
        // A stack of n cards is one card tall plus n - 1 fan steps: 3 cards with height 150 and
        // step 30 give 210. A null or empty list gives one card height.
        float height = getCardHeight();
        if (list != null && list.size() > 0) {
            height += (list.size() - 1) * pileMetrics.getStepY();
        }
        return new Rect(view.getLeft(), view.getTop(), (int) (view.getLeft() + getCardWidth()), (int) (view.getTop() + height));
    }

    @Override
    public void setCardStyle(int style) {
        Card.setArtStyle(style);
    }

    public void animateMoves(int animDuration, LinkedHashMap<View, Point> views) {
        List<AnimatorSet> sets = new ArrayList<>();
        int i = 0;
        // Each entry gets its own set, started 20 ms after the previous one. For example, the
        // tenth entry starts at 180 ms. The first set's start calls onDealStarted and the last
        // set's end calls onDealFinished. An empty map starts nothing, so onDealFinished is never
        // reached.
        for (Entry<View, Point> entry : views.entrySet()) {
            Point destPoint = entry.getValue();
            View child = entry.getKey();
            AnimatorSet animatorSet = new AnimatorSet();
            // Targets are expressed as translations from the layout position, starting from the
            // current translation.
            ObjectAnimator animatorX = ObjectAnimator.ofFloat(child, "translationX", child.getTranslationX(), destPoint.x - child.getLeft());
            ObjectAnimator animatorY = ObjectAnimator.ofFloat(child, "translationY", child.getTranslationY(), destPoint.y - child.getTop());
            animatorSet.setStartDelay(i * 20);
            animatorSet.playTogether(animatorX, animatorY);
            animatorSet.setDuration(animDuration);
            animatorSet.addListener(new ViewResetListener(child));
            if (i == 0) {
                animatorSet.addListener(new ViewAnimatorListener(child) {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        KlondikeActivity.this.gamePresenter.onDealStarted();
                    }
                });
            }

            if (i == views.size() - 1) {
                animatorSet.addListener(new AnimatorListener() {
                    public void onAnimationCancel(Animator arg0) {
                    }

                    public void onAnimationEnd(Animator arg0) {
                        KlondikeActivity.this.gamePresenter.onDealFinished();
                    }

                    public void onAnimationRepeat(Animator arg0) {
                    }

                    public void onAnimationStart(Animator arg0) {
                    }
                });
            }
            sets.add(animatorSet);
            i++;
        }
        // All sets are built before any starts, so their delays count from nearly the same moment.
        for (AnimatorSet animatorSet : sets) {
            animatorSet.start();
        }
    }

    public void animateCardsTo(int animDuration, LinkedHashMap<View, Point> views, ViewResetListener resetListener, boolean tapMove) {
        ArrayList<View> children = new ArrayList<>();
        final LinkedHashMap<View, PointF> translateMap = new LinkedHashMap<>();
        Iterator<Entry<View, Point>> iterator = views.entrySet().iterator();
        // One ValueAnimator ends up driving every moving view from a precomputed translation
        // delta, so all cards arrive together.
        int adjustedDuration = animDuration;
        while (iterator.hasNext()) {
            Entry<View, Point> entry = iterator.next();
            Point destinationPoint = entry.getValue();
            View child = entry.getKey();
            int viewWidth = child.getWidth();
            int viewHeight = child.getHeight();
            // Views already at their target are removed from the caller's own map through the
            // iterator.
            if (destinationPoint.x == child.getX() && destinationPoint.y == child.getY()) {
                iterator.remove();
                continue;
            }
            // A view with zero size has not been laid out yet, so it is placed directly with
            // layout and dropped rather than animated.
            if (viewWidth != 0 && viewHeight != 0) {
                children.add(child);
                int destX = destinationPoint.x - child.getLeft();
                // For a tap move the duration is cut once, by the first card that travels less than
                // 2.2 card widths. For example, 300 ms becomes 200 ms. The equality check
                // with animDuration keeps the cut from being applied twice.
                if (tapMove && adjustedDuration == animDuration && Math.abs(destX) < pileMetrics.getCardWidth() * 2.2f) {
                    adjustedDuration = (int) (adjustedDuration * 0.6666667f);
                }
                // Each frame sets translation to the delta times the fraction. A view starting
                // with translation 0 and a delta of (50, -20) sits at (25, -10) halfway through.
                translateMap.put(child, new PointF(destX - child.getTranslationX(), destinationPoint.y - child.getTop() - child.getTranslationY()));
            } else {
                child.layout(destinationPoint.x, destinationPoint.y, destinationPoint.x + viewWidth, destinationPoint.y + viewHeight);
                iterator.remove();
            }
        }
        if (!translateMap.isEmpty()) {
            ValueAnimator translationAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
            translationAnimator.setDuration(adjustedDuration);
            translationAnimator.addUpdateListener(new AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    float fraction = animation.getAnimatedFraction();
                    for (Entry<View, PointF> entry : translateMap.entrySet()) {
                        PointF translateFactor = entry.getValue();
                        View target = entry.getKey();
                        target.setTranslationX(translateFactor.x * fraction);
                        target.setTranslationY(translateFactor.y * fraction);
                    }
                }
            });
            // A caller's listener is handed the moving views; otherwise a new ViewResetListener is
            // used for them.
            if (resetListener != null) {
                resetListener.setViews(children);
                translationAnimator.addListener(resetListener);
            } else {
                translationAnimator.addListener(new ViewResetListener(children));
            }
            translationAnimator.start();
        } else if (resetListener != null) {
            resetListener.onAnimationEnd(null);
        }
    }

    @Override
    public void showResultDialog(BoardListener result) {
        // Kept in helpDialog so an orientation change can close it. Closing it tells the presenter
        // through onResultClosed.
        helpDialog = HelpDialog.create(this, result, new HelpDialog.HelpDialogListener() {
            @Override
            public void onClose() {
                KlondikeActivity.this.gamePresenter.onResultClosed();
            }
        });
        showDialogSafely(helpDialog);
    }

    @Override
    public void dealCards(Klondike klondike, int duration) {
        // The tableau cards are staggered 20 ms apart in pile order.
        animateMoves(duration, collectDealPositions(klondike));
    }

    @Override
    public void bindGame(Klondike klondike) {
        // Counts the game, stacks every card view on the stock slot, stops the play button pulse,
        // and resets hint, auto-complete and all three labels to zero.
        gameCount++;
        onGameCounted(gameCount);
        clearBoard();
        playButton.clearAnimation();
        setHintEnabled(true);
        setAutoCompleteVisible(false);
        setMoveCount(0);
        setTime(0);
        setScore(0);
    }

    @Override
    public void animateMove(Klondike klondike, List<Card> cards, int duration, final Position moveTo, int index, final int receiver) {
        // Targets cover every card and flying card for the new game state, and then the moved
        // cards are raised above all others, with the visible flying cards raised above those.
        LinkedHashMap<View, Point> views = collectAllMoves(klondike, moveTo, index);
        int i;
        //show the moved cards on top
        for (Card card : cards) {
            CardImageView cardView = cardViews.get(card);
            cardView.setVisibility(View.VISIBLE);
            cardView.bringToFront();
            cardView.postInvalidate();
        }

        cardParent.postInvalidate();
        for (i = 0; i < 13; i++) {
            if (flyingCards[i] != null && flyingCards[i].getVisibility() == View.VISIBLE) {
                flyingCards[i].bringToFront();
            }
        }
        // Built with no views, because animateCardsTo hands over the moving views through
        // setViews. The end handler calls onCardMoved with the target and receiver. When
        // animateCardsTo ends it with a null animator there are no views to reset, so only the
        // presenter call runs.
        class MoveListener extends ViewResetListener {
            MoveListener(ArrayList<View> list) {
                super(list);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (animator != null) {
                    super.onAnimationEnd(animator);
                }
                KlondikeActivity.this.gamePresenter.onCardMoved(moveTo, receiver);
            }
        }

        // A receiver of 3, a tap move, allows the shortened duration in animateCardsTo.
        animateCardsTo(duration, views, new MoveListener(null), receiver == 3);
    }

    @Override
    public void showThemePicker(GameSettings settings) {
        // Kept in imagePicker so that onActivityResult can save a picked image to its paths and
        // reload it.
        imagePicker = new ThemePickerDialog(this, settings, this, handler, dialogListener, dialogListener);
        imagePicker.show();
    }

    @Override
    public void highlightCard(Card card) {
        CardHighlighter.highlight(this, cardViews.get(card), card.getSuit(), ScreenMetrics.isTabletLayout(this));
    }

    @Override
    public void showStatistics(DrawStat drawOne, DrawStat drawThree) {
        // Shows draw-one and draw-three statistics, and the reset action asks for confirmation
        // before the presenter resets anything.
        StatisticsDialog statsWindow = new StatisticsDialog(this, new StatisticsDialog.OnResetListener() {
            @Override
            public void onReset() {
                KlondikeActivity.this.showResetConfirm();
            }
        }, drawOne, drawThree);
        if (!isFinishing()) {
            statsWindow.show();
        }
    }

    @Override
    public void onCardBackChanged(String path) {
        gamePresenter.onCardBackChanged();
    }

    @Override
    public void showCardBack(String defaultName, String name) {
        InputStream stream;
        // A name starting with "userdefined" is read from app-private files. Any other name is a
        // drawable resource. If either is missing, the default card back is used and the theme is
        // saved again.
        if (!name.startsWith("userdefined")) {
            if (getResources().getIdentifier(name, "drawable", getPackageName()) != 0) {
                CardImageView.setCardBackFromStream(this, name, null);
            } else {
                CardImageView.setCardBackFromStream(this, defaultName, null);
                gamePresenter.resetCardBack();
            }
        } else {
            try {
                stream = openFileInput(name);
                CardImageView.setCardBackFromStream(this, name, stream);
                stream.close();
            } catch (FileNotFoundException e) {
                CardImageView.setCardBackFromStream(this, defaultName, null);
                gamePresenter.resetCardBack();
                e.printStackTrace();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
        // Every card view is redrawn to pick up the new back.
        refreshCards();
    }

    /**
     * Play the card animation over the given piles and restore the card views afterwards.
     */
    @Override
    public void playVictoryAnimation(ArrayList<ArrayList<Card>> piles) {
        // Each pile becomes a list of its card views in the same order, and that table is handed
        // to CardAnimations.create with the card and screen sizes.
        List<List<View>> table = new ArrayList<>();
        for (int i = 0; i < piles.size(); i++) {
            ArrayList<Card> pile = piles.get(i);
            List<View> entry = new ArrayList<>();
            for (Card card : pile) {
                entry.add(cardViews.get(card));
            }
            table.add(entry);
        }
        cardAnimation = CardAnimations.create(table, getCardWidth(), getCardHeight(), screenWidth, screenHeight, new AnimatorListener() {
            private boolean cancelled;

            private void restoreViews() {
                // Puts back rotation, a centred pivot, translation and scale on every animated
                // view 50 ms after the animation stops, raising each one in pile order.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        for (List<View> pile : table) {
                            for (View child : pile) {
                                child.setRotation(0.0f);
                                child.setPivotX(child.getWidth() / 2);
                                child.setPivotY(child.getHeight() / 2);
                                child.setTranslationX(0.0f);
                                child.setTranslationY(0.0f);
                                child.setScaleX(1.0f);
                                child.setScaleY(1.0f);
                                child.bringToFront();
                            }
                        }
                    }
                }, 50);
            }

            public void onAnimationCancel(Animator animation) {
                restoreViews();
                // Set after a cancel, so that an end callback that follows does not restore the
                // views a second time.
                cancelled = true;
            }

            public void onAnimationEnd(Animator animation) {
                KlondikeActivity.this.gamePresenter.onVictoryAnimationEnd();
                // The ad container is hidden when the animation starts and shown again when it
                // ends.
                KlondikeActivity.this.setAdVisible(true);
                if (!cancelled) {
                    restoreViews();
                }
            }

            public void onAnimationRepeat(Animator animation) {
            }

            public void onAnimationStart(Animator animation) {
                KlondikeActivity.this.setAdVisible(false);
            }
        });
        cardAnimation.start();
    }

    /**
     * Shake the given cards by rotating them back and forth.
     */
    @Override
    public void shakeCards(List<Card> cards) {
        // Rotates every given card through 0, 40, -40, 40, -40 and back to 0 degrees in 100 ms.
        // All views share one animator, so they swing together.
        List<CardImageView> stockViews = new ArrayList<>();
        for (Card card : cards) {
            stockViews.add(cardViews.get(card));
        }
        ValueAnimator rotationAnimation = ValueAnimator.ofFloat(0.0f, 40.0f, -40.0f, 40.0f, -40.0f, 0.0f);
        rotationAnimation.addUpdateListener(new AnimatorUpdateListener() {

            public void onAnimationUpdate(ValueAnimator animation) {
                for (CardImageView view : stockViews) {
                    view.setRotation((Float) animation.getAnimatedValue());
                }
            }
        });
        rotationAnimation.setDuration(100);
        rotationAnimation.start();
    }

    /**
     * Show the hint text for a move, then let the presenter run the move.
     */
    @Override
    public void showHintMove(final List<Card> cards, final Position to, final int index, int moveNumber, int moveCount) {
        String hintMoveText;
        // A move to the waste is shown as a draw hint. Other moves show the hint caption with
        // "moveNumber / moveCount", for example "2 / 5". After a 100 ms fade-in, onHintShown
        // receives the cards, the target and the index.
        if (to == Position.POS_WASTE) {
            hintMoveText = getString(R.string.hint_draw_card);
        } else {
            hintMoveText = getString(R.string.hintmove) + " " + moveNumber + " / " + moveCount;
        }
        hintLabel.setText(hintMoveText);
        ValueAnimator hintAnimator = ObjectAnimator.ofFloat(hintLabel, "alpha", 0.0f, 1.0f);
        hintAnimator.setDuration(100);
        hintAnimator.addListener(new AnimatorListener() {

            public void onAnimationCancel(Animator animation) {
            }

            public void onAnimationEnd(Animator arg0) {
                KlondikeActivity.this.gamePresenter.onHintShown(cards, to, index);
            }

            public void onAnimationRepeat(Animator animation) {
            }

            public void onAnimationStart(Animator animation) {
            }
        });
        hintAnimator.start();
    }

    @Override
    public void setAutoCompleteVisible(boolean visible) {
        autoCompleteButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public boolean isPlaying() {
        // Touch handling asks this before any drag or tap is acted on.
        return gamePresenter.canInteract();
    }

    /**
     * Pass a dropped or tapped card view on to the presenter.
     */
    public boolean onCardDropped(CardImageView view, boolean dragged) {
        return gamePresenter.onCardTouched(view, dragged);
    }

    public CardImageView getCardView(Card card) {
        return cardViews.get(card);
    }

    public void stopHint() {
        gamePresenter.stopHint();
    }

    @Override
    public void playSound(int sound) {
        if (soundPool != null) {
            // Plays at full volume on both channels, priority 1, with no loop and normal rate. A
            // key other than 1 to 3 looks up sample id 0 from the SparseIntArray.
            soundPool.play(soundIds.get(sound), 1, 1, 1, 0, 1);
        }
    }

    @Override
    public void restoreGame(Klondike klondike) {
        // Placeholders are created first, then any missing card views, and then the placeholders
        // move to their slots in 10 ms.
        createPiles();
        ensureCardViews(klondike);
        animateCardsTo(10, getPilePositions(), null, false);
    }

    /**
     * Show glowing copies of the given cards.
     */
    @Override
    public void glowCards(List<Card> cards) {
        // The flying copies appear over the cards first, and the glow then pulses only the first
        // cards.size() of them.
        showFlyingCards(cards);
        // The glow repeats without end, so this set ends only when cancelled, as in
        // cancelHintAnimation. Its end listener then clears the flying cards.
        final int flyingCardCount = cards.size();
        ValueAnimator glowAnimation = ValueAnimator.ofFloat(0.0f, 1.0f);
        glowAnimation.addUpdateListener(new AnimatorUpdateListener() {

            public void onAnimationUpdate(ValueAnimator animation) {
                for (int i = 0; i < flyingCardCount; i++) {
                    flyingCards[i].setGlowAlpha(((Float) animation.getAnimatedValue()));
                }
            }
        });
        glowAnimation.setRepeatCount(ValueAnimator.INFINITE);
        glowAnimation.setDuration(800);
        // createAnimatorSet marks the presenter busy when the set starts, and clears the busy mark
        // and the flying cards when it ends.
        currentAnimation = createAnimatorSet();
        currentAnimation.play(glowAnimation);
        currentAnimation.start();
    }

    @Override
    public void onGameBackChanged(String filename) {
        gamePresenter.onBackgroundChanged();
    }

    @Override
    public void showBackground(String defaultName, String name) {
        // A user-defined background is decoded sampled to the screen width in both dimensions. If
        // a resource name is not found, the default one is used and the background is saved again.
        if (name.startsWith("userdefined")) {
            try {
                InputStream stream;
                stream = openFileInput(name);
                Bitmap bitmap = BitmapLoader.decodeSampled(stream, (int) screenWidth, (int) screenWidth);
                setBoardBackground(new BitmapDrawable(getResources(), bitmap));
                stream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                gamePresenter.resetBackground();
            } catch (IOException e) {
            }
        } else {
            // A resource name that resolves to id 0 does not exist, so the default name's id is
            // used and the presenter resets the stored background.
            int resId = getResources().getIdentifier(name, "drawable", getPackageName());
            if (resId == 0) {
                resId = getResources().getIdentifier(defaultName, "drawable", getPackageName());
                gamePresenter.resetBackground();
            }
            setBoardBackground(ContextCompat.getDrawable(this, resId));
        }
    }

    @Override
    public void setLeftHand(boolean leftHand) {
        // Rebuilds the slot layout from the current metrics for the chosen hand, and reorders the
        // option bar to match.
        slotCalculator = PileLayout.create(pileMetrics, leftHand);
        populateOptionBar(leftHand);
    }

    @Override
    public void showSettingsDialog(GameSettings currentSettings) {
        // Each settings callback passes its new value straight to the presenter, except help,
        // which opens the rules dialog here.
        SettingsDialog.SettingsListener listener = new SettingsDialog.SettingsListener() {

            @Override
            public void onHelp() {
                KlondikeActivity.this.showRules();
            }

            @Override
            public void onDraw3Changed(boolean drawThree) {
                KlondikeActivity.this.gamePresenter.setDrawThree(drawThree);
            }

            @Override
            public void onStats() {
                KlondikeActivity.this.gamePresenter.showStatistics();
            }

            @Override
            public void onSoundChanged(boolean isOn) {
                KlondikeActivity.this.gamePresenter.setSoundOn(isOn);
            }

            @Override
            public void onTimeChanged(boolean show) {
                KlondikeActivity.this.gamePresenter.setTimeMoves(show);
            }

            @Override
            public void onOrientChanged(boolean lock) {
                KlondikeActivity.this.gamePresenter.setOrientationLock(lock);
            }

            @Override
            public void onTapMoveChanged(boolean tapMove) {
                KlondikeActivity.this.gamePresenter.setTapMove(tapMove);
            }

            @Override
            public void onHintChanged(boolean hints) {
                KlondikeActivity.this.gamePresenter.setHints(hints);
            }

            @Override
            public void onLeftHandChanged(boolean leftHand) {
                KlondikeActivity.this.gamePresenter.setLeftHand(leftHand);
            }

            @Override
            public void onVictoryChanged(boolean isOn) {
                KlondikeActivity.this.gamePresenter.setVictoryAnimation(isOn);
            }
        };
        new SettingsDialog(this, currentSettings, listener, dialogListener, dialogListener).show();
    }

    @Override
    public boolean isOverPile(CardImageView imageView) {
        // In portrait, a card counts when its vertical centre is above the status height plus one
        // card height and the fan offset. In landscape, its horizontal centre is checked against
        // the layout's x ranges.
        if (isPortrait()) {
            return imageView.getTop() + imageView.getHeight() / 2 < getStatusHeight() + getCardHeight() + pileMetrics.getFanOffset();
        } else {
            float centreX = imageView.getLeft() + imageView.getWidth() / 2;
            return slotCalculator.containsX(centreX);
        }
    }

    @Override
    public CardImageView getTableauView(int pile) {
        return tableauPiles[pile];
    }

    @Override
    public void placeCards(Klondike klondike) {
        // Lays every card, flying card and placeholder at its target at once, with no animation.
        // The pile placeholders are merged in last.
        LinkedHashMap<View, Point> startViews = collectAllMoves(klondike, Position.POS_NONE, -1);
        startViews.putAll(getPilePositions());
        for (Entry<View, Point> entry : startViews.entrySet()) {
            Point destPoint = entry.getValue();
            View child = entry.getKey();
            child.layout(destPoint.x, destPoint.y, destPoint.x + child.getWidth(), destPoint.y + child.getHeight());
        }
    }

    @Override
    public void showFlyingCards(List<Card> cards) {
        // Fills flying cards from index 0 with new Cards copying rank, suit and face, so none of
        // them is a key of cardViews. More than 13 cards would run past the array. Each copy is
        // laid over its real card.
        for (int i = 0; i < cards.size(); i++) {
            Card card = cards.get(i);
            Card drawCard = new Card(card.getRank(), card.getSuit());
            drawCard.setFaceUp(card.isFaceUp());
            flyingCards[i].setNewCard(drawCard);
            flyingCards[i].setVisibility(View.VISIBLE);
            CardImageView cardView = cardViews.get(card);
            placeCardOn(flyingCards[i], cardView);
        }
    }

    @Override
    public void showRatingPrompt(boolean suggest) {
        AlertDialog dialog;
        // suggest chooses the dialog with rate, suggest and later options; otherwise the dialog
        // has rate and later. Later and cancel both lead to onShowResult, and rating passes false
        // from the suggest dialog and true from the remind dialog.
        if (suggest) {
            dialog = PromptDialog.buildSuggestDialog(this, new PromptDialog.PromptListener() {
                @Override
                public void onRate() {
                    gamePresenter.rateApp(false);
                }

                @Override
                public void onSuggest() {
                    gamePresenter.sendSupportEmail();
                }

                @Override
                public void onLater() {
                    gamePresenter.onShowResult();
                }
            });
        } else {
            dialog = RemindDialog.buildRemindDialog(this, new RemindDialog.RemindListener() {
                @Override
                public void onRate() {
                    gamePresenter.rateApp(true);
                }

                @Override
                public void onLater() {
                    gamePresenter.onShowResult();
                }
            });
        }
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                gamePresenter.onShowResult();
            }
        });
        dialog.show();
    }

    @Override
    public boolean tryShowInterstitial() {
        // With ads blocked no interstitial is tried; otherwise the Chartboost switch from AdConfig
        // is passed on.
        return isAdBlocked() ? false : adScheduler.tryShowAd(AdConfig.getInstance().isChartboostEnabled());
    }

    @Override
    public CardImageView getFoundationView(int toPile) {
        return foundationPiles[toPile];
    }

    @Override
    public void clearBoard() {
        // Stacks every card view on the stock slot by layout; translations are not changed.
        Point pos = getStockPosition();
        for (Entry<Card, CardImageView> entry : cardViews.entrySet()) {
            CardImageView cardView = entry.getValue();
            cardView.layout(pos.x, pos.y, pos.x + cardView.getWidth(), pos.y + cardView.getHeight());
            cardView.requestLayout();
        }
    }

    @Override
    public void setHintEnabled(boolean enabled) {
        // The icon is sized before the enabled state changes, as in setUndoEnabled.
        setButtonIconSize(hintButton);
        hintButton.setEnabled(enabled);
    }

    @Override
    public void pulsePlayButton() {
        // Scales the play button to 108% about its centre over 500 ms and back, repeating until
        // bindGame or another pulse clears it.
        Animation anim = new ScaleAnimation(1.0f, 1.08f, 1.0f, 1.08f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(500);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        playButton.clearAnimation();
        playButton.setAnimation(anim);
        playButton.animate();
    }

    @Override
    public void onCardFaceChanged(int cardStyle) {
        gamePresenter.refreshCards(cardStyle);
    }

    @Override
    public void setUndoEnabled(boolean enabled) {
        setButtonIconSize(undoButton);
        undoButton.setEnabled(enabled);
    }

    @Override
    public void glowStock() {
        // Flying card 0 is given a null card and placed over the stock placeholder. Its glow
        // pulses every 800 ms until the set is cancelled.
        flyingCards[0].setNewCard(null);
        flyingCards[0].setVisibility(View.VISIBLE);
        placeCardOn(flyingCards[0], stockPile);
        ValueAnimator showAnimation = ValueAnimator.ofFloat(0.0f, 1.0f);
        showAnimation.addUpdateListener(new AnimatorUpdateListener() {

            public void onAnimationUpdate(ValueAnimator animation) {
                flyingCards[0].setGlowAlpha(((Float) animation.getAnimatedValue()));
            }
        });
        showAnimation.setRepeatCount(ValueAnimator.INFINITE);
        showAnimation.setDuration(800);
        currentAnimation = createAnimatorSet();
        currentAnimation.play(showAnimation);
        currentAnimation.start();
    }

    @Override
    public void setMoveCount(int moves) {
        moveLabel.setText(String.format(moveLabelFormat, moves));
    }

    @Override
    public void setTimeVisible(boolean visible) {
        timeLabel.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void showNoMoreMoves() {
        showOptionDialog(getString(R.string.title_information), R.layout.dialog_new_game_no_move, 0);
    }

    @Override
    public void setScore(int score) {
        scoreLabel.setText(String.format(scoreLabelFormat, score));
    }

    @Override
    public void setMovesVisible(boolean visible) {
        moveLabel.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void showRecycleHint() {
        // Flying card 0, with a null card, is placed over the stock and fades with alpha 0, 1, 0
        // over the hint text's 1700 ms. Both animators run in one set, so its end clears the
        // flying card and the busy mark.
        flyingCards[0].setNewCard(null);
        flyingCards[0].setVisibility(View.VISIBLE);
        placeCardOn(flyingCards[0], stockPile);
        ValueAnimator hintAnimator = createHintAnimator(getString(R.string.hint_recycle_card));
        ObjectAnimator showAnimation = ObjectAnimator.ofFloat(flyingCards[0], "alpha", 0.0f, 1.0f, 0.0f);
        showAnimation.setDuration(hintAnimator.getDuration());
        currentAnimation = createAnimatorSet();
        currentAnimation.playTogether(hintAnimator, showAnimation);
        currentAnimation.start();
    }

    @Override
    public void setScreenOrientation(int orientation) {
        setRequestedOrientation(orientation);
    }

    public AnimatorSet createAnimatorSet() {
        // Cancelling an Animator also calls onAnimationEnd, so a cancel from cancelHintAnimation
        // clears busy and the flying cards as well.
        AnimatorSet set = new AnimatorSet();
        set.addListener(new AnimatorListener() {

            public void onAnimationCancel(Animator animation) {
            }

            public void onAnimationEnd(Animator animation) {
                KlondikeActivity.this.gamePresenter.clearBusy();
                KlondikeActivity.this.clearFlyingCards();
            }

            public void onAnimationRepeat(Animator animation) {
            }

            public void onAnimationStart(Animator animation) {
                KlondikeActivity.this.gamePresenter.markBusy();
            }
        });
        return set;
    }

    @Override
    public void setTime(int seconds) {
        // For example, 125 seconds is passed as 2 and 5.
        timeLabel.setText(String.format(timeLabelFormat, seconds / 60, seconds % 60));
    }

    @Override
    public void showNewGameDialog() {
        showOptionDialog(getString(R.string.new_game_title), R.layout.dialog_new_game, 0);
    }

    @Override
    public void stopVictoryAnimation() {
        stopCardAnimation();
    }

    @Override
    public Map<Card, CardImageView> getCardViews() {
        return cardViews;
    }

    @Override
    public void removeCardViews() {
        // Every child of cardParent is removed, placeholders and flying cards included, and the
        // shared bitmaps are released.
        cardViews.clear();
        cardParent.removeAllViews();
        CardImageView.recycleSharedBitmaps();
    }

    @Override
    public void showDrawThreeNotice() {
        View content = LayoutInflater.from(this).inflate(R.layout.notice_difficulty_mode, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(content).create();
        content.findViewById(R.id.tvOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        showDialogSafely(dialog);
    }

    @Override
    public void onCardBackReset() {
        // Request code 5001 picks a card back; onActivityResult uses it to choose the size and the
        // target path.
        pickImage(5001);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        int reqWidth;
        int reqHeight;
        // Only successful results for 5001 or 5002 are handled. A card back is decoded to about
        // 104 by 145 pixels. The bitmap is saved to the picker's path and reloaded there, and only
        // when decoding succeeded and the theme picker has been opened.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && (requestCode == 5002 || requestCode == 5001)) {
            Uri uri = data.getData();
            if (requestCode == 5002) {
                reqWidth = 600;
                reqHeight = 600 * ScreenMetrics.getScreenHeight(this) / ScreenMetrics.getScreenHeight(this);
            } else {
                reqWidth = 104;
                reqHeight = 145;
            }
            Bitmap bitmap = com.zhongbo.common.util.image.ImageUtils.decodeBitmap(
                    com.zhongbo.common.util.image.ImageUtils.getPath(uri, this), reqWidth, reqHeight);
            if (bitmap != null && imagePicker != null) {
                String path;
                if (requestCode == 5001) {
                    path = imagePicker.getCardBackPath();
                } else {
                    path = imagePicker.getGameBackPath();
                }
                com.zhongbo.common.util.image.ImageUtils.saveBitmap(bitmap, path, this);
                if (requestCode == 5001) {
                    imagePicker.reloadCardBack();
                } else {
                    imagePicker.reloadGameBack();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // When the ad library does not handle the back press, a quit confirmation is shown instead
        // of closing.
        if (!Chartboost.onBackPressed()) {
            showQuitPopup();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // On an orientation change, the result dialog is closed, screen and metrics are rebuilt as
        // in setupBoard with the current status height, and the presenter redraws. orientation is
        // saved last, and the banner is refreshed after 500 ms. Other configuration changes only
        // resize the icons.
        if (newConfig.orientation != orientation) {
            if (helpDialog != null && helpDialog.isShowing()) {
                helpDialog.close();
            }
            measureScreen();
            pileMetrics = PileMetrics.create(screenWidth, screenHeight, getStatusHeight(), newConfig.orientation);
            pileMetrics.layout();
            slotCalculator.setMetrics(pileMetrics);
            computeCardSize();
            adScheduler.setOrientation(newConfig.orientation);
            handler.postDelayed(new Runnable() {
                public void run() {
                    KlondikeActivity.this.refreshAdView();
                }
            }, 500);
            gamePresenter.redrawBoard();
            layoutOptionBar();
            orientation = newConfig.orientation;
        } else {
            refreshButtonIcons();
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Override onCreate to perform work for each game, like registering button event handlers and initializing icons
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: preferences before anything reads "adblk", the handler before
        // anything posts to it, the presenter before initViews and initState, and initState before
        // the posted setupBoard can run.
        super.onCreate(savedInstanceState);
        userSettings = getSharedPreferences("user_setting", MODE_PRIVATE);
        setContentView(R.layout.activity_klondike);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        handler = new Handler(Looper.getMainLooper()) {

            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 10) {
                    setAdShown(true);
                }
            }
        };
        gamePresenter = new GamePresenter(this, this);
        initViews();
        initState();
        setupAdScheduler();

        connectTapjoy();
        setupPushNotice();
    }

    @Override
    protected void onDestroy() {
        // The shared bitmaps and every card face are recycled, the update reminder stopped and the
        // sounds released before super.onDestroy.
        CardImageView.recycleSharedBitmaps();
        Iterator<Entry<Card, CardImageView>> it = cardViews.entrySet().iterator();
        while (it.hasNext()) {
            it.next().getValue().recycleFace();
        }
        stopReminder();
        if (soundPool != null) {
            soundPool.release();
        }
        super.onDestroy();
        Chartboost.onDestroy(this);
    }

    @Override
    protected void onPause() {
        // Stops any victory animation and pauses the presenter's timer, which onResume starts
        // again.
        super.onPause();
        Chartboost.onPause(this);
        stopCardAnimation();

        gamePresenter.pauseTimer();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a single granted result for code 100 opens the gallery, reusing the request code
        // saved by pickImage; a denial does nothing.
        if (requestCode == 100 && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), pendingImageRequest);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Chartboost.onResume(this);
        gamePresenter.resumeTimer();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Tapjoy.onActivityStart(this);
        Chartboost.onStart(this);
        FlurryAgent.onStartSession(this);
    }

    @Override
    protected void onStop() {
        // The game is saved before the activity stops.
        gamePresenter.saveGame();
        super.onStop();
        Tapjoy.onActivityStop(this);
        Chartboost.onStop(this);
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onGameBackReset() {
        // Request code 5002 picks a game background.
        pickImage(5002);
    }

    @Override
    public void cancelHintAnimation() {
        // Flying cards are cleared even when no set is running, for example after showFlyingCards
        // without a glow.
        if (currentAnimation != null && currentAnimation.isRunning()) {
            currentAnimation.cancel();
        }
        clearFlyingCards();
    }

    public void refreshCards() {
        // Only redraws; refreshCardFaces also rebuilds each face first.
        for (Entry<Card, CardImageView> entry : cardViews.entrySet()) {
            entry.getValue().postInvalidate();
        }
    }

    @Override
    public void refreshCardFaces() {
        for (Entry<Card, CardImageView> entry : cardViews.entrySet()) {
            CardImageView cardImageView = entry.getValue();
            cardImageView.refreshFace();
            cardImageView.postInvalidate();
        }
    }

    public boolean isGameFinished() {
        return gamePresenter.isGameWon();
    }

    public int getCardOverlap() {
        // The fan step, rounded down to whole pixels.
        return (int) pileMetrics.getStepY();
    }

    public boolean isBusy() {
        return gamePresenter.isBusy();
    }

    public Klondike getGame() {
        return gamePresenter.getGame();
    }

    public void setupPushNotice() {

        // Schedules a local notification with the push text and a delay argument of 5 * 24 * 60 *
        // 60 * 1000 = 432000000 ms, five days, which fits in an int. It is skipped when
        // Build.MANUFACTURER matches the name checked here.
        if (!android.os.Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
            NotificationHelper notificationHelper = new NotificationHelper(this);
            notificationHelper.scheduleNotification(notificationHelper.
                    buildNotification(getResources().getString(R.string.notification_push)), 5 * 24 * 60 * 60 * 1000, 1);
        }
    }

    /**
     * setIdle(true) is called while a dialog shows and setIdle(false) when it is dismissed.
     */
    private class DialogShowDismissListener implements DialogInterface.OnDismissListener, DialogInterface.OnShowListener {
        private DialogShowDismissListener() {
        }

        public void onDismiss(DialogInterface dlg) {
            gamePresenter.setIdle(false);
        }

        public void onShow(DialogInterface dlg) {
            gamePresenter.setIdle(true);
        }
    }

    /**
     * Each option button hides the banner for 3 seconds, then dispatches to the presenter by view
     * id.
     */
    private class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            hideAdsTemporarily();
            switch (v.getId()) {
                case R.id.btn_undo:
                    gamePresenter.undo();
                    break;
                case R.id.btn_themes:
                    gamePresenter.showThemes();
                    break;
                case R.id.btn_hint:
                    gamePresenter.requestHint();
                    break;
                case R.id.btn_setting:
                    gamePresenter.openSettingsDialog();
                    break;
                case R.id.btn_play:
                    gamePresenter.showNewGameDialog();
                    break;
                default:
                    break;
            }
        }
    }

}
