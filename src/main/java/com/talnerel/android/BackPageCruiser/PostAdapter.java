/*
 * Adapts a caller-supplied list of FeedPost objects to post rows, choosing the large or normal
 * thumbnail layout by the highres flag when a row is first inflated. Each row's child views are
 * cached in a BrowseWebViewHolder tag. Posts with an image get their thumbnail fetched through one
 * ImageDownloader shared by all rows.
 */
package com.talnerel.android.BackPageCruiser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnerel.android.BackPageCruiser.objects.FeedPost;
import com.talnerel.android.BackPageCruiser.objects.ImageDownloader;
import com.talnerel.android.BackPageCruiser.objects.Post;

import java.util.ArrayList;
import java.util.List;

public class PostAdapter extends BaseAdapter{
	
	private LayoutInflater inflater;
	/**
	 * The initial empty list is replaced by the constructor's argument, which is kept by
	 * reference, so the caller's later changes show after notifyDataSetChanged.
	 */
	List<FeedPost> posts = new ArrayList<FeedPost>();
	ListViewMode viewMode;
	Boolean highresthumbnails;
	private ImageDownloader downloader = new ImageDownloader();
	
	public PostAdapter(Context context, List<FeedPost> activityPosts, ListViewMode mode, Boolean highres){
		inflater = LayoutInflater.from(context);
		posts = activityPosts;
		viewMode = mode;
		highresthumbnails = highres;
	} 
	
	@Override
	public boolean isEnabled(int position)
	{
	    // Position equal to getCount, one past the last post, reports disabled; every real post
	    // position defers to BaseAdapter.
	    if(position == this.getCount())
	    	return false;
	    else
	    	return super.isEnabled(position);
    }
	
	public int getCount(){
		return posts.size();
	}
	public long getItemId(int position){
		return position;
	}
	public Post getItem(int position){
		return posts.get(position);
	}
	public View getView(int position, View convertView, ViewGroup parent) {
		View postView = convertView;
		if(postView == null){
			// The layout is chosen only when a row is first inflated; recycled rows keep the
			// layout they were made with.
			if(highresthumbnails)
				postView = inflater.inflate(R.layout.itm_post_browse_img_large, null);
			else
				postView = inflater.inflate(R.layout.itm_post_browse_img, null);

			BrowseWebViewHolder holdMyItem = new BrowseWebViewHolder();
			holdMyItem.title = (TextView)postView.findViewById(R.id.tv_post_title);
			holdMyItem.body = (TextView)postView.findViewById(R.id.tv_post_body);
			holdMyItem.location = (TextView)postView.findViewById(R.id.tv_post_location);
			holdMyItem.description = (TextView)postView.findViewById(R.id.tv_post_description);
			holdMyItem.image = (ImageView)postView.findViewById(R.id.image);	
			postView.setTag(holdMyItem);
		}
		Post currentPost = posts.get(position);
		if(currentPost != null)
		{
			BrowseWebViewHolder holdMyItem = (BrowseWebViewHolder)postView.getTag();
			holdMyItem.title.setText(currentPost.getTitle());
			holdMyItem.body.setText(currentPost.getDescriptionText());
			holdMyItem.location.setText(currentPost.getLocation());
			holdMyItem.description.setText(currentPost.getDisplayDate());
							
			if(currentPost.hasImage())
			{
				// Clears any image a recycled row may still show, makes the view visible again,
				// and tags it with this post's url before the download starts.
				holdMyItem.image.setImageDrawable(null);
				holdMyItem.image.setVisibility(View.VISIBLE);
				String imageurl = currentPost.getThumbnailURL(highresthumbnails);
	    		holdMyItem.image.setTag(imageurl);
	    		downloader.download(imageurl, holdMyItem.image);
			}
			else{
				// Posts without an image hide the view with GONE, so it takes no space in the row.
				holdMyItem.image.setVisibility(View.GONE);
			}
		}
		return postView;
	}
}
