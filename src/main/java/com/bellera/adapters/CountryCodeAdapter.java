package com.bellera.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellera.buyer.R;

import java.lang.reflect.Field;

public class CountryCodeAdapter extends BaseAdapter {

	private CountryCodeAdapter countryAdapter;
	private Context context;
	private LayoutInflater inflater;

	/**
	 * These are parallel arrays from resources, so index i in each describes the same country. The
	 * count comes from countryIso alone, so the other two arrays must be at least as long.
	 */
	private String[] countryIso;
	private String[] countryName;
	private String[] countryPhoneCode;

	private boolean showCode;

	/**
	 * Constuctor
	 * @param context	Parent Context
	 */
	public CountryCodeAdapter(Context context)
	{
		this(context, true);
	}
	/**
	 * Constuctor
	 * @param context	Parent Context
	 * @param showCode	Defines if should be shown country phone code
	 */
	public CountryCodeAdapter(Context context, boolean showCode)
	{
		super();
		this.context = context;
		this.showCode = showCode;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		countryIso = context.getResources().getStringArray(R.array.country_iso);
		countryName = context.getResources().getStringArray(R.array.country_name);
		countryPhoneCode = context.getResources().getStringArray(R.array.country_phone_code);
	}
	
	@Override
	public int getCount() {
		return countryIso == null ? 0 : countryIso.length;
	}

	@Override
	public Object getItem(int position) {
		// No item object is exposed, so callers identify the chosen country by position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// The dropdown uses the same row as the closed spinner.
		return getCustomView(position, convertView, parent);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, parent); 
	}

	public View getCustomView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if(convertView==null)
		{
			convertView =  inflater.inflate(R.layout.row_spcountry_flag, parent, false);
			
			viewHolder = new ViewHolder();
			viewHolder.country = (TextView) convertView.findViewById(R.id.country);
			viewHolder.code = (TextView) convertView.findViewById(R.id.code);
			viewHolder.flag = (ImageView) convertView.findViewById(R.id.flag);
			convertView.setTag(viewHolder);
		}
		else
			viewHolder = (ViewHolder) convertView.getTag();

		viewHolder.country.setText(countryName[position]);
		viewHolder.code.setText(countryPhoneCode[position]);
		// An ISO entry "US" looks up R.drawable.flag_us.
		String drawableName = "flag_"+countryIso[position].toLowerCase();
		viewHolder.flag.setImageResource(getResId(drawableName));
		// GONE is used, not INVISIBLE, so the hidden code takes no space.
		viewHolder.code.setVisibility(showCode ? View.VISIBLE : View.GONE);
		 return convertView;
	}

	 //find drawable by name, return resource id	
	 private int getResId(String drawableName)
	 {
			// Stays -1 when no drawable field has that name or the reflection fails.
			int resId = -1;
			try {
				Class<R.drawable> res = R.drawable.class;
		        Field field = res.getField(drawableName);
		        resId = field.getInt(null);
		    } 
		    catch (Exception e) {}
		    return resId;
	}
	 
	static class ViewHolder {
		TextView country;
	    TextView code;
	    ImageView flag;
	  }
}
