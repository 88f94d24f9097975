package com.calravio.pickit.connect;

import com.calravio.pickit.commonui.PickitActivity;

/**
 * The user's Facebook photos; a pick opens PreviewActivity.
 */
public class FacebookAlbumActivity extends PickitActivity {
}
