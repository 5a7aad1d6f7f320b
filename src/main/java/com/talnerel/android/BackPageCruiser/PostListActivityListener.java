package com.talnerel.android.BackPageCruiser;

/**
 * What PostViewFragmentActivity reports to its post list while pages load. It stands in a file of
 * its own: nested in the activity, it made the activity and the list implement each other's
 * interfaces, which javac refuses as cyclic inheritance.
 */
public interface PostListActivityListener {
	public void onPostCurrentlyLoading(Boolean loading);

	public void onPostListLoaded(int pageNumber, int postCount);
}
