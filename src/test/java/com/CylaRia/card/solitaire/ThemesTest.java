/*
 * Checks the themes dialog. Choosing a card face, card back and board background must change both
 * the drawn pixels and the user_setting preferences. Choosing a custom picture goes through a
 * storage permission request, a gallery pick, decoding and saving in private files. openThemes(),
 * pick() and close() drive the dialog, and answer() feeds a picture back as the gallery's result.
 */
package com.CylaRia.card.solitaire;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.GridView;

import com.CylaRia.card.solitaire.model.Card;
import com.CylaRia.card.solitaire.view.PicView;
import com.CylaRia.solitaire.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ThemesTest extends AppTest {

    private Dialog openThemes() {
        click(R.id.btn_themes);
        idle(600);
        return latestDialog();
    }

    /** Touches entry idx of the picker on the given tab. */
    private static void pick(Dialog themes, int tab, int parent, int idx) {
        themes.findViewById(tab).performClick();
        idle(100);
        ViewGroup pictures = (ViewGroup) themes.findViewById(parent);
        for (int i = 0; i < pictures.getChildCount(); i++) {
            PicView picture = (PicView) pictures.getChildAt(i);
            // Down and up are sent as raw touches at (1,1) to the PicView whose getIdx matches, so
            // its own touch handling runs.
            if (picture.getIdx() == idx) {
                long now = SystemClock.uptimeMillis();
                picture.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
                picture.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
            }
        }
        idle(100);
    }

    private static void close(Dialog themes) {
        themes.findViewById(R.id.positiveButton).performClick();
        idle(500);
    }

    /** Answers the gallery request with bitmap, saved as the picked file. */
    private void answer(ShadowActivity shadow, Intent pick, Bitmap bitmap) throws Exception {
        File picture = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result carries a file URI pointing to the saved PNG, which is what the activity then
        // decodes.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("user_setting", 0);
    }

    @Test
    public void themesChangeFacesBacksAndBackgroundOnTheBoard() {
        launch();
        Card face = top(game().getTableau(6));
        Card back = game().getStock().get(0);
        // Before any change, the card view and the image named by the card give the same pixel,
        // and face image names end in _1.
        assertEquals(pixel(face.getImageName()), pixel(activity.getCardView(face)));
        assertTrue(face.getImageName().endsWith("_1"));

        Dialog themes = openThemes();
        GridView faces = (GridView) themes.findViewById(R.id.gv_card_foreground);
        assertEquals(6, faces.getAdapter().getCount());
        // the second cell, bigcard, is face 0
        faces.performItemClick(faces.getChildAt(1), 1, faces.getAdapter().getItemId(1));
        // Backs and backgrounds are chosen on their own tabs by picture index through pick().
        pick(themes, R.id.dialog_theme_tab_middle, R.id.cardbackparent, 1);
        pick(themes, R.id.dialog_theme_tab_right, R.id.gamebackparent, 2);
        // The background changes while the dialog is still open, whereas the face and the back are
        // checked only after closing.
        assertEquals(pixel("bg2"), pixel(activity.findViewById(R.id.mainBoard).getBackground()));
        close(themes);

        // After closing, the face's image name ends in _0 and the view is drawn with that image.
        // The choices persist as new_card_file 0, cardback41 and bg2.
        assertTrue(face.getImageName().endsWith("_0"));
        assertEquals(pixel(face.getImageName()), pixel(activity.getCardView(face)));
        assertEquals(pixel("cardback41"), pixel(activity.getCardView(back)));
        assertEquals(0, prefs().getInt("new_card_file", 1));
        assertEquals("cardback41", prefs().getString("cardback", ""));
        assertEquals("bg2", prefs().getString("background", ""));
    }

    @Test
    @Config(qualifiers = "w320dp-h700dp")
    public void customPictureAsksPermissionThenDecodesSavesAndShows() throws Exception {
        launch();
        Card back = game().getStock().get(0);
        Dialog themes = openThemes();
        // Entry 3 on the card-back tab is the custom picture, which first requests the
        // write-external-storage permission.
        pick(themes, R.id.dialog_theme_tab_middle, R.id.cardbackparent, 3);
        ShadowActivity shadow = shadowOf(activity);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, shadow.getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is set on the shadow application and the result is delivered by hand with
        // request code 100. A pick intent for external images is then started.
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());

        Bitmap bitmap = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 30, 160));
        // The picked 400 by 600 picture is decoded and saved as userdefined_cardback. At the end,
        // the stock's first back card is drawn in the picture's erase colour.
        answer(shadow, pick, bitmap);
        idle(100);
        assertTrue(new File(activity.getFilesDir(), "userdefined_cardback").exists());

        // a background is asked at 600 by 600 whatever the screen (this one is 700 px tall), so a
        // wide picture keeps its height
        pick(themes, R.id.dialog_theme_tab_right, R.id.gamebackparent, 3);
        pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        answer(shadow, pick, Bitmap.createBitmap(1300, 620, Bitmap.Config.ARGB_8888));
        idle(100);
        try (FileInputStream saved = activity.openFileInput("userdefined_background")) {
            assertEquals(620, BitmapFactory.decodeStream(saved).getHeight());
        }
        close(themes);
        // The stored choice is the custom back's file name.
        assertEquals("userdefined_cardback", prefs().getString("cardback", ""));
        assertEquals(Color.rgb(200, 30, 160), pixel(activity.getCardView(back)));
    }
}
