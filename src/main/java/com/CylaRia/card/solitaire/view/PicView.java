/*
 * Displays one selectable picture tile. It places itself through FrameLayout margins taken from
 * the given bounds, loads its image from a named drawable or a private file, and draws a shared
 * check mark over its top-right corner while checked. Each touch-down broadcasts the tile index
 * locally under an action chosen by type, then calls the select listener and plays a short fade.
 */
package com.CylaRia.card.solitaire.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatImageView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import com.CylaRia.card.solitaire.util.BitmapLoader;

import java.io.FileNotFoundException;

public class PicView extends AppCompatImageView implements View.OnTouchListener {
    /**
     * Shared by all tiles. It is rebuilt, and the old one recycled, whenever a tile of a different
     * height is constructed.
     */
    private static Bitmap checkBitmap = null;
    private int index;
    private boolean checked;
    private PicType type;
    private OnPicSelectListener listener;
    private Rect tmpRect;

    public PicView(Context context, Rect bounds, float zoom) {
        super(context);
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(bounds.right - bounds.left, bounds.bottom - bounds.top);
        layoutParams.leftMargin = bounds.left;
        layoutParams.topMargin = bounds.top;
        setLayoutParams(layoutParams);
        setOnTouchListener(this);

        // The check mark is a square one third of the tile height, for example 40 px for a 120 px
        // tile.
        int checkHeight = (int)((bounds.bottom - bounds.top)/3.0f);
        if (checkBitmap == null || checkBitmap.getHeight() != checkHeight) {
            if (checkBitmap != null) {
                checkBitmap.recycle();
            }
            checkBitmap = CardImageView.loadScaledDrawable(getContext(), "gou", checkHeight, checkHeight);

        }

        tmpRect = new Rect();
    }

    public void clearImage() {
        // Only a live bitmap is recycled, so a recycled or missing one leaves the view untouched.
        BitmapDrawable bmpDrawable  = ((BitmapDrawable) getDrawable());
        if (bmpDrawable != null && bmpDrawable.getBitmap() != null && !(bmpDrawable.getBitmap().isRecycled())) {
            bmpDrawable.getBitmap().recycle();
            setImageBitmap(null);
        }
    }

    /**
     * Scales the image to the width and height of the layout params set in the constructor. A
     * missing file only prints the trace and keeps the previous image, but index and type are
     * stored even then.
     */
    public void setImage(String name, boolean isFileName, int idx, PicType t) {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (isFileName) {
            //try to load from file
            try {
                setImageBitmap(BitmapLoader.decodeSampled(getContext().openFileInput(name),
                        layoutParams.width, layoutParams.height));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            setImageBitmap(CardImageView.loadScaledDrawable(getContext(), name, layoutParams.width, layoutParams.height));
        }
        this.index = idx;
        this.type = t;
    }

    public int getIdx() {
        return index;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (checked && checkBitmap != null) {
            canvas.getClipBounds(tmpRect);
            int stateCount = canvas.getSaveCount();
            canvas.save();
            // Shifts the mark so that a third of it hangs past the right edge and above the top.
            // For a 40 px mark in an 80 px wide clip, x is 80 - 26.67 = 53.33 and y is -13.
            canvas.translate(tmpRect.right - tmpRect.left - checkBitmap.getWidth() * 2.0f / 3, -checkBitmap.getHeight() / 3 );
            canvas.clipRect(0,0, checkBitmap.getWidth(), checkBitmap.getHeight());
            canvas.drawBitmap(checkBitmap,0,0,null);
            // Restoring to the saved count undoes both the translate and the clip before anything
            // else is drawn.
            canvas.restoreToCount(stateCount);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN: {
            if (type == PicType.PIC_BACKGROUND) {
                final Intent intent = new Intent("backgroundpic");
                intent.putExtra("selectidx", index);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            } else if (type == PicType.PIC_CARDBACK) {
                final Intent intent = new Intent("cardbackpic");
                intent.putExtra("selectidx", index);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }
            if (listener != null) {
                listener.onPicSelected(type, index);
            }
            AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.8f);
            alpha.setDuration(200);
            startAnimation(alpha);
            break;
        }
        case MotionEvent.ACTION_UP: {
            AlphaAnimation alpha = new AlphaAnimation(0.8f, 1.0f);
            alpha.setDuration(200);
            startAnimation(alpha);
            break;
        }
        }

        // Returning true consumes ACTION_DOWN, which is what makes the view receive the matching
        // ACTION_UP for the fade back.
        return true;
    }

    public void setCheck(boolean checked) {
        this.checked = checked;
    }

    public void setPicViewSelectListener(OnPicSelectListener listener) {
        this.listener = listener;
    }

    public enum PicType {
        PIC_BACKGROUND, PIC_CARDBACK;
    }

    public interface OnPicSelectListener {
        void onPicSelected(PicType type, int idx);
    }
}
