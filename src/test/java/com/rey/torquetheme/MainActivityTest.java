/*
 * Drives MainActivity through Robolectric as a user would. The tests cover paging with the title
 * strip, the theme grid and its cached previews, opening and leaving a theme, and setting a theme
 * onto external storage. Each test gets a fresh activity from setUp and waits on asynchronous
 * preview loading through AppStart.settle. Images are compared by the colour of one pixel, which
 * lets openTheme and preview tie a grid cell, its cached PNG and the detail image together.
 */
package com.rey.torquetheme;

import static com.rey.torquetheme.AppStart.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.rey.torquetheme602.R;
import com.viewpagerindicator.TitlePageIndicator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        // setup() runs create, start and resume and makes the activity visible, so the layout is
        // measured before any test touches it.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void opensOnTwoTitledPagesAndATitleTapTurnsThePage() throws Exception {
        ViewPager pager = activity.findViewById(R.id.main_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("THEME", pager.getAdapter().getPageTitle(0));
        assertEquals("PROPERTIES", pager.getAdapter().getPageTitle(1));
        MainFragment main = activity.getMainFragment();
        // Both pages' fragments must be attached, because the other tests reach their views
        // through the activity.
        assertTrue(main.getListFragment().isAdded() && main.getPropertiesFragment().isAdded());

        TitlePageIndicator titles = activity.findViewById(R.id.main_titles);
        // A point five sixths across the strip lies well right of centre, so the tap is aimed at
        // the next title and the pager should move to page 1.
        float x = titles.getWidth() * 5 / 6f;
        float y = titles.getHeight() / 2f;
        // A down and an up 50 ms apart at the same point make a tap rather than a drag.
        titles.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        titles.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        // The page change runs on the looper, so the test waits for it instead of asserting at
        // once.
        assertTrue(settle(() -> pager.getCurrentItem() == 1));
    }

    @Test
    public void gridShowsSixtyCellsWithPreviewsCachedFromTheZips() throws Exception {
        GridView grid = activity.findViewById(R.id.list_gv);
        // One cell for each of the 60 bundled themes.
        assertEquals(60, grid.getCount());
        // Position 0 corresponds to theme1, whose decoded preview the grid caches under this name.
        File cache = new File(activity.getCacheDir(), "screenshot_theme1.png");
        // preview returns 0 until the cell has a drawable, so this waits for the background load
        // to finish.
        assertTrue(settle(() -> preview(grid, 0) != 0));
        byte[] png = Files.readAllBytes(cache.toPath());
        // The cell's pixel at (10,10) must equal the cached file's pixel there, which shows the
        // grid draws from the cache.
        assertEquals(BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(10, 10), preview(grid, 0));
        // Two themes must give different previews, so a single fixed image in every cell would
        // fail.
        assertNotEquals(preview(grid, 0), preview(grid, 1));
    }

    @Test
    public void tappingCellsInTurnOpensEachThemeAndBackReturnsToTheGrid() throws Exception {
        int first = openTheme(0);
        activity.onBackPressed();
        // Back must pop the detail screen: the detail image has to be gone and the grid has to be
        // back.
        assertTrue(settle(() -> activity.findViewById(R.id.detail_iv) == null
                && activity.findViewById(R.id.list_gv) != null));
        int third = openTheme(2);
        // Different colours show that the second tap opened its own theme and not the first one
        // again.
        assertNotEquals(first, third);
    }

    @Test
    public void setReplacesTheThemeFolderWithTheZipAndTheNextStartShowsIt() throws Exception {
        // Theme folder on external storage; the stray file stands for leftovers that setting a
        // theme must remove.
        File dir = new File(Environment.getExternalStorageDirectory(), ".torque/themeDir");
        dir.mkdirs();
        assertTrue(new File(dir, "left_by_an_earlier_theme.txt").createNewFile());

        // Position 6 is the theme whose properties carry globalDialStartAngle=7, which is checked
        // below.
        openTheme(6);
        activity.findViewById(R.id.detail_bt_set).performClick();

        String[] files = dir.list();
        Arrays.sort(files);
        // Only the zip's two entries may remain; the list is sorted because File.list gives no
        // fixed order.
        assertEquals("[properties.txt, screenshot.png]", Arrays.toString(files));
        assertTrue(new String(Files.readAllBytes(new File(dir, "properties.txt").toPath())).contains("globalDialStartAngle=7\n"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Theme set!"));

        // A second activity reads the folder again, so its properties page must show the start
        // angle 7 from the theme just set.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(settle(() -> next.findViewById(R.id.properties_et_start_angle) != null));
        assertEquals("7", ((EditText) next.findViewById(R.id.properties_et_start_angle)).getText().toString());
    }

    /** Taps the grid's cell as a user would and returns the colour of the preview that opens. */
    private int openTheme(int position) throws Exception {
        GridView grid = activity.findViewById(R.id.list_gv);
        // Waiting for the preview gives the later colour comparison a real value.
        assertTrue(settle(() -> preview(grid, position) != 0));
        // getChildAt(position) assumes the cell is visible and unscrolled, as it is for the first
        // rows.
        grid.performItemClick(grid.getChildAt(position), position, 0);
        // The detail image loads asynchronously, so both the view and its drawable are awaited.
        assertTrue(settle(() -> activity.findViewById(R.id.detail_iv) != null
                && ((ImageView) activity.findViewById(R.id.detail_iv)).getDrawable() != null));
        int color = pixel((ImageView) activity.findViewById(R.id.detail_iv));
        // The detail image must match the cell's preview, which ties the opened screen to the
        // tapped cell.
        assertEquals(preview(grid, position), color);
        return color;
    }

    private static int preview(GridView grid, int position) {
        // Child indices count from the first visible cell, so the position is shifted by it; a
        // cell scrolled out of view gives null.
        ImageView cell = (ImageView) grid.getChildAt(position - grid.getFirstVisiblePosition());
        // 0 means no image yet.
        return cell == null || cell.getDrawable() == null ? 0 : pixel(cell);
    }

    private static int pixel(ImageView view) {
        // A BitmapDrawable is assumed, and its pixel at (10,10) serves as the image's fingerprint.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(10, 10);
    }
}
