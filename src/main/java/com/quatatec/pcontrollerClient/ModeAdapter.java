/*
 * Supplies three fixed entries for the mouse, keyboard and touch modes to an adapter view, each
 * pairing an icon with a label. It inflates mode_item for new rows and reuses recycled rows
 * through a ViewHolder stored as the view's tag.
 */
package com.quatatec.pcontrollerClient;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ModeAdapter extends BaseAdapter {
	
	/**
	 * Parallel to labelIds by index; getCount uses this array's length, so labelIds must be at
	 * least as long.
	 */
	private Integer[] iconIds = {R.drawable.mouse_icon_normal,
			R.drawable.keyboard_icon_normal, R.drawable.touch_icon_normal};
	
	private Integer[] labelIds = {R.string.mouse_button_text,
			R.string.keyboard_button_text, R.string.touch_button_text};
	
	private Context context;
	
	public ModeAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return iconIds.length;
	}

	@Override
	public Object getItem(int position) {
		// The item is just its position, which indexes both arrays.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		// Padding is applied only when a row is first inflated; recycled rows keep theirs.
		if(convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.mode_item, null);
			convertView.setTag(holder);
			convertView.setPadding(15, 15, 15, 15);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		// The child views are looked up again on every call, and the holder only stores them.
		holder.imageView = (ImageView)convertView.findViewById(R.id.mode_icon);
		holder.imageView.setBackgroundResource(iconIds[position]);
		
		holder.textView = (TextView)convertView.findViewById(R.id.mode_text);
		holder.textView.setText(labelIds[position]);
		return convertView;
	}
	
	class ViewHolder {
		ImageView imageView;
		TextView textView;
	}

}
