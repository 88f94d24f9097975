package com.calravio.pickit.connect;

/**
 * One photo of an online service (Instagram media, a Picasa album or photo, a Facebook photo):
 * the fields that the grid fragments fill from the service's answer.
 */
public class InstagramItem {
	public String id;
	public String thumbUrl;
	public String url;
	/**
	 * These stay 0 when the service's answer gives no size.
	 */
	public int width;
	public int height;
	public String time;
	public String likes;
	public String userProfilePic;
	public String caption;
}
