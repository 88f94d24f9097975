package com.calravio.pickit.common;

/**
 * Intent extra keys, file names and the print sizes of the printer in use.
 */
public class Constants {
	// Intent extras
	public static final String CAMERA_CAPTURE_FILE_URI = "camera_capture_file_uri";
	public static final String PORTRAIT_IF_SQUARE = "portrait_if_square";

	// Name of the temporary preview image in the cache folder
	public static final String PREVIEW_FILE_NAME = "preview.jpg";

	// Shared preferences file (and key) holding the type of the last printer found
	public static final String PRINTER_TYPE_PREFS = "printer_type";

	/**
	 * Page size in pixels, portrait: 2x3 inch at 320 dpi.
	 */
	public static int PRINT_WIDTH = 640;
	/**
	 * 640 / 320 = 2 inches wide and 960 / 320 = 3 inches high.
	 */
	public static int PRINT_HEIGHT = 960;

	/**
	 * Photo area of a polaroid print and its place on the page; left 60 and top 115 is the default
	 * frame, which leaves a wider border at the bottom.
	 */
	public static int PRINT_POLAROID_WIDTH = 520;
	/**
	 * 60 + 520 + 60 = 640 gives equal side borders. 115 + 690 = 805 leaves 155 px below against
	 * 115 above.
	 */
	public static int PRINT_POLAROID_HEIGHT = 690;
	public static int PRINT_POLAROID_LEFT = 60;
	public static int PRINT_POLAROID_TOP = 115;

	/**
	 * 0 - no sharpening, 1 - light sharpening of the prepared print.
	 */
	public static int sharpenMethod = 0;

	/**
	 * Not final: the PRINT_* sizes and this type are set for the printer in use.
	 */
	public static int currentPrinterType = 0;

	public static void setPrinterType(int type) {
		currentPrinterType = type;
	}
}
