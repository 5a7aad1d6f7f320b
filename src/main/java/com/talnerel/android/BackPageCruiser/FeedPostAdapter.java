/*
 * Feeds a list view with feed posts, one row per post, each showing a delete checkbox, text fields
 * and an optional thumbnail. The constructor fixes which row layout is used and which checkbox
 * listener is attached. getView reuses recycled rows through a FeedPostViewHolder stored in the
 * row tag and rebinds all fields for the current position. Thumbnails are requested through one
 * shared ImageDownloader.
 */
package com.talnerel.android.BackPageCruiser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnerel.android.BackPageCruiser.objects.FeedPost;
import com.talnerel.android.BackPageCruiser.objects.ImageDownloader;

import java.util.ArrayList;
import java.util.List;

public class FeedPostAdapter extends BaseAdapter {
	    
    private LayoutInflater inflater;
    
    /**
     * The constructor stores the caller's list itself, so changes to that list show here once the
     * adapter is notified.
     */
    List<FeedPost> posts = new ArrayList<FeedPost>();
    private ImageDownloader downloader=new ImageDownloader();
    Boolean highresthumbnails;
    private CompoundButton.OnCheckedChangeListener postCheckChangeListener;
    
    
    public FeedPostAdapter(Context context, List<FeedPost> feedposts, Boolean hires,CompoundButton.OnCheckedChangeListener listener) {
        this.inflater = LayoutInflater.from(context);
        // The hires flag selects both the row layout and the thumbnail URL variant.
        this.posts = feedposts; 
        this.highresthumbnails=hires;
        this.postCheckChangeListener=listener;

    }

    public int getCount() {
        return posts.size();
    }

    public long getItemId(int position) {
       return position;
    }

    public FeedPost getItem(int position) {
        return posts.get(position);
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
    	FeedPostViewHolder holdMyItem;	 
    	View postView=convertView;
        if (postView==null){  
        	if (this.highresthumbnails){
        		postView=inflater.inflate(R.layout.itm_feed_post_img_large, null);
        	}else{
        		postView=inflater.inflate(R.layout.itm_feed_post_img, null);
        	}
        	holdMyItem=new FeedPostViewHolder();
        	holdMyItem.delete = (CheckBox) postView.findViewById(R.id.post_checkbox);
    	    holdMyItem.title = (TextView) postView.findViewById(R.id.tv_post_title);
        	holdMyItem.body = (TextView) postView.findViewById(R.id.tv_post_body);
        	holdMyItem.location = (TextView) postView.findViewById(R.id.tv_post_location);
        	holdMyItem.details = (TextView) postView.findViewById(R.id.tv_post_description);
        	holdMyItem.image = (ImageView) postView.findViewById(R.id.image);
        	postView.setTag(holdMyItem);
        }
        FeedPost currentPost = posts.get(position); 

        if (currentPost != null) {    
         	holdMyItem= (FeedPostViewHolder) postView.getTag();
         	// The listener is detached before setChecked, so restoring a recycled row's state does
         	// not fire the change callback. It is attached again afterwards.
         	holdMyItem.delete.setOnCheckedChangeListener(null); 
         	holdMyItem.delete.setChecked(currentPost.isDeleted());
         	holdMyItem.delete.setOnCheckedChangeListener(postCheckChangeListener);
            holdMyItem.title.setText(currentPost.getTitle()); 
    	    holdMyItem.body.setText(currentPost.getDescriptionText());    
    	    holdMyItem.location.setText(currentPost.getLocation()); 
    	    holdMyItem.details.setText(currentPost.getDateString());
    	    if (currentPost.hasImage()){ 
    	    	// Clearing the drawable keeps a recycled row from showing the previous post's
    	    	// image while the new one loads.
    	    	holdMyItem.image.setImageDrawable(null);
    	    	holdMyItem.image.setVisibility(View.VISIBLE);
    	    	String imageurl=currentPost.getThumbnailURL(this.highresthumbnails);
    	    	// The image view is tagged with its URL before the download is requested.
    	    	holdMyItem.image.setTag(imageurl);
    	    	downloader.download(imageurl, holdMyItem.image);
    	    }else{
    	    	holdMyItem.image.setVisibility(View.GONE);
    	    }
        }   
        
        return postView;
    } 
}
