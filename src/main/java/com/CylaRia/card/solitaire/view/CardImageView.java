package com.CylaRia.card.solitaire.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.CylaRia.card.solitaire.activity.KlondikeActivity;
import com.CylaRia.card.solitaire.model.Card;
import com.CylaRia.card.solitaire.model.Card.PileType;
import com.CylaRia.card.solitaire.util.BitmapLoader;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * The static bitmaps are shared by all views and freed together by recycleSharedBitmaps();
 * faceBitmap belongs to one view, except on foundation placeholders, which show the shared
 * foundation bitmap. setCardWidth() and setCardHeight() must run before images load,
 * or drawables keep their sampled size.
 */
@SuppressWarnings("WeakerAccess")
public class CardImageView extends AppCompatImageView {
    private Bitmap faceBitmap;
    private static Bitmap cardBackBitmap = null;
    private static Bitmap stockBitmap = null, emptyBitmap = null;
    private static Bitmap foundationBitmap = null;
    private static Bitmap glowBitmap = null;

    private static String cardBackName = "cardback1";
    private static int cardHeight;
    private static int cardWidth;
    private static float glowRadius;

    private Card card;
    private PileType cardType;
    private Paint glowPaint;

    private int glowAlpha = 255;
    private boolean glowing;

    public CardImageView(final Card card, final float left, final float top,
                         final float width, final float height, final Context context) {
        // The true (called with a Card) version of the CardImageView.
        // Takes a card and builds the image internally
        // Call with a card image location and set its position. The card name is
        // the resource to load.
        super(context);

        if (card != null) {
            faceBitmap = loadBitmap(card.getImageName());
            this.card = card;
            // Only empty cards get a paint, so setGlowAlpha() changes the glow of those alone.
            // Other glows draw at full alpha.
            glowPaint = this.card.isEmpty() ? new Paint() : null;
        } else {
            faceBitmap = loadEmptyTableau();
        }
        final FrameLayout.LayoutParams newLayoutParams = new FrameLayout.LayoutParams((int) width, (int) height);
        newLayoutParams.gravity = 6;
        this.setLayoutParams(newLayoutParams);
        this.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Bounds are set directly because CardDesktop does not lay out its children.
        this.layout((int) left, (int) top, (int) (left + width), (int) (top + height));

        this.setOnTouchListener(KlondikeActivity.dragListener);
    }

    // Constructor call for tableau and foundation piles, basically labels the
    // little grey boxes on the screen where piles of cards should go
    public CardImageView(final PileType type, final float width, final float height, final Context
            context) {
        super(context);
        cardType = type;
        if (type == PileType.TYPE_EMPTY) {
            faceBitmap = loadEmptyTableau();
        } else if (type == PileType.TYPE_STOCK) {
            faceBitmap = loadStockBitmap();
            // Only the stock placeholder takes touches; the other placeholders get no listener.
            this.setOnTouchListener(KlondikeActivity.dragListener);
        } else if (type == PileType.TYPE_FOUNDATION) {
            faceBitmap = loadFoundationBitmap();
        } else {
            faceBitmap = loadEmptyTableau();
        }

        FrameLayout.LayoutParams newLayoutParams = new FrameLayout.LayoutParams((int) width, (int) height);
        newLayoutParams.gravity = 6;
        this.setLayoutParams(newLayoutParams);
        this.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    public static float getGlowRadius() {
        return glowRadius;
    }

    /**
     * Rounds each axis ratio and keeps the smaller one. A 600x900 image for 200x200 gives
     * round(3.0)=3 and round(4.5)=5, so 3. A small ratio on one axis can round to 0, which the
     * decoder treats as 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        float originalWidth = options.outWidth;
        float originalHeight = options.outHeight;
        int inSampleSize = 1;

        if (originalHeight > reqHeight || originalWidth > reqWidth) {
            int heightRatio = Math.round(originalHeight / reqHeight);
            int widthRatio = Math.round(originalWidth / reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * The glow bitmap is the card grown by the glow radius on each side: a 100 px wide card has
     * radius 31 and a 162 px wide glow. It stays cached until recycled.
     */
    public static Bitmap getGlowBitmap(final Context ctx) {
        int glow = (int) CardImageView.getGlowRadius();
        // Glow bitmap is deliberately constructed to be bigger than the
        // standard card image,
        // so we can draw it outside the edges of the card.
        if (null == CardImageView.glowBitmap || CardImageView.glowBitmap.isRecycled()) {
            CardImageView.glowBitmap = CardImageView.loadScaledDrawable(ctx,
                    "bg_hint_glow", CardImageView.cardWidth + glow * 2, CardImageView.cardHeight
                            + glow * 2);
        }
        return CardImageView.glowBitmap;
    }

    final public static Bitmap loadDrawable(final Context ctx, final String name) {
        return loadScaledDrawable(ctx, name, CardImageView.cardWidth, CardImageView.cardHeight);
    }

    final public static Bitmap loadScaledDrawable(final Context ctx, final String name,
                                                  final int width,
                                                  final int height) {
        final Resources r = ctx.getResources();
        final int id = r.getIdentifier(name, "drawable", ctx.getPackageName());
        // Always sampled toward 200x200 first and then scaled to the requested size, so larger
        // cards are scaled up from the sample.
        Bitmap bmp = decodeSampledResource(ctx.getResources(), id, 200, 200);
        // With no card size set yet, the sampled bitmap is returned unscaled.
        if (width > 0 && height > 0) {
            try {
                // createScaledBitmap can hand back the source when the sizes match; this check
                // keeps recycle() from freeing the result.
                if (bmp.getWidth() != width || bmp.getHeight() != height) {
                    Bitmap newBmp = Bitmap.createScaledBitmap(bmp, width, height, true);
                    bmp.recycle();
                    bmp = newBmp;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bmp;
    }

    public static Bitmap decodeSampledResource(Resources res, int resId, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Frees the old back before loading. Names starting with "userdefined" are decoded from the
     * stream at card size; others are drawable names. Until the card size is known, only the name
     * is stored.
     */
    public static void setCardBackFromStream(final Context ctx, final String src,
                                             final InputStream stream) {
        if (null != CardImageView.cardBackBitmap) {
            CardImageView.cardBackBitmap.recycle();
        }
        CardImageView.cardBackName = src;
        if (CardImageView.cardWidth > 0 && CardImageView.cardHeight > 0) {
            if (cardBackName.startsWith("userdefined")) {
                if (null != stream) {
                    CardImageView.cardBackBitmap = BitmapLoader.decodeSampled(stream, cardWidth, cardHeight);
                }
            } else {
                CardImageView.cardBackBitmap = loadDrawable(ctx, src);
            }
        }
    }

    public static void recycleSharedBitmaps() {
        if (null != cardBackBitmap) {
            cardBackBitmap.recycle();
            cardBackBitmap = null;
        }
        if (null != stockBitmap) {
            stockBitmap.recycle();
            stockBitmap = null;
        }
        if (null != emptyBitmap) {
            emptyBitmap.recycle();
            emptyBitmap = null;
        }
        if (null != foundationBitmap) {
            foundationBitmap.recycle();
            foundationBitmap = null;
        }
        if (null != glowBitmap) {
            glowBitmap.recycle();
            glowBitmap = null;
        }
    }

    public static void setCardHeight(final int cardHeight) {
        CardImageView.cardHeight = cardHeight;
    }

    public static void setCardWidth(final int cardWidth) {
        CardImageView.cardWidth = cardWidth;
        // 31% of the width, truncated, so a 100 px card gives 31.
        CardImageView.glowRadius = (int) (cardWidth * 0.31f);
    }

    public Bitmap loadBitmap(final String imageName) {
        // Works out the path to the specified card image and builds the graphic.
        return loadDrawable(getContext(), imageName);
    }

    /**
     * Needs a non-null card; placeholder views have none.
     */
    public void refreshFace() {
        if (faceBitmap != null) {
            faceBitmap.recycle();
        }
        faceBitmap = loadBitmap(card.getImageName());
    }

    /**
     * Replaces the shared back on each call. User-defined backs are read from the app's private
     * files. If the file is missing, the previous shared bitmap is returned.
     */
    public Bitmap loadCardBack() {
        // Loads the card back bitmap, from a user file or from the drawables
        if (cardBackName.startsWith("userdefined")) {
            try {
                CardImageView.cardBackBitmap = BitmapLoader.decodeSampled
                        (getContext().openFileInput(cardBackName), cardWidth, cardHeight);
            } catch (final FileNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            CardImageView.cardBackBitmap = loadBitmap(cardBackName);
        }
        return CardImageView.cardBackBitmap;
    }

    public Bitmap loadEmptyTableau() {
        // Grabs the image for a tableau or entry point with no cards in it
        return loadBitmap("spottableaublack");
    }

    public Bitmap loadStockBitmap() {
        // Grabs the image for a stock pile with no cards in it
        return loadBitmap("spotstockblack");
    }

    public Bitmap loadFoundationBitmap() {
        // Unlike the tableau and stock images, the foundation image is cached and shared.
        if (null == CardImageView.foundationBitmap) {
            CardImageView.foundationBitmap = loadBitmap("spotfoundationblack");
        }
        return CardImageView.foundationBitmap;
    }

    public boolean isGlowing() {
        return glowing;
    }

    public Card getCard() {
        return card;
    }

    public PileType getCardType() {
        return cardType;
    }

    public void recycleFace() {
        if (null != faceBitmap && faceBitmap != foundationBitmap) {
            faceBitmap.recycle();
            faceBitmap = null;
        }
    }

    /**
     * The glow is drawn at the origin and the card is offset by the glow radius. A card that is
     * face down draws the shared back; a face-up card or a placeholder draws its face.
     */
    @Override
    protected void onDraw(final Canvas canvas) {// Paints this view
        super.onDraw(canvas);
        if (faceBitmap != null && !faceBitmap.isRecycled()) {
            if (isGlowing()) {
                if (glowPaint != null) {
                    glowPaint.setAlpha(glowAlpha);
                }
                canvas.drawBitmap(getGlowBitmap(getContext()), 0.0f, 0.0f, glowPaint);
            }
            int gR = isGlowing() ? (int) CardImageView.getGlowRadius() : 0;
            if (card != null && !card.isFaceUp()) {
                canvas.drawBitmap(loadCardBack(), gR, gR, null);
            } else {
                // If the card is face up, then get the face image.
                final int oldZ = canvas.getSaveCount();
                canvas.save();
                canvas.drawBitmap(faceBitmap, gR, gR, null);
                canvas.restoreToCount(oldZ);
            }
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final
    int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Does not invalidate, unlike setGlowAlpha(), so callers must trigger the redraw.
     */
    public void setGlow(final boolean glowing) {
        this.glowing = glowing;
    }

    /**
     * alpha runs from 0 to 1, so 0.5 gives 127.
     */
    public void setGlowAlpha(final float alpha) {
        this.glowAlpha = (int) (alpha * 255);
        invalidate();
    }

    /**
     * A null card falls back to the empty tableau image.
     */
    public void setNewCard(final Card card) {
        if (faceBitmap != null && faceBitmap != foundationBitmap) {
            faceBitmap.recycle();
        }
        faceBitmap = card != null ? loadBitmap(card.getImageName()) : loadEmptyTableau();
        this.card = card;
    }
}
