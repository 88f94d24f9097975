package com.calravio.pickit.print;

import com.calravio.pickit.commonui.PickitActivity;

/**
 * Shows the current print job's status and progress.
 */
public class PrintStatus extends PickitActivity {
}
