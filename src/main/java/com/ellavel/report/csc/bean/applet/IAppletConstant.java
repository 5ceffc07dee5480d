/*
 * Holds the string constants shared by the applet classes: resource-bundle keys for translated
 * labels and messages, names of request parameters, and the action values sent back to the server.
 */
package com.ellavel.report.csc.bean.applet;

public interface IAppletConstant {

	// interface constants
	public static final String STRING_BLANK = "";
	/**
	 * Matched exactly against the trimmed locale string, so "ar" turns on right-to-left layout
	 * while "ar_EG" does not.
	 */
	public static final String LOCALE_AR = "ar";
	public static final String ENCODING_UTF8 = "UTF-8";
	public static final String STRING_TRUE = "true";
	
	/**
	 * Any resource key containing this text is copied into UIManager for file choosers.
	 */
	public static final String RESOURCE_KEY_PREFIX_JFILE_CHOOSER = "FileChooser.";
	public static final String RESOURCE_KEY_OK = "ok";
	public static final String RESOURCE_KEY_CANCEL = "cancel";
	public static final String RESOURCE_KEY_BACK = "back";
	public static final String RESOURCE_FILE_EXISTS = "file.exists";
	public static final String RESOURCE_KEY_VIEW_IN_PDF = "viewInPdf";
	public static final String RESOURCE_KEY_SELECT_COPIES_NO = "msg.selectCopiesNo";
	public static final String RESOURCE_KEY_ERROR_SAVING = "error.saving";
	public static final String RESOURCE_KEY_ERROR_PRINTING = "error.printing";
	
	public static final String PARAM_KEY_ACTION = "action";
	
	public static final String PARAM_KEY_INIT_AVAILABLE_PRINTING_COUNT = "INIT_AVAILABLE_PRINTING_COUNT";
	/**
	 * Together with PRINTED_COPIES, these are the names of the two fields in the body posted to
	 * the printing-count page.
	 */
	public static final String PARAM_KEY_AVAILABLE_PRINTING_COUNT = "AVAILABLE_PRINTING_COUNT";
	public static final String PARAM_KEY_PRINTED_COPIES = "PRINTED_COPIES";
	
	/**
	 * Compared with the upper-cased report mode to choose immediate one-copy printing.
	 */
	public static final String PARAM_KEY_SILENT_PRINT_ONLY = "SILENT_PRINT_ONLY";
	
	public static final String PARAM_KEY_JASPER_PRINT_SERVLET_URI = "JASPER_PRINT_SERVLET_URI";
	public static final String PARAM_KEY_PRINTING_COUNT_PAGE_URL = "PRINTING_COUNT_PAGE_URL";
	public static final String PARAM_KEY_SILENT_PRINT_BACK_URL = "SILENT_PRINT_BACK_URL";
	public static final String PARAM_KEY_REPORT_MODE = "REPORT_MODE";
	public static final String PARAM_KEY_REPORT_MEDIA_BASE_PATH = "REPORT_MEDIA_BASE_PATH";
	public static final String PARAM_KEY_REPORT_RESOURCE_PATH = "REPORT_RESOURCE_PATH";
	public static final String PARAM_KEY_REPORT_LOCALE = "REPORT_LOCALE";
	public static final String PARAM_KEY_CODE_SOURCE_URL = "CODE_SOURCE_URL";
	
	public static final String PARAM_KEY_SHOW_SAVE_BUTTON = "SHOW_SAVE_BUTTON";
	public static final String PARAM_KEY_SHOW_PRINT_BUTTON = "SHOW_PRINT_BUTTON";
	public static final String PARAM_KEY_SHOW_SWAP_TO_PDF_BUTTON = "SHOW_SWAP_TO_PDF_BUTTON";
	
	/**
	 * Sent as the value of the action parameter by the back and PDF buttons.
	 */
	public static final String PARAM_VALUE_DO_BACK_NAVIGATION = "doBackNavigation";
	public static final String PARAM_VALUE_SWAP_TO_PDF = "swapToPdFViewer";
	
}
