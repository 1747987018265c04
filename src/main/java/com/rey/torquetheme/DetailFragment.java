/*
 * Applies one bundled theme: the zip named by mFile is read from the app assets and unpacked into
 * a theme folder on external storage, replacing whatever was there. The view shows the preview
 * image that the activity's ImageAdapter cached for the same zip, and a button starts the
 * unpacking. mFile comes from the arguments on first creation, from saved state after recreation,
 * and from setFile when the activity reuses this fragment for another theme. Success or failure is
 * reported with a toast.
 */
package com.rey.torquetheme;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.rey.torquetheme602.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DetailFragment extends Fragment {

    public static final String TAG = DetailFragment.class.getSimpleName();
    private static final String ARG_FILE = "file";
    private static final String DIR_PATH = ".torque/themeDir/";
    private MainActivity activity;
    private ImageView iv;
    private Button bt_set;
    private String mFile;

    public static DetailFragment newInstance(String file) {
        DetailFragment fragment = new DetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FILE, file);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments because setFile may have changed mFile after the
        // arguments were set; the arguments only hold the first file.
        if(savedInstanceState != null) {
            mFile = savedInstanceState.getString(ARG_FILE);
        } else {
            mFile = getArguments().getString(ARG_FILE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_detail, container, false);
        activity = (MainActivity)getActivity();

        iv = (ImageView)v.findViewById(R.id.detail_iv);
        bt_set = (Button)v.findViewById(R.id.detail_bt_set);

        // Uses the same cache path that the adapter's preview task writes, so the image appears
        // only if that task has already cached this theme's screenshot.
        Picasso.with(activity).load(activity.getImageAdapter().getCacheFile(mFile)).into(iv);

        bt_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                set();
            }
        });

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the current file, including one set through setFile, for recreation.
        outState.putString(ARG_FILE, mFile);
    }

    /**
     * Only changes the field; a view already built keeps showing the preview of the earlier file.
     */
    public void setFile(String file) {
        mFile = file;
    }

    // Delete a file or directory
    private void removeFile(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    removeFile(f);
                }
            }
        }
        file.delete();
    }

    // Set theme
    private void set() {
        // The folder is resolved against the root of external storage, outside the app's own
        // directories.
        final File themeFolder = new File(Environment.getExternalStorageDirectory(), DIR_PATH);
        // Wiped first so that files left by a previously applied theme do not mix with the new
        // one.
        if (themeFolder.exists()) {
            removeFile(themeFolder);
        }
        themeFolder.mkdirs();

        try {
            ZipInputStream zis = new ZipInputStream(getActivity().getAssets().open(mFile));
            try {
                ZipEntry ze;
                while ((ze = zis.getNextEntry()) != null) {
                    // Directory entries only create folders; nothing is read from them.
                    if (ze.isDirectory()) {
                        File f = new File(themeFolder, ze.getName());
                        if (!f.isDirectory()) {
                            f.mkdirs();
                        }
                    } else {
                        // The entry name is joined to the theme folder as given. Its parent folder
                        // exists only if a directory entry for it came earlier, otherwise the open
                        // throws and the catch below reports the theme as not set.
                        FileOutputStream fos = new FileOutputStream(new File(themeFolder, ze.getName()));
                        try {
                            byte[] buffer = new byte[1024];
                            int length;
                            // Copies the current entry in 1024-byte chunks until read signals its
                            // end; a 2500-byte entry is written as 1024, 1024 and 452 bytes.
                            while ((length = zis.read(buffer)) > 0) {
                                fos.write(buffer, 0, length);
                            }
                            zis.closeEntry();
                        } finally {
                            fos.close();
                        }
                    }
                }
            } finally {
                zis.close();
            }

            // Reached only after every entry has been written and both streams closed.
            Toast.makeText(getActivity(), "Theme set! Please restart Torque app!", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Theme not set! " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
