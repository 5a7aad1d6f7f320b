/*
 * Declares an empty class in the services package with no members or behavior.
 */
package com.talnerel.android.BackPageCruiser.services;

public class DownloadPostsIntentService {
}
