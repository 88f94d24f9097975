package com.calravio.pickit.gallery;

import com.calravio.pickit.commonui.PickitActivity;

/**
 * The phone's videos; a video's frames are shown and a chosen frame printed.
 */
public class VideoGalleryActivity extends PickitActivity {
}
