/*
 * Four list contexts; PostAdapter keeps one as its viewMode.
 */
package com.talnerel.android.BackPageCruiser;

public enum ListViewMode {
	WEB_BROWSE,
	WEB_SEARCH,
	FEEDS,
	FAVORITES
}
