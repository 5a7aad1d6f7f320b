/*
 * Extends ViewHolder with the title, body, location, description and image views of one row.
 */
package com.talnerel.android.BackPageCruiser;

import android.widget.ImageView;
import android.widget.TextView;

public class BrowseWebViewHolder extends ViewHolder{
    TextView title;
    TextView body;
    TextView location;
    TextView description;
    ImageView image;
	
}
