/*
 * Edits a theme properties text file on external storage that holds four colours and two dial
 * angles. onCreateView wires the views and loads the file into the fields and swatches. Tapping a
 * swatch opens a ColorDialogFragment, and its confirm callback stores the chosen colour in the
 * field matching the view id. Save checks both angles, then rewrites the file: lines that do not
 * start with one of the six managed keys are kept, and the six keys are appended at the end. The
 * fields are the state shared by loading, the dialogs and saving.
 */
package com.rey.torquetheme;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.rey.torquetheme602.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class PropertiesFragment extends Fragment implements View.OnClickListener, ColorDialogFragment.ConfirmListener
{

    public static final String TAG = PropertiesFragment.class.getSimpleName();

    /**
     * Resolved against the external storage root by both loadProperties and saveProperties.
     */
    private final static String PROPERTIES_FILE = ".torque/themeDir/properties.txt";

    /**
     * Keys are matched with startsWith against whole lines of the form key=value.
     */
    private final static String PROPERTY_TEXT_COLOR = "displayTextValueColour";
    private final static String PROPERTY_TEXT_TITLE_COLOR = "displayTextTitleColour";
    private final static String PROPERTY_TICK_COLOR = "displayTickColour";
    private final static String PROPERTY_INDICATOR_COLOR = "displayIndicatorColour";
    private final static String PROPERTY_START_ANGLE = "globalDialStartAngle";
    private final static String PROPERTY_STOP_ANGLE = "globalDialStopAngle";

    public static PropertiesFragment newInstance()
    {
        PropertiesFragment fragment = new PropertiesFragment();
        return fragment;

    }

    private ImageView iv_text_color;
    private ImageView iv_text_title_color;
    private ImageView iv_tick_color;
    private ImageView iv_indicator_color;

    private EditText et_start_angle;
    private EditText et_stop_angle;

    private Button bt_save;

    /**
     * ARGB colour values, 0 (transparent black) until the file or a confirmed dialog sets them.
     */
    private int color_text;
    private int color_text_title;
    private int color_tick;
    private int color_indicator;

    /**
     * -1 means no angle is set; only values in 0..180 are shown or written.
     */
    private int angle_start = -1;
    private int angle_stop = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_properties, container, false);

        iv_text_color = (ImageView) v.findViewById(R.id.properties_iv_text_color);
        iv_text_title_color = (ImageView) v.findViewById(R.id.properties_iv_text_title_color);
        iv_tick_color = (ImageView) v.findViewById(R.id.properties_iv_tick_color);
        iv_indicator_color = (ImageView) v.findViewById(R.id.properties_iv_indicator_color);

        et_start_angle = (EditText) v.findViewById(R.id.properties_et_start_angle);
        et_stop_angle = (EditText) v.findViewById(R.id.properties_et_stop_angle);

        bt_save = (Button) v.findViewById(R.id.properties_bt_save);

        bt_save.setOnClickListener(this);
        iv_text_color.setOnClickListener(this);
        iv_text_title_color.setOnClickListener(this);
        iv_tick_color.setOnClickListener(this);
        iv_indicator_color.setOnClickListener(this);

        // A load failure is only logged, so the view is still returned; the swatches and angle
        // fields are then not updated, because that happens after the read loop.
        try
        {
            loadProperties();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return v;
    }

    private void loadProperties() throws Exception
    {
        File file = new File(Environment.getExternalStorageDirectory(), PROPERTIES_FILE);

        // When the file is absent nothing changes and the swatches keep their layout defaults.
        if (file.exists())
        {
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            try
            {
                String line;
                while ((line = br.readLine()) != null)
                {
                    // A key repeated in the file overwrites its earlier value, so the last
                    // occurrence wins.
                    if (line.startsWith(PROPERTY_TEXT_COLOR))
                    {
                        color_text = loadColor(line);
                    }
                    else if (line.startsWith(PROPERTY_TEXT_TITLE_COLOR))
                    {
                        color_text_title = loadColor(line);
                    }
                    else if (line.startsWith(PROPERTY_TICK_COLOR))
                    {
                        color_tick = loadColor(line);
                    }
                    else if (line.startsWith(PROPERTY_INDICATOR_COLOR))
                    {
                        color_indicator = loadColor(line);
                    }
                    else if (line.startsWith(PROPERTY_START_ANGLE))
                    {
                        angle_start = loadInt(line);
                    }
                    else if (line.startsWith(PROPERTY_STOP_ANGLE))
                    {
                        angle_stop = loadInt(line);
                    }
                }
            }
            finally
            {
                br.close();
            }

            // set UI
            iv_text_color.setImageDrawable(new ColorDrawable(color_text));
            iv_text_title_color.setImageDrawable(new ColorDrawable(color_text_title));
            iv_tick_color.setImageDrawable(new ColorDrawable(color_tick));
            iv_indicator_color.setImageDrawable(new ColorDrawable(color_indicator));
            // An angle outside 0..180, including the -1 default, leaves its text field as it was.
            if (angle_start >= 0 && angle_start <= 180)
            {
                et_start_angle.setText(String.valueOf(angle_start));
            }
            if (angle_stop >= 0 && angle_stop <= 180)
            {
                et_stop_angle.setText(String.valueOf(angle_stop));
            }
        }
    }

    private int loadColor(String line)
    {
        int color;
        // Takes the text after the first '#'; a line with no '#' throws
        // ArrayIndexOutOfBoundsException. For example, "displayTickColour=#FF0000" gives "FF0000".
        // That is 6 digits, so it becomes "FFFF0000", which parses to 4294901760 and casts to
        // 0xFFFF0000, opaque red.
        String[] temp = line.split("#", 2);
        if (temp[1].length() == 8)
        {
            // Color with alpha
            color = (int) Long.parseLong(temp[1], 16);
        }
        else
        {
            // RGB only
            color = (int) Long.parseLong("FF" + temp[1], 16);
        }
        return color;
    }

    private int loadInt(String line)
    {
        String[] temp = line.split("=", 2);
        // The value after the first '=' is not trimmed, so surrounding spaces or text make
        // parseInt throw.
        return Integer.parseInt(temp[1]);
    }

    @Override
    public void onClick(View v)
    {
        // The clicked view id is also passed as the dialog id, which is how confirm knows which
        // colour to replace.
        switch (v.getId())
        {
        case R.id.properties_bt_save:
            bt_saveClicked();
            break;

        case R.id.properties_iv_text_color:
            showColorDialog(v.getId(), "Please select a color", color_text, this);
            break;

        case R.id.properties_iv_text_title_color:
            showColorDialog(v.getId(), "Please select a color", color_text_title, this);
            break;

        case R.id.properties_iv_tick_color:
            showColorDialog(v.getId(), "Please select a color", color_tick, this);
            break;

        case R.id.properties_iv_indicator_color:
            showColorDialog(v.getId(), "Please select a color", color_indicator, this);
            break;

        }
    }

    private void bt_saveClicked()
    {
        // Any I/O or parse error is reported to the user in a toast instead of crashing.
        try
        {
            saveProperties();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Properties not saved! " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void saveProperties() throws Exception
    {
        String text;

        text = et_start_angle.getText().toString();
        // An empty field clears the angle to -1, so its key is left out of the saved file.
        if (TextUtils.isEmpty(text))
        {
            angle_start = -1;
        }
        else
        {
            int angle = -1;

            // Non-numeric text keeps angle at -1, which then fails the range check below.
            try
            {
                angle = Integer.parseInt(text);
            }
            catch (Exception e)
            {
                // ignore
            }

            if (angle < 0 || angle > 180)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setIcon(android.R.drawable.ic_dialog_alert)
                       .setTitle("Error")
                       .setMessage("Please enter a value between 0~180 !")
                       .setNeutralButton("OK", null)
                       .create()
                       .show();
                // Restores the last accepted value in the field. Returning aborts the whole save,
                // so nothing is written and the stop angle is not checked.
                et_start_angle.setText(angle_start == -1 ? "" : String.valueOf(angle_start));
                return;
            }
            else
            {
                angle_start = angle;
            }
        }

        // Reached only after the start angle has already been stored in angle_start; a bad stop
        // angle still aborts the write.
        text = et_stop_angle.getText().toString();
        if (TextUtils.isEmpty(text))
        {
            angle_stop = -1;
        }
        else
        {
            int angle = -1;

            try
            {
                angle = Integer.parseInt(text);
            }
            catch (Exception e)
            {
                // ignore
            }

            if (angle < 0 || angle > 180)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setIcon(android.R.drawable.ic_dialog_alert)
                       .setTitle("Error")
                       .setMessage("Please enter a value between 0~180 !")
                       .setNeutralButton("OK", null)
                       .create()
                       .show();
                et_stop_angle.setText(angle_stop == -1 ? "" : String.valueOf(angle_stop));
                return;
            }
            else
            {
                angle_stop = angle;
            }
        }

        String line;
        StringBuilder sb = new StringBuilder();

        // The existing file is read first so lines this screen does not manage survive the
        // rewrite.
        File file = new File(Environment.getExternalStorageDirectory(), PROPERTIES_FILE);
        if (file.exists())
        {
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            while ((line = br.readLine()) != null)
            {
                // Managed lines are dropped here and appended once at the end, so keys are never
                // duplicated.
                if (line.startsWith(PROPERTY_TEXT_COLOR)
                    || line.startsWith(PROPERTY_TEXT_TITLE_COLOR)
                    || line.startsWith(PROPERTY_TICK_COLOR)
                    || line.startsWith(PROPERTY_INDICATOR_COLOR)
                    || line.startsWith(PROPERTY_START_ANGLE)
                    || line.startsWith(PROPERTY_STOP_ANGLE))
                {
                    // skip, will be written later
                }
                else
                {
                    sb.append(line + "\n");
                }
            }
            br.close();
        }

        // Creates .torque/themeDir when missing so the FileOutputStream below can open the file.
        if (!file.getParentFile().exists())
        {
            file.getParentFile().mkdirs();
        }

        // Colours are written as #RRGGBB with no alpha, so on reload loadColor sees 6 digits and
        // makes them opaque.
        sb.append(PROPERTY_TEXT_COLOR).append("=").append(toHexString(color_text)).append("\n");
        sb.append(PROPERTY_TEXT_TITLE_COLOR).append("=").append(toHexString(color_text_title)).append(
                                                                                                     "\n");
        sb.append(PROPERTY_TICK_COLOR).append("=").append(toHexString(color_tick)).append(
                                                                                         "\n");
        sb.append(PROPERTY_INDICATOR_COLOR).append("=").append(toHexString(color_indicator)).append(
                                                                                                   "\n");
        // An unset (-1) angle is omitted, so the key disappears from the file.
        if (angle_start >= 0 && angle_start <= 180)
        {
            sb
              .append(PROPERTY_START_ANGLE)
              .append("=")
              .append(angle_start)
              .append("\n");
        }
        if (angle_stop >= 0 && angle_stop <= 180)
        {
            sb
              .append(PROPERTY_STOP_ANGLE)
              .append("=")
              .append(angle_stop)
              .append("\n");
        }

        System.out.println(sb.toString());

        // FileOutputStream truncates the file, and the whole rebuilt content replaces it, using
        // the platform default charset.
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
        bw.write(sb.toString());
        bw.flush();
        bw.close();

        Toast.makeText(getActivity(), "Properties saved! Please restart Torque app!", Toast.LENGTH_SHORT)
             .show();
    }

    private String toHexString(int color)
    {
        // Masks off alpha and pads to six hex digits. For example, 0xFFFF0000 & 0xFFFFFF =
        // 0xFF0000 gives "#FF0000", and 0x80000010 gives "#000010".
        return String.format("#%06X", (0xFFFFFF & color));
    }

    /**
     * The id is passed to the dialog so that confirm can match it against the swatch ids.
     */
    public void showColorDialog(int id, String message, int color, ColorDialogFragment.ConfirmListener listener)
    {
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        ColorDialogFragment dialog = ColorDialogFragment.newInstance(id, message, color);
        dialog.setListener(listener);
        ft.add(dialog, ColorDialogFragment.TAG);
        // commitAllowingStateLoss lets the dialog be added even after the activity has saved its
        // state.
        ft.commitAllowingStateLoss();
    }

    /**
     * Callback from ColorDialogFragment. It only updates the field and swatch in memory; the new
     * colour reaches the file only when Save is pressed.
     */
    @Override
    public void confirm(ColorDialogFragment dialog, boolean yes)
    {
        // A cancelled dialog or an unknown id leaves every colour unchanged.
        if (yes)
        {
            switch (dialog.getDialogId())
            {
            case R.id.properties_iv_text_color:
                color_text = dialog.getColor();
                iv_text_color.setImageDrawable(new ColorDrawable(color_text));
                break;
            case R.id.properties_iv_text_title_color:
                color_text_title = dialog.getColor();
                iv_text_title_color.setImageDrawable(new ColorDrawable(color_text_title));
                break;
            case R.id.properties_iv_tick_color:
                color_tick = dialog.getColor();
                iv_tick_color.setImageDrawable(new ColorDrawable(color_tick));
                break;
            case R.id.properties_iv_indicator_color:
                color_indicator = dialog.getColor();
                iv_indicator_color.setImageDrawable(new ColorDrawable(color_indicator));
                break;
            }
        }
    }
}
