/*
 * Hosts the app's fragments in one container and shares an ImageAdapter over the 60 theme zips
 * bundled as assets. On first start the main fragment is added; after recreation the fragment
 * manager restores what was shown. Each adapter view starts a background task that takes the
 * screenshot PNG out of its theme zip, writes it once to the cache directory, and then loads it
 * into the view with Picasso. getCacheFile gives that cache path, which the detail fragment also
 * uses to show the same preview.
 */
package com.rey.torquetheme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.rey.torquetheme602.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MainActivity extends FragmentActivity {

    private FragmentManager mFragmentManager;
    private ImageAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mFragmentManager = getSupportFragmentManager();

        // On recreation the manager already restores the main fragment, so adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            showFragment(getMainFragment(), MainFragment.TAG, true);
        }
    }

    /**
     * Does nothing for a fragment already visible. addNew adds without a back stack entry, as used
     * for the root; otherwise the container is replaced and the step is put on the back stack so
     * Back returns to the earlier fragment.
     */
    public void showFragment(Fragment fragment, String tag, boolean addNew) {
        if (!fragment.isVisible()) {
            FragmentTransaction transaction = mFragmentManager.beginTransaction();
            if (addNew) {
                transaction.add(R.id.main_fl_container, fragment, tag);
            } else {
                transaction.replace(R.id.main_fl_container, fragment, tag);
                transaction.addToBackStack(null);
            }
            transaction.commit();
        }
    }

    /**
     * Returns the fragment already added under the tag, or a new one that is not attached until it
     * is passed to showFragment.
     */
    public MainFragment getMainFragment() {
        MainFragment fragment = (MainFragment) mFragmentManager.findFragmentByTag(MainFragment.TAG);
        if (fragment == null) {
            fragment = MainFragment.newInstance();
        }
        return fragment;
    }

    /**
     * An existing detail fragment is reused and pointed at the new file instead of being created
     * again.
     */
    public DetailFragment getDetailFragment(String file) {
        DetailFragment fragment = (DetailFragment) mFragmentManager.findFragmentByTag(DetailFragment.TAG);
        if (fragment == null) {
            fragment = DetailFragment.newInstance(file);
        } else {
            fragment.setFile(file);
        }
        return fragment;
    }

    /**
     * Created on first use and kept for the activity's life, so every caller shares one adapter.
     */
    public ImageAdapter getImageAdapter() {
        if (adapter == null) {
            adapter = new ImageAdapter(this);
        }
        return adapter;
    }

    class ImageAdapter extends BaseAdapter {

        /**
         * Asset names in list order; a position in the adapter is an index into this array.
         */
        private String[] themeFiles = {"theme1.zip", "theme2.zip", "theme3.zip", "theme4.zip", "theme5.zip", "theme6.zip",
                "theme7.zip", "theme8.zip", "theme9.zip", "theme10.zip", "theme11.zip", "theme12.zip", "theme13.zip", "theme14.zip",
                "theme15.zip", "theme16.zip", "theme17.zip", "theme18.zip", "theme19.zip", "theme20.zip", "theme21.zip",
                "theme22.zip", "theme23.zip", "theme24.zip", "theme25.zip", "theme26.zip", "theme27.zip", "theme28.zip",
                "theme29.zip", "theme30.zip", "theme31.zip", "theme32.zip", "theme33.zip", "theme34.zip", "theme35.zip",
                "theme36.zip", "theme37.zip", "theme38.zip", "theme39.zip", "theme40.zip", "theme41.zip", "theme42.zip",
                "theme43.zip", "theme44.zip", "theme45.zip", "theme46.zip", "theme47.zip", "theme48.zip", "theme49.zip",
                "theme50.zip", "theme51.zip", "theme52.zip", "theme53.zip", "theme54.zip", "theme55.zip", "theme56.zip",
                "theme57.zip", "theme58.zip", "theme59.zip", "theme60.zip"};

        private Context mContext;
        private LayoutInflater mInflater;

        public ImageAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }

        /**
         * No bounds check: an index outside 0 to 59 throws ArrayIndexOutOfBoundsException.
         */
        public String getFile(int index) {
            return themeFiles[index];
        }

        @Override
        public int getCount() {
            return themeFiles.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                v = mInflater.inflate(R.layout.card_img, null);
            }
            v.setTag(position);

            // The cast assumes the root of card_img is an ImageView.
            GetPreviewImageTask task = new GetPreviewImageTask(position, (ImageView)v);
            task.start();

            return v;
        }

        /**
         * Replaces every ".zip" in the name, so "theme7.zip" maps to "screenshot_theme7.png" in
         * the app's cache directory.
         */
        public File getCacheFile(String file) {
            String name = "screenshot_" + file.replace(".zip", ".png");
            return new File(mContext.getCacheDir(), name);
        }

        class GetPreviewImageTask extends AsyncTask<Void, Void, File> {

            private int mIndex;
            private ImageView mView;

            public GetPreviewImageTask(int index, ImageView view) {
                mIndex = index;
                mView = view;
            }

            public void start() {
                execute();
            }

            /**
             * Decodes the first non-directory entry whose name ends in ".png" and starts with
             * "screenshot" in any letter case; the extension test is case-sensitive. Returns null
             * when no entry matches or an I/O error occurs.
             */
            private Bitmap loadPreviewImage(int index) {
                Bitmap result = null;
                try {
                    ZipInputStream zis = new ZipInputStream(mContext.getAssets().open(themeFiles[index]));
                    ZipEntry ze;
                    while ((ze = zis.getNextEntry()) != null) {
                        if (!ze.isDirectory() && ze.getName().endsWith(".png") && ze.getName().toLowerCase().startsWith("screenshot")) {
                            // Decodes straight from the zip stream, which yields only the bytes of
                            // the current entry.
                            result = BitmapFactory.decodeStream(zis);
                            zis.closeEntry();
                            break;
                        }
                        zis.closeEntry();
                    }
                    zis.close();
                } catch (IOException ignored) {
                }
                return result;
            }

            @Override
            protected File doInBackground(Void... params) {
                File file = getCacheFile(themeFiles[mIndex]);

                // An existing cache file is used as is, so each zip is opened at most once while
                // its cached preview is still there.
                if (!file.exists()) {
                    Bitmap bitmap = loadPreviewImage(mIndex);
                    try {
                        FileOutputStream out = new FileOutputStream(file);
                        try {
                            // PNG is lossless, so the quality value of 90 does not change the
                            // output.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                        } finally {
                            out.close();
                        }
                    } catch (Exception e) {
                        // Any failure, including a null bitmap when no preview exists, yields
                        // null. onPostExecute then leaves the view untouched. The unfinished file
                        // is removed so a later view tries again.
                        file.delete();
                        file = null;
                    }
                }

                return file;
            }

            @Override
            protected void onPostExecute(File result) {
                // Skips views rebound since the task started: a task for position 3 that finishes
                // after its view now shows position 15 sees tag 15 and leaves the view alone.
                if (result != null && mView != null && ((int) mView.getTag() == mIndex)) {
                    // Scales the image to fit inside 400 by 400 pixels, keeping its aspect ratio.
                    Picasso.with(mContext).load(result).resize(400, 400).centerInside().into(mView);
                }
            }
        }
    }
}
