package com.pelratia.gallery;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
	public static final class attr {
		/**
		 * <p>Must be a dimension value, which is a floating point number appended with a
unit such as <code>"14.5sp"</code>.
Available units are: px (pixels), dip (device independent pixels),
sp (scaled pixels based on preferred font size), in (inches), and mm (millimeters).

		 */
        public static int dividerWidth=0x7f010017;
	}
	public static final class array {
		public static int countries=0x7f0c0000;
	}
	public static final class string {
		public static int action_settings=0x7f070012;
		public static int app_name=0x7f070011;
		public static int hello_world=0x7f070013;
		public static int max_multi_select_hint=0x7f070014;
	}
	public static final class style {
		public static int AppBaseTheme=0x7f0a0015;
		public static int AppTheme=0x7f0a0016;
	}
	public static final class dimen {
		public static int activity_horizontal_margin=0x7f090019;
		public static int image_height=0x7f090014;
		public static int image_height_with_padding=0x7f090018;
		public static int image_padding_default=0x7f090015;
		public static int image_padding_thick=0x7f090016;
		public static int image_width=0x7f090013;
		public static int image_width_with_padding=0x7f090017;
	}
	public static final class drawable {
		public static int folder_icon=0x7f0200e3;
		public static int ic_launcher=0x7f0200f2;
		public static int image_item=0x7f0200f7;
		public static int image_item_rounded=0x7f0200f8;
		public static int image_item_thick_border=0x7f0200f9;
		public static int image_item_unavailable=0x7f0200fa;
		public static int multiselect_overlay=0x7f020126;
		public static int play_symbol=0x7f02012f;
		public static int print_area_landscape=0x7f020138;
		public static int print_area_portrait=0x7f020139;
		public static int print_area_square=0x7f02013b;
		public static int progress_drawable=0x7f02014f;
		public static int progressbar=0x7f020153;
		public static int rounded_corners=0x7f020169;
		public static int rounded_imageview_noborder=0x7f02016b;
	}
	public static final class id {
		public static int Rl_square=0x7f0b01d3;
		public static int action_settings=0x7f0b0273;
		public static int fragment_bucket_view=0x7f0b0100;
		public static int fragment_scroll_page_imageview=0x7f0b01b5;
		public static int fragment_scroll_page_imageview_fitinside_landscape=0x7f0b01bd;
		public static int fragment_scroll_page_imageview_fitinside_portrait=0x7f0b01bf;
		public static int fragment_scroll_page_imageview_landscape=0x7f0b01b7;
		public static int fragment_scroll_page_imageview_polaroid_landscape=0x7f0b01bb;
		public static int fragment_scroll_page_imageview_polaroid_portrait=0x7f0b01b9;
		public static int fragment_scroll_page_imageview_portrait=0x7f0b01b6;
		public static int fragment_scroll_page_layout_fitinside_landscape=0x7f0b01bc;
		public static int fragment_scroll_page_layout_fitinside_portrait=0x7f0b01be;
		public static int fragment_scroll_page_layout_nonpolaroid=0x7f0b01b4;
		public static int fragment_scroll_page_layout_polaroid_landscape=0x7f0b01ba;
		public static int fragment_scroll_page_layout_polaroid_portrait=0x7f0b01b8;
		public static int frame_playButton=0x7f0b01d6;
		public static int gallery_gridview_date=0x7f0b01da;
		public static int gallery_gridview_layout_bucket_grid=0x7f0b01d8;
		public static int gallery_gridview_layout_grid=0x7f0b01db;
		public static int progress_gallery=0x7f0b01d9;
		public static int gallery_placeholder=0x7f0b00ff;
		public static int gallery_scroll_images=0x7f0b01dc;
		public static int headerText=0x7f0b01d2;
		public static int imageview_frame=0x7f0b01d4;
		public static int imageview_overlay=0x7f0b01d5;
		public static int imageview_thumbnail=0x7f0b01d0;
		public static int text_item=0x7f0b01d1;
		public static int textview_thumbnail=0x7f0b01de;
		public static int video_icon=0x7f0b01d7;
		public static int viewpager_gallery_scroll=0x7f0b01dd;
	}
	public static final class anim {
		public static int fade_in=0x7f040001;
	}
	public static final class layout {
		public static int fragment_scroll_page=0x7f030043;
		public static int gallery_activity_main=0x7f03004a;
		public static int gallery_bucket_view=0x7f03004b;
		public static int gallery_folder_item=0x7f03004c;
		public static int gallery_header_date_view=0x7f03004d;
		public static int gallery_header_empty_view=0x7f03004e;
		public static int gallery_header_month_view=0x7f03004f;
		public static int gallery_image_item=0x7f030050;
		public static int gallery_image_item_rounded=0x7f030051;
		public static int gallery_image_item_scroll=0x7f030052;
		public static int gallery_layout_bucket_grid=0x7f030053;
		public static int gallery_layout_date_grid=0x7f030054;
		public static int gallery_layout_month_grid=0x7f030055;
		public static int gallery_layout_normal_grid=0x7f030056;
		public static int gallery_layout_scroll=0x7f030057;
		public static int gallery_main=0x7f030058;
		public static int gallery_month_item=0x7f030059;
	}
	public static final class menu {
		public static int main=0x7f0e0001;
	}
	public static final class styleable {
		/** Attributes that can be used with a HorizontalListView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #HorizontalListView_android_divider android:divider}</code></td><td></td></tr>
           <tr><td><code>{@link #HorizontalListView_android_fadingEdgeLength android:fadingEdgeLength}</code></td><td></td></tr>
           <tr><td><code>{@link #HorizontalListView_android_requiresFadingEdge android:requiresFadingEdge}</code></td><td></td></tr>
           <tr><td><code>{@link #HorizontalListView_dividerWidth com.pelratia.gallery:dividerWidth}</code></td><td>
<p>Must be a dimension value, which is a floating point number appended with a
unit such as <code>"14.5sp"</code>.
Available units are: px (pixels), dip (device independent pixels),
sp (scaled pixels based on preferred font size), in (inches), and mm (millimeters).

</td></tr>
           </table>
           @see #HorizontalListView_android_divider
           @see #HorizontalListView_android_fadingEdgeLength
           @see #HorizontalListView_android_requiresFadingEdge
           @see #HorizontalListView_dividerWidth
         */
		public static final int[] HorizontalListView={ 0x010100e0, 0x01010129, 0x010103a5, 0x7f010017 };
		/**
	  <p>This symbol is the offset where the {@link android.R.attr#divider}
	  attribute's value can be found in the {@link #HorizontalListView} array.


	  <p>Must be a reference to another resource, in the form "<code>@[+][package:]type:name</code>"
	  or to a theme attribute in the form "<code>?[package:][type:]name</code>".

	  @attr name android:divider
	*/
		public static int HorizontalListView_android_divider=1;
		/**
	  <p>This symbol is the offset where the {@link android.R.attr#fadingEdgeLength}
	  attribute's value can be found in the {@link #HorizontalListView} array.


	  <p>Must be a dimension value, which is a floating point number appended with a
unit such as <code>"14.5sp"</code>.
Available units are: px (pixels), dip (device independent pixels),
sp (scaled pixels based on preferred font size), in (inches), and mm (millimeters).

	  @attr name android:fadingEdgeLength
	*/
		public static int HorizontalListView_android_fadingEdgeLength=0;
		/**
	  <p>This symbol is the offset where the {@link android.R.attr#requiresFadingEdge}
	  attribute's value can be found in the {@link #HorizontalListView} array.


	  <p>Must be one of the following constant values.</p>
<table>
<colgroup align="left" />
<colgroup align="left" />
<colgroup align="left" />
<tr><th>Constant</th><th>Value</th><th>Description</th></tr>
<tr><td><code>none</code></td><td>0</td><td></td></tr>
<tr><td><code>horizontal</code></td><td>1</td><td></td></tr>
<tr><td><code>vertical</code></td><td>2</td><td></td></tr>
</table>

	  @attr name android:requiresFadingEdge
	*/
		public static int HorizontalListView_android_requiresFadingEdge=2;
		/**
	  <p>This symbol is the offset where the {@link com.pelratia.gallery.R.attr#dividerWidth}
	  attribute's value can be found in the {@link #HorizontalListView} array.


	  <p>Must be a dimension value, which is a floating point number appended with a
unit such as <code>"14.5sp"</code>.
Available units are: px (pixels), dip (device independent pixels),
sp (scaled pixels based on preferred font size), in (inches), and mm (millimeters).

	  @attr name com.pelratia.gallery:dividerWidth
	*/
		public static int HorizontalListView_dividerWidth=3;
	}
}
