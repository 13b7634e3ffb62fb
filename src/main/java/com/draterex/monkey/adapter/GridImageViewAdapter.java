/*
 * Fills a grid with remote images, one cell per URL, and optionally one extra trailing cell
 * showing an add icon. Each URL is passed through HostNameResolver before the rounded image view
 * loads it. getCount, getItem and getView all treat the position equal to the list size as that
 * extra cell.
 */
package com.draterex.monkey.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.app.framework.network.HostNameResolver;
import com.draterex.monkey.R;
import com.draterex.monkey.widget.AsyncRoundedImageView;

import java.util.List;

public class GridImageViewAdapter extends BaseAdapter{
	Context mContext;
	List<String> mImageURL;
	LayoutInflater lInflater;
	boolean mAddImg =false;
	
	public GridImageViewAdapter(Context context, List<String> imageInfos,boolean addImg) {
		mContext = context;
		mImageURL = imageInfos;
		mAddImg =addImg;
		lInflater = (LayoutInflater) mContext
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	
	 // One extra trailing cell for the "add image" button when enabled
	 public int getCount(){
		    return mAddImg ? (mImageURL.size() + 1) : mImageURL.size();
	 }
	 
	 
	 public Object getItem(int position){
		 // Position equal to the list size is the extra add cell, so a fixed marker string is
		 // returned instead of a URL.
		 if(position == mImageURL.size()){
		      return "pic";
		   }else{
		      return mImageURL.get(position);
		   }
	 }
	 
	 public long getItemId(int position){
	    return position;
	 }
	 
	 
	 public View getView(int position, View convertView, ViewGroup parent) {
	    View view = convertView;
	    if (view == null) {
	    	view = lInflater.inflate(R.layout.img_grid_item, parent, false);
	    }
	      
	    AsyncRoundedImageView imageView = (AsyncRoundedImageView)view.findViewById(R.id.img);
	 
	    // With 3 URLs and addImg true, getCount is 4 and position 3 gets the add icon.
	    if(position >= mImageURL.size()){
	      imageView.setImageResource(R.drawable.add);
	    }else{
	      // convertView may be a recycled cell, so the default drawable is set first and the cell
	      // does not keep its earlier image.
	      imageView.setImageResource(R.drawable.pictures_no);
	      imageView.displayImage(HostNameResolver.resolveURL(mImageURL.get(position)));
	    }
	      return view;
	}
}
