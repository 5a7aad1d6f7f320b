/*
 * Supplies a ViewPager with one PostDetailViewFragment per post in the shared list. While further
 * pages can still be loaded, it adds one extra placeholder page after the last post. Every page is
 * rebuilt after a data change.
 */
package com.talnerel.android.BackPageCruiser;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.talnerel.android.BackPageCruiser.data.Constants;
import com.talnerel.android.BackPageCruiser.objects.FeedPost;

import java.util.ArrayList;

public class PostFragmentStateAdapter extends FragmentStatePagerAdapter {
	
	ArrayList<FeedPost> POSTS;
	Boolean savemode = false;

	public PostFragmentStateAdapter(FragmentManager fm, ArrayList<FeedPost> posts, int postmode) {
		super(fm);
		this.POSTS = posts;
		// Mode values above 3 count as save mode.
		this.savemode = postmode > 3;		
	}
	
	@Override
	public Fragment getItem(int position) {
		Fragment frag;
		if (position < POSTS.size()) {
			frag = PostDetailViewFragment.newInstance(POSTS.get(position), this.savemode);
		} else {
			//placeholder post shown while the next page loads
			FeedPost loadingpost = new FeedPost();
			loadingpost.setTitle("Loading more posts...");
			loadingpost.setDescription("Loading...");
			loadingpost.setParsed(true);
			loadingpost.setFavorite(false);	
			frag = PostDetailViewFragment.newInstance(loadingpost, false);
		}
		return frag;
	}

	@Override
	public int getCount() {		
		return (loadingFragmentAdded()) ? POSTS.size() + 1 : POSTS.size();  
	}
	
	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager drop and recreate every page after a data change.
		return POSITION_NONE;
	}
	
	/**
	 * Only a list whose size is a whole number of BP_FULL_VIEW_PAGE_SIZE pages and still below
	 * BP_FULL_VIEW_MAX_RESULTS gets the placeholder. An empty list has remainder 0, so it gets the
	 * placeholder whenever the maximum is above zero. Save mode never gets one.
	 */
	public Boolean loadingFragmentAdded(){
		Boolean b;
		if (savemode){
			b = false;
		} else {
			int listsize = POSTS.size();
			if (listsize % Constants.BP_FULL_VIEW_PAGE_SIZE > 0){
				b = false;
			} else if (listsize < Constants.BP_FULL_VIEW_MAX_RESULTS){
				b = true;
			} else {
				b = false;
			}
		}		
		return b;
	}
		
}
