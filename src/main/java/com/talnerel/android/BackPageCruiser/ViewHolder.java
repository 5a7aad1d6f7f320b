/*
 * Declares an empty ViewHolder class with no fields or methods.
 */
package com.talnerel.android.BackPageCruiser;

public class ViewHolder {}
