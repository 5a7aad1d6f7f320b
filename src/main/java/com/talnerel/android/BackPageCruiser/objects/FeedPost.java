/*
 * A Post that also knows which feed it came from, whether it is a favorite and whether it is
 * deleted. It can be passed between Android components in two ways: as a Parcelable, or by writing
 * its fields into an Intent's extras with inject and reading them back with extract. The Parcel
 * constructor must read values in exactly the order writeToParcel writes them.
 */
package com.talnerel.android.BackPageCruiser.objects;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public class FeedPost extends Post implements Parcelable 
{	
	private String feedurl = "";
	private boolean favorite;
	private boolean deleted;
	
	public FeedPost() {
		super();
	}
	
	public FeedPost(Parcel source) {
		// Order: feed URL, link, reply, title, {favorite, parsed}, description, images, created
		// date.
		setFeedURL(source.readString());
		setLink(source.readString());
		setReply(source.readString());
		setTitle(source.readString());
		boolean[] bools = new boolean[2];
		source.readBooleanArray(bools);
		this.favorite = bools[0];
		this.parsed = bools[1];
		setDescription(source.readString());
		setImageString(source.readString());
		setDate(source.readLong());
	}
	
	public FeedPost copy() {
		FeedPost copy = new FeedPost();
		// Fields are assigned one by one, so the images value is the same reference in both posts.
		copy.title = this.title;
		copy.link = this.link;
		copy.reply = this.reply;
		copy.createddate = this.createddate;
		copy.description = this.description;
		copy.images = this.images;
		copy.feedurl = this.feedurl;
		copy.favorite = this.favorite;
		copy.deleted = this.deleted;
		copy.parsed = this.parsed;
		return copy;
	}
	
	public void setFavorite(boolean isFavorite)
	{
		this.favorite = isFavorite;
	}
	public boolean isFavorite()
	{
		return this.favorite;
	}
	public boolean isDeleted()
	{
		return deleted;
	}
	public void setDeleted(boolean isDeleted)
	{
		deleted = isDeleted;
	}
	public void setFeedURL(String _url)
	{
		this.feedurl = _url;
	}
	public String getFeedURL()
	{
		// Always lowercased on the way out, whatever case was stored.
		return this.feedurl.toLowerCase();
	}
	public Boolean inject(Intent i)
	{
		i.putExtra("feedurl", getFeedURL());
		// Stored under "url" and restored by extract through setLink.
		i.putExtra("url", getURLString());
		i.putExtra("reply", getReply());
		i.putExtra("title", getTitle());
		i.putExtra("favorite", favorite);
		i.putExtra("parsed", parsed);
		i.putExtra("body", getDescription());
		i.putExtra("images", getImagesString());
		i.putExtra("created", getCreatedDate());
		return true;
	}
	
	public Boolean extract(Intent i)
	{
		this.setFeedURL(i.getStringExtra("feedurl"));
		setTitle(i.getStringExtra("title"));
		this.setLink(i.getStringExtra("url"));
		setReply(i.getStringExtra("reply"));
		setFavorite(i.getBooleanExtra("favorite", false));
		setParsed(i.getBooleanExtra("parsed", false));
		setDescription(i.getStringExtra("body"));
		setImageString(i.getStringExtra("images"));
		// A missing "created" extra leaves the date at Long.MIN_VALUE.
		setDate(i.getLongExtra("created", Long.MIN_VALUE));
		return true;
	}
	@Override
	public int describeContents()
	{
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(getFeedURL());
		// Read back into the link by the Parcel constructor.
		dest.writeString(getURLString());
		dest.writeString(getReply());
		dest.writeString(getTitle());
		// Both flags are packed into one two-element array; its reader must allocate the same
		// length.
		dest.writeBooleanArray(new boolean[] {favorite, parsed});
		dest.writeString(getDescription());
		dest.writeString(getImagesString());
		dest.writeLong(getCreatedDate());
	}
	
	public static final Parcelable.Creator<FeedPost> CREATOR = new Parcelable.Creator<FeedPost>() {
		public FeedPost createFromParcel(Parcel source) {
			return new FeedPost(source);
		}
		public FeedPost[] newArray(int size) {
			return new FeedPost[size];
		}
	};
	public String toString()
	{
		String s = "Feed: " + getFeedURL();
		String s1 = "URL: " + getURLString();
		String s2 = "Body Length: " + getDescription().length();
		return s + "\n" + s1 + "\n" + s2 + ";";
	}
}
