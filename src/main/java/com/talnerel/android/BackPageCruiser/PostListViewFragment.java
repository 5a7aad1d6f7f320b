/*
 * Lists the posts of the host activity with a "load more" footer. The host must implement
 * PostListViewFragmentListener (it is cast in onAttach) and be a PostViewFragmentActivity whose
 * POSTS list the adapter wraps. The host reports loading state and finished loads through
 * onPostCurrentlyLoading and onPostListLoaded. The first finished load creates the adapter and
 * later loads only refresh it. Scrolling onto the footer while nothing is loading asks the host
 * for the next page.
 */
package com.talnerel.android.BackPageCruiser;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.talnerel.android.BackPageCruiser.data.Constants;

public class PostListViewFragment extends ListFragment implements PostListActivityListener, AbsListView.OnScrollListener {

	ProgressDialog dialog;
	Boolean highresthumbnails = false;
	/**
	 * Set by the host. It keeps onScroll from asking for the next page again while a load is
	 * running.
	 */
	Boolean POSTS_LOADING = false;
	ListViewMode VIEW_MODE = ListViewMode.WEB_BROWSE;
	int LAST_POSITION = 0;
	int PAGE_NUMBER = 1;
	/**
	 * Zero means no adapter exists yet, and onPostListLoaded uses this to tell the first load from
	 * later ones.
	 */
	int POST_LIST_SIZE = 0;
	PostAdapter pa;
	Activity hostActivity;
	SharedPreferences preferences;
	PostListViewFragmentListener listViewFragmentListener;
	/**
	 * Held until the first data arrives, then cleared so later loads do not jump back to it.
	 */
	Parcelable liststate;
	String LIST_STATE = "liststate";
	
	public interface PostListViewFragmentListener{
		void onPostItemSelected(int postposition);
		void onPageEndReached();
		void onPostListViewCreated();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		if (savedInstanceState != null)
			liststate = savedInstanceState.getParcelable(LIST_STATE);
		
		// hostActivity is set in onAttach, which runs before this method.
		preferences = PreferenceManager.getDefaultSharedPreferences(hostActivity);
		highresthumbnails = preferences.getBoolean(Constants.PREFS_HI_RES, false);	
		
		View v = inflater.inflate(R.layout.frg_postlist, container, false);
		return v;
	}	
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		listViewFragmentListener.onPostListViewCreated();
		getListView().setOnScrollListener(this);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		hostActivity = activity;
		// A host that does not implement the interface fails here with ClassCastException.
		listViewFragmentListener = (PostListViewFragmentListener) hostActivity;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {		
		outState.putParcelable(LIST_STATE, getListView().onSaveInstanceState());
		super.onSaveInstanceState(outState);
	}
	
	private void restoreListState(){
		if (liststate != null){
			getListView().onRestoreInstanceState(liststate);
			liststate = null;
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, final int position,
			long id) {
				
		// The footer has id 101, so tapping it selects no post. position is the list position,
		// which equals the index into POSTS as long as no header view is added.
		if (v.getId() != 101){
			super.onListItemClick(l, v, position, id);
			listViewFragmentListener.onPostItemSelected(position);						
		}				
	}
	
	@Override
	public void onPostListLoaded(int pageNumber, int listSize){
		if (POST_LIST_SIZE == 0){	
			POST_LIST_SIZE = listSize;
			PAGE_NUMBER = pageNumber; 
			addListFooter();
			pa = new PostAdapter(hostActivity, ((PostViewFragmentActivity)hostActivity).POSTS, VIEW_MODE, highresthumbnails);
			setListAdapter(pa);
			restoreListState();
			
		} else {
			POST_LIST_SIZE = listSize;
			PAGE_NUMBER = pageNumber; 
			// The adapter already wraps the same list object, so a notify is enough to show the
			// appended posts.
			pa.notifyDataSetChanged();			
			addListFooter();	
			restoreListState();
		}
	}

	@Override
	public void onPostCurrentlyLoading(Boolean currentlyLoading){
		POSTS_LOADING = currentlyLoading;
		// The blocking dialog appears only for the first load. Later loads show the footer
		// instead.
		if (currentlyLoading && POST_LIST_SIZE==0)
			ShowWaiting();
		if (!currentlyLoading)
			StopWaiting();
	}

	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		if (visibleItemCount >= 1){
			// For example, with first 8, visible 5 and POST_LIST_SIZE 12, rows 8 to 12 are on
			// screen and 13 > 12. Row 12 is the footer, so the request fires only when the footer
			// row is visible.
			int lastVisibleItem = firstVisibleItem + visibleItemCount;
			if (lastVisibleItem > POST_LIST_SIZE){
				if (!POSTS_LOADING){
					LAST_POSITION = firstVisibleItem;					
					listViewFragmentListener.onPageEndReached();				
				}
				
			}
		}
		
	}


	@Override
	public void onScrollStateChanged(AbsListView view, int scrollstate) {
	}

	/**
	 * The footer is removed after a partial last page, at BP_FULL_VIEW_MAX_RESULTS, or at
	 * MAX_PAGES. Otherwise it is added once, and the id 101 lookup prevents a duplicate.
	 */
	public void addListFooter(){		
		int resultscount = POST_LIST_SIZE;
		if (resultscount % Constants.BP_FULL_VIEW_PAGE_SIZE > 0){
			removeFooter();			
		} else if (resultscount >= Constants.BP_FULL_VIEW_MAX_RESULTS){
			removeFooter();
		} else if (PAGE_NUMBER >= Constants.MAX_PAGES){
			removeFooter();
		} else {		
			try {
				ListView postlist = getListView();
				if (postlist != null){
					if (postlist.findViewById(101) == null){
						LayoutInflater inflater = (LayoutInflater) hostActivity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
						View footerView = inflater.inflate(R.layout.itm_post_browse_footer,null,false);
						// The id 101 set here is what onListItemClick and removeFooter look for.
						footerView.setClickable(false);
						footerView.setId(101);
						postlist.addFooterView(footerView);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	public void removeFooter(){
		View footer = getListView().findViewById(101);
		if (footer != null){
			getListView().removeFooterView(footer);
		}
	}
	
	
	private void ShowWaiting() {
		// A call while the dialog is already showing does nothing.
		if ((dialog == null) || (!dialog.isShowing())){
			CharSequence dialogmessage = getString(R.string.loading_posts);
			dialog = ProgressDialog.show(hostActivity, "", dialogmessage, true);
			dialog.setCancelable(true);
		}
	}	

	private void StopWaiting() {
		if(dialog != null) {
			try {
				if(dialog.isShowing()) {         		
					dialog.dismiss();
				}
				// The reference is dropped so the next ShowWaiting builds a new dialog, even if
				// the user already cancelled this one.
				dialog = null;
			} catch(Exception e) {
				//failures while dismissing are ignored
			}
		}
	}
	
}
