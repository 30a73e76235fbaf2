/*
 * Shows a grid of picture choices for either the table background or the card back, and saves the
 * chosen name into GameSettings. The constructor reads the list of names from a plist raw
 * resource. populate then creates one PicView per name plus one trailing extra tile, layoutViews
 * places them in columns once the container has a width, and taps come back through onPicSelected.
 * The last name in the list is the slot for a user picture, which is loaded from a private file
 * when settings say one exists. Background changes are reported to the Listener, while card back
 * changes are only saved.
 */
package com.CylaRia.card.solitaire.view;

import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.CylaRia.card.solitaire.activity.KlondikeActivity;
import com.CylaRia.card.solitaire.game.GameSettings;
import com.CylaRia.card.solitaire.util.PlistParser;
import com.CylaRia.card.solitaire.util.ScreenMetrics;
import com.CylaRia.solitaire.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class PicSelector implements PicView.OnPicSelectListener {
    private KlondikeActivity activity;
    private GameSettings settings;
    private PicView.PicType type;
    private HashMap<String, Object> picMap = null;
    private ArrayList<String> picNames = null;
    private FrameLayout container;
    private String selectedName;
    private ArrayList<PicView> picViews;
    private boolean hasCustom;
    private Listener listener;
    private int itemWidth, itemHeight, gapX, gapY;

    public PicSelector(KlondikeActivity activity, FrameLayout container,
                       PicView.PicType t, GameSettings settings, Listener listener) {
        this.container = container;
        this.activity = activity;
        this.settings = settings;
        this.type = t;
        this.listener = listener;
        parseConfig();
    }

    /**
     * Picks the background or cardback plist by type and parses it with PlistParser. On any parser
     * or I/O error it returns early, and picMap and picNames stay null.
     */
    private void parseConfig() {
        final SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        SAXParser parser;
        final PlistParser plistParser = new PlistParser();

        try {
            parser = parserFactory.newSAXParser();
            InputStream is = activity.getResources().openRawResource(
                    type == PicView.PicType.PIC_BACKGROUND ? R.raw.background : R.raw.cardback);
            if (is == null) {
                return;
            }
            try {
                parser.parse(is, plistParser);
            } finally {
                is.close();
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            return;
        } catch (SAXException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        picMap = plistParser.getResult();

        picNames = new ArrayList<String>();
        // Reads the keys "0" to size-1 in order, so the plist must number its entries
        // consecutively from "0" for picNames to keep that order.
        for (int i = 0; i < picMap.size(); i++) {
            picNames.add(picMap.get(String.valueOf(i)).toString());
        }
    }

    /**
     * Must run after parseConfig has succeeded and before layoutViews, which needs the views and
     * the item and gap sizes set here.
     */
    public void populate() {
        if (type == PicView.PicType.PIC_CARDBACK) {
            selectedName = settings.getCardBack();
            hasCustom = settings.isUserDefinedBackcard();
        } else {
            selectedName = settings.getBackground();
            hasCustom = settings.isUserDefinedBackground();
        }

        if (ScreenMetrics.isTabletLayout(activity)) {
            itemWidth = ScreenMetrics.dpToPx(activity, 80);
            itemHeight = ScreenMetrics.dpToPx(activity, 120);
            gapX = ScreenMetrics.dpToPx(activity, 30);
            gapY = ScreenMetrics.dpToPx(activity, 20);

        } else {
            itemWidth = ScreenMetrics.dpToPx(activity, 60);
            itemHeight = ScreenMetrics.dpToPx(activity, 80);
            gapX = ScreenMetrics.dpToPx(activity, 30);
            gapY = ScreenMetrics.dpToPx(activity, 10);

        }

        picViews = new ArrayList<>();
        for (int i = 0; i < picMap.size(); i++) {
            // Each view starts off screen at -900,-900 with the final tile size, and layoutViews
            // later gives it its real position.
            PicView picView = new PicView(activity, new Rect(-900,-900,itemWidth - 900, itemHeight - 900), 0);
            if (i + 1 == picNames.size()) {
                //last item is the custom picture, loaded from file once one is set
                if (hasCustom) {
                    picView.setImage(picNames.get(picNames.size() - 1), true, i, type);
                } else {
                    picView.setImage("custom_bg", false, i, type);
                }
            }
            else {
                if (type == PicView.PicType.PIC_BACKGROUND) {
                    // Background thumbnails use a separate resource named with a _small suffix,
                    // while card backs reuse the full name.
                    picView.setImage(picNames.get(i) + "_small", false, i, type);
                } else {
                    picView.setImage(picNames.get(i), false, i, type);
                }
            }
            picView.setCheck(false);
            picView.setPicViewSelectListener(this);
            picViews.add(picView);
            container.addView(picView);
        }
        // Adds one more tile beyond the plist entries, with index picNames.size(). It stays
        // invisible until a custom picture exists, and tapping it fires onPictureReset.
        PicView picView = new PicView(activity, new Rect(-900,-900,itemWidth - 900, itemHeight - 900), 0);
        picView.setImage("custom_bg", false, picNames.size(), type);
        picView.setCheck(false);
        picView.setPicViewSelectListener(this);
        picViews.add(picView);
        container.addView(picView);
        if (!hasCustom) {
            picView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPicSelected(PicView.PicType t, int idx) {
        // Tapping the custom slot before a custom picture exists, or tapping the trailing extra
        // tile, fires onPictureReset and changes neither the check marks nor the settings.
        if ((idx == picNames.size() - 1 && !hasCustom) || idx == picNames.size()){
            if (listener != null) {
                listener.onPictureReset(t);
            }
            return;
        }
        // Only the tile whose stored index equals idx gets the check mark, and each tile is
        // redrawn so the old mark disappears.
        for (int j = 0; j < picViews.size(); j++) {
            PicView picView = picViews.get(j);
            if (picView.getIdx() == idx) {
                picView.setCheck(true);
            } else {
                picView.setCheck(false);
            }
            picView.postInvalidate();
        }
        selectedName = picNames.get(idx);
        if (t == PicView.PicType.PIC_CARDBACK) {
            settings.setCardBack(selectedName);
        } else {
            settings.setBackground(selectedName);
        }
        // Card back choices are saved above but not reported to the listener.
        if (listener != null && t == PicView.PicType.PIC_BACKGROUND) {
            listener.onPictureChanged(t, selectedName);
        }
    }

    /**
     * The container must already be measured at least one cell wide, because zero columns would
     * divide by zero below.
     */
    public void layoutViews() {
        ViewGroup.LayoutParams params = container.getLayoutParams();

        int cellWidth = itemWidth + gapX;
        int cellHeight = itemHeight + gapY;
        //calculate columns
        int cols = container.getWidth() / cellWidth;
        int colWidth = container.getWidth() / cols;
        // Leftover width in each column is split evenly on both sides of the tile. For example, a
        // width of 400 px with itemWidth 60 and gapX 30 gives cellWidth 90, cols 4, colWidth 100
        // and extraGap 10, so the tile with index 5 sits in column 1, row 1, with left 100 + 15 +
        // 5 = 120.
        int extraGap = colWidth - cellWidth;
        // Rounds up, so 9 tiles in 4 columns need 3 rows.
        int rows = ((picViews.size() + cols - 1) / cols);
        container.setMinimumHeight(rows * cellHeight);
        // Relies on picViews and picNames sharing positions. A name that is not in the list leaves
        // every tile unchecked.
        int checkidx = picNames.indexOf(selectedName);
        if (checkidx >= 0) {
            picViews.get(checkidx).setCheck(true);
        }
        for (int i = 0; i < picViews.size(); i++) {
            PicView picView = picViews.get(i);
            int idx = picView.getIdx();
            picView.layout(idx%cols * colWidth + gapX / 2 + extraGap/2,
                    idx/cols * cellHeight + gapY /2,
                    idx%cols * colWidth + gapX / 2 + extraGap/2 + itemWidth,
                    idx/cols * cellHeight + gapY /2 + itemHeight);
            picView.postInvalidate();
        }
    }

    public void recycleImages() {
        for (int i = 0; i < picViews.size(); i++) {
            PicView pv = picViews.get(i);
            if (pv != null) {
                pv.clearImage();
            }
        }
    }

    /**
     * The last plist name, which also serves as the private file name of the custom picture.
     */
    public String lastName() {
        return picNames.get(picNames.size() - 1);
    }

    /**
     * Called once a custom picture is stored under lastName(). selectedName must be in picNames,
     * because its tile is unchecked by position.
     */
    public void selectCustom() {
        int lastIdx = picNames.indexOf(selectedName);
        picViews.get(lastIdx).setCheck(false);
        picViews.get(lastIdx).postInvalidate();
        //set custom picture as current selection
        selectedName = lastName();
        if (type == PicView.PicType.PIC_CARDBACK) {
            settings.setCardBack(selectedName);
            settings.markUserDefinedBackcard();
        } else {
            settings.setBackground(selectedName);
            settings.markUserDefinedBackground();
        }
        hasCustom = true;
        // Reloads the custom slot from file so a newly saved picture replaces the placeholder,
        // then makes the trailing extra tile visible.
        PicView picView = picViews.get(picNames.size() - 1);
        picView.setCheck(true);
        picView.setImage(selectedName, true, picNames.size() - 1, type);
        Log.i("debug", "l: " + picView.getLeft() + "t: " + picView.getTop() + "w: " + picView.getWidth()
        + " h: " + picView.getHeight());
        picView.postInvalidate();
        picViews.get(picViews.size() - 1).setVisibility(View.VISIBLE);
        if (listener != null && type == PicView.PicType.PIC_BACKGROUND) {
            listener.onPictureChanged(type, selectedName);
        }
    }

    public interface Listener {
        void onPictureReset(PicView.PicType t);
        void onPictureChanged(PicView.PicType t, String picName);
    }
}
