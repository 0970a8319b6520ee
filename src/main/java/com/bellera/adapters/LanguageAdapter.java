package com.bellera.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellera.buyer.R;

/**
 * The languages of settings_locale_long, each with its flag_<code> drawable, in the row of
 * CountryCodeAdapter.
 */
public class LanguageAdapter extends BaseAdapter {

    private final Context context;
    private final LayoutInflater inflater;
    private final String[] languageName;
    private final String[] languageCode;

    public LanguageAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        languageName = context.getResources().getStringArray(R.array.settings_locale_long);
        languageCode = context.getResources().getStringArray(R.array.settings_locale_short);
    }

    @Override
    public int getCount() {
        return languageCode.length;
    }

    @Override
    public Object getItem(int position) {
        return languageCode[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_spcountry_flag, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.country)).setText(languageName[position]);
        convertView.findViewById(R.id.code).setVisibility(View.GONE);
        ((ImageView) convertView.findViewById(R.id.flag)).setImageResource(context.getResources()
                .getIdentifier("flag_" + languageCode[position].toLowerCase(), "drawable", context.getPackageName()));
        return convertView;
    }
}
