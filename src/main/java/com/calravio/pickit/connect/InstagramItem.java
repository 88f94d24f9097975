package com.calravio.pickit.connect;

/**
 * One image of an Instagram result page.
 */
public class InstagramItem {
	public String id;
	public String thumbUrl;
	public String url;
	public int width;
	public int height;
	public String time;
	public String likes;
	public String userProfilePic;
	public String caption;
}
