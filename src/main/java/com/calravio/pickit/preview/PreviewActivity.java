package com.calravio.pickit.preview;

import com.calravio.pickit.commonui.PickitActivity;

/**
 * Shows the photo at the CAMERA_CAPTURE_FILE_URI path and prints it.
 */
public class PreviewActivity extends PickitActivity {
}
