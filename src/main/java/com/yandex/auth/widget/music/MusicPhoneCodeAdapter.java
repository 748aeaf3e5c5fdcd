/*
 * Spinner adapter over a fixed list of five phone code strings, where every position inflates the
 * same row layout. The collapsed view adds a trailing arrow drawable, while drop-down rows get
 * black text and extra padding instead.
 */
package com.yandex.auth.widget.music;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.yandex.auth.R;

/**
 * Адаптер спиннера для выбора кода телефона
 */
public final class MusicPhoneCodeAdapter extends BaseAdapter implements SpinnerAdapter {


    /**
     * Static and shared by every adapter instance; getCount and both view methods index into it,
     * so positions run from 0 to 4.
     */
    private static String[] phoneCodes = new String[]{"(067)", "(068)", "(096)", "(097)", "(098)"};

    private Context context;

    public MusicPhoneCodeAdapter(Context ctx) {
        this.context = ctx;
    }

    @Override
    public final int getCount() {
        return phoneCodes.length;
    }

    @Override
    public final Object getItem(int position) {
        return phoneCodes[position];
    }

    @Override
    public final long getItemId(int position) {
        return 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and is not attached to the parent.
        View row = inflater.inflate(R.layout.am_spinner_adapter_music_ua, null);
        TextView tv = (TextView) row.findViewById(R.id.am_spinner_row_content);
        tv.setText(phoneCodes[position]);

        tv.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getResources().getDrawable(R.drawable.am_spinner_music_ua), null);
        return row;

    }

    @Override
    public final View getDropDownView(int position, View convertView, ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.am_spinner_adapter_music_ua, null);
        TextView tv = (TextView) row.findViewById(R.id.am_spinner_row_content);
        tv.setText(phoneCodes[position]);
        tv.setTextColor(context.getResources().getColor(R.color.am_black));
        // Padding is given in dp and converted to pixels, with the cast dropping fractions: at
        // density 2.0, pad12 is 24 px and pad24 is 48 px.
        float scale = context.getResources().getDisplayMetrics().density;
        int pad12 = (int) (12 * scale);
        int pad24 = (int) (24 * scale);
        tv.setPadding(pad12, pad24, pad12, pad24);
        return row;
    }
}
