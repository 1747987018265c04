/*
 * Checks the properties page against properties.txt in the theme folder on external storage. The
 * tests cover how colours and angles load, how a swatch's colour picker hands back a pick, how
 * saving rewrites the file and how bad angles are refused. Each test goes through open, which
 * writes the file, starts a fresh activity and turns to page 1. Swatch colours are read from the
 * ImageView's ColorDrawable, with 0 meaning no drawable, and the file is compared as UTF-8 text.
 */
package com.rey.torquetheme;

import static com.rey.torquetheme.AppStart.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.rey.torquetheme602.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PropertiesFragmentTest {

    /**
     * This is the path the app reads and writes; open writes it before the activity starts, so
     * loading sees it.
     */
    private final File file = new File(Environment.getExternalStorageDirectory(), ".torque/themeDir/properties.txt");
    private MainActivity activity;

    @Test
    public void loadsColoursWithOrWithoutAlphaAndOnlyAnglesInRange() throws Exception {
        // The value colour carries alpha 0x80, the title colour has six digits, the start angle of
        // 200 is out of range and the stop angle of 90 is within it.
        open("displayTextValueColour=#80112233\ndisplayTextTitleColour=#445566\n"
                + "globalDialStartAngle=200\nglobalDialStopAngle=90\n");
        assertEquals(0x80112233, swatch(R.id.properties_iv_text_color));
        // Six hex digits load as fully opaque, hence the FF alpha.
        assertEquals(0xFF445566, swatch(R.id.properties_iv_text_title_color));
        // With no tick line in the file, the swatch has no drawable, which reads as 0.
        assertEquals(0, swatch(R.id.properties_iv_tick_color));
        // 200 is refused, so the field stays empty rather than showing it.
        assertEquals("", field(R.id.properties_et_start_angle).getText().toString());
        assertEquals("90", field(R.id.properties_et_stop_angle).getText().toString());
    }

    @Test
    public void swatchOpensThePickerAtItsColourAndOnlyOkTakesThePick() throws Exception {
        open("displayTickColour=#112233\n");
        // The drag goes from the wheel's right edge to its top (dx 0, dy -1), so the pick differs
        // from the loaded #112233.
        int picked = pickAndPress(R.id.color_bt_ok, 0, -1);
        assertNotEquals(0xFF112233, picked);
        // OK writes the pick into the swatch.
        assertEquals(picked, swatch(R.id.properties_iv_tick_color));

        // Cancel comes after a drag to the left edge: the dialog held a new colour, but the swatch
        // keeps the earlier pick.
        assertNotEquals(picked, pickAndPress(R.id.color_bt_cancel, -1, 0));
        assertEquals(picked, swatch(R.id.properties_iv_tick_color));

        // Button 0 touches outside after a drag to the bottom; dismissing this way also leaves the
        // swatch unchanged.
        assertNotEquals(picked, pickAndPress(0, 0, 1));
        assertEquals(picked, swatch(R.id.properties_iv_tick_color));
    }

    @Test
    public void saveKeepsOtherLinesAndAppendsTheKeys() throws Exception {
        open("# comment\ndisplayTickColour=#80010203\nfoo=bar\nglobalDialStartAngle=10\n"
                + "displayTextValueColour=#112233\nglobalDialStopAngle=20\n");
        // Clearing the start angle drops its key entirely instead of writing an empty value.
        field(R.id.properties_et_start_angle).setText("");
        field(R.id.properties_et_stop_angle).setText("170");
        activity.findViewById(R.id.properties_bt_save).performClick();
        // Unknown lines keep their order, and the known keys are removed and appended in a fixed
        // order. Colours that were never set are written as #000000, the tick's 0x80 alpha is
        // dropped to six digits, and the empty start angle is left out.
        assertEquals("# comment\nfoo=bar\ndisplayTextValueColour=#112233\ndisplayTextTitleColour=#000000\n"
                + "displayTickColour=#010203\ndisplayIndicatorColour=#000000\nglobalDialStopAngle=170\n", read());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Properties saved!"));
    }

    @Test
    public void missingFileIsNoErrorAndSaveCreatesIt() throws Exception {
        // null skips writing, so the app starts with no properties file from this test.
        open(null);
        // A missing file leaves the swatches without drawables and raises no error.
        assertNull(((ImageView) activity.findViewById(R.id.properties_iv_text_color)).getDrawable());
        field(R.id.properties_et_start_angle).setText("0");
        activity.findViewById(R.id.properties_bt_save).performClick();
        // Save creates the file, and 0 is accepted and written as the start angle.
        assertEquals("displayTextValueColour=#000000\ndisplayTextTitleColour=#000000\ndisplayTickColour=#000000\n"
                + "displayIndicatorColour=#000000\nglobalDialStartAngle=0\n", read());
    }

    @Test
    public void badAngleShowsErrorRestoresTheFieldAndWritesNothing() throws Exception {
        String before = "globalDialStartAngle=10\nglobalDialStopAngle=20\n";
        open(before);
        // 181 is just past the accepted range and must be refused.
        field(R.id.properties_et_start_angle).setText("181");
        activity.findViewById(R.id.properties_bt_save).performClick();
        assertError();
        // The field goes back to the value loaded from the file, 10.
        assertEquals("10", field(R.id.properties_et_start_angle).getText().toString());

        // A number too large for an int must give the same error dialog.
        field(R.id.properties_et_stop_angle).setText("99999999999");
        activity.findViewById(R.id.properties_bt_save).performClick();
        assertError();
        assertEquals("20", field(R.id.properties_et_stop_angle).getText().toString());
        // Neither refused save changed the file.
        assertEquals(before, read());
    }

    /** Writes the file, if any, starts the app and turns to the properties page. */
    private void open(String properties) throws Exception {
        if (properties != null) {
            // The theme folder is created first because Files.write does not create parent
            // directories.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), properties.getBytes(StandardCharsets.UTF_8));
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.main_pager);
        // Turning to page 1 and waiting for its save button makes sure the properties views are in
        // the hierarchy before the tests look them up.
        pager.setCurrentItem(1);
        assertTrue(settle(() -> activity.findViewById(R.id.properties_bt_save) != null));
    }

    /**
     * Taps the tick swatch, drags the picker's wheel towards (dx, dy), then presses the button
     * (0: touches outside) and returns the colour the dialog held.
     */
    private int pickAndPress(int button, int dx, int dy) throws Exception {
        // Kept to check that the picker opens at the swatch's current colour.
        int before = swatch(R.id.properties_iv_tick_color);
        activity.findViewById(R.id.properties_iv_tick_color).performClick();
        // The dialog fragment appears asynchronously, so the code waits for it and for its view.
        assertTrue(settle(() -> dialog() != null && dialog().getView() != null));
        ColorDialogFragment dialog = dialog();
        ColorPicker picker = dialog.getView().findViewById(R.id.color_cp);
        assertEquals(before, picker.getColor());

        // The centre c comes from half the width and r is 80% of it, so every touch stays inside
        // the wheel.
        float c = picker.getWidth() / 2f;
        float r = c * 0.8f;
        // The down event starts at the right edge; the move and the up go to the point (dx, dy)
        // times r from the centre.
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, c + r, c, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, c + dx * r, c + dy * r, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, c + dx * r, c + dy * r, 0));
        if (button == 0) {
            // ACTION_OUTSIDE at negative coordinates imitates a touch outside the dialog window.
            dialog.getDialog().onTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_OUTSIDE, -10, -10, 0));
        } else {
            dialog.getView().findViewById(button).performClick();
        }
        // The fragment counts as dismissed once it is gone from the child manager.
        assertTrue(settle(() -> dialog() == null));
        // Read after dismissal, the fragment still holds the colour it last had, whether the
        // swatch took it or not.
        return dialog.getColor();
    }

    private ColorDialogFragment dialog() {
        // The dialog is a child of MainFragment, so it is found through that fragment's child
        // manager and not the activity's.
        return (ColorDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(MainFragment.TAG)
                .getChildFragmentManager().findFragmentByTag(ColorDialogFragment.TAG);
    }

    private void assertError() {
        // The dialog is dismissed after the checks, so the second bad save has to raise a new
        // dialog that is showing.
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(error).getTitle());
        assertTrue(error.isShowing());
        error.dismiss();
    }

    private int swatch(int id) {
        ImageView view = activity.findViewById(id);
        // A set drawable is assumed to be a ColorDrawable; 0 stands for none.
        return view.getDrawable() == null ? 0 : ((ColorDrawable) view.getDrawable()).getColor();
    }

    private EditText field(int id) {
        return activity.findViewById(id);
    }

    private String read() throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
