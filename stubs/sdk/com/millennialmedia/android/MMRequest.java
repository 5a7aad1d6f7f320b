/*
 * Stand-in for the ad SDK's request: it carries no targeting data.
 */
package com.millennialmedia.android;

public class MMRequest {
}
