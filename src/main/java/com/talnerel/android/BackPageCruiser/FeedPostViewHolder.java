/*
 * Caches the delete checkbox, text views and image of one feed post row for reuse.
 */
package com.talnerel.android.BackPageCruiser;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public class FeedPostViewHolder {
    CheckBox delete;
	TextView title;
	TextView body;
	TextView location;
    TextView details;
    ImageView image;	
}
