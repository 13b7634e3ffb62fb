/*
 * Lists goods properties as rows that each hold a title and a checkbox, and keeps each item's
 * checked flag in step with its checkbox. getView binds a row, and one shared listener writes each
 * toggle back to the item found through the checkbox's position tag. getCheckedProps collects the
 * checked items. The adapter works on the caller's list directly, so the flags it writes are
 * visible in that list.
 */
package com.draterex.monkey.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.draterex.monkey.R;
import com.draterex.monkey.share.ShareData;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 属性多选框
 *
 */

public class PropsListAdapter  extends BaseAdapter{
	Context ctx;
	LayoutInflater lInflater;
	List<ShareData.GoodsProps> arraylist;
	public PropsListAdapter(Context context, List<ShareData.GoodsProps> products) {
	
		ctx = context;
		arraylist = products;
		lInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	@Override
	public int getCount() {
		return arraylist.size();
	}

	@Override
	public Object getItem(int position) {
		return arraylist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = lInflater.inflate(R.layout.props_item, parent, false);
		}

		ShareData.GoodsProps prop = getProp(position);
		
		((TextView) view.findViewById(R.id.Textview1)).setText(""
				+ prop.title);
				
		CheckBox chkbox = ((CheckBox) view.findViewById(R.id.cbBox));
		chkbox.setOnCheckedChangeListener(mCheckChangeListener);
		// The tag is set before setChecked because setChecked on a recycled row fires the
		// listener. With the new position already tagged, the listener only rewrites this item's
		// own flag instead of overwriting the row's previous item.
		chkbox.setTag(position);
		chkbox.setChecked(prop.checked);
		
		return view;
	}

	
	CompoundButton.OnCheckedChangeListener mCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {
		

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			getProp((Integer) buttonView.getTag()).checked= isChecked;
		}
	};

	 
     ShareData.GoodsProps getProp(int position){
    	 return (ShareData.GoodsProps) getItem(position);
     }
     
     ArrayList<ShareData.GoodsProps> getCheckedProps(){
    	ArrayList<ShareData.GoodsProps> checkedProps= new  ArrayList<ShareData.GoodsProps>();
    	// Items are returned in list order, and an empty list gives an empty result.
    	for (ShareData.GoodsProps p : arraylist) {
			if(p.checked){
			    checkedProps.add(p);
			}
		}
 		return checkedProps;
 	}
}
