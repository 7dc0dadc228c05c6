/*
 * Maps a file name to a type by testing its ending against each fileEnding* string array in TYPES
 * order; the first match wins. findType returns that row's index. getRes uses the index to pick
 * the list icon, and getDefaultIntent uses it to pick the MIME type at the same index in
 * MIME_TYPES, so the two arrays must keep the same length and order. The string arrays are read
 * from resources on every call, which is why each method needs a Context.
 */
package com.ixleria.explorer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ixleria.tools.sys.FileTools;

import java.io.File;

/**
 * File types by the name's ending, as listed in the fileEnding* string arrays: the icon shown in
 * the list and the MIME type of the intent that opens the file.
 */
public class ExFileType {
	// {endings array, icon}, with the MIME type at the same index in MIME_TYPES
	private static final int[][] TYPES = {
		{R.array.fileEndingZip, R.drawable.lex_file_zip},
		{R.array.fileEndingRar, R.drawable.lex_file_zip},
		{R.array.fileEndingEpub, R.drawable.lex_file_epub},
		{R.array.fileEndingAudio, R.drawable.lex_file_audio},
		{R.array.fileEndingVideo, R.drawable.lex_file_video},
		{R.array.fileEndingImage, R.drawable.lex_file_img},
		{R.array.fileEndingText, R.drawable.lex_file_txt},
		{R.array.fileEndingWebText, R.drawable.lex_file_htm},
		{R.array.fileEndingPdf, R.drawable.lex_file_pdf},
		{R.array.fileEndingWord, R.drawable.lex_file_word},
		{R.array.fileEndingExcel, R.drawable.lex_file_excel},
		{R.array.fileEndingPPT, R.drawable.lex_file_ppt},
		{R.array.fileEndingPackage, R.drawable.lex_file_pkg},
		{R.array.fileEndingChm, R.drawable.lex_file_book},
		{R.array.fileEndingMobi, R.drawable.lex_file_book},
	};
	/**
	 * Entry i is the MIME type for row i of TYPES, so adding a row to one array without the other
	 * shifts every later type.
	 */
	private static final String[] MIME_TYPES = {
		"application/zip",
		"application/x-rar-compressed",
		"application/epub+zip",
		"audio/*",
		"video/*",
		"image/*",
		"text/plain",
		"text/html",
		"application/pdf",
		"application/msword",
		"application/vnd.ms-excel",
		"application/vnd.ms-powerpoint",
		"application/vnd.android.package-archive",
		"application/x-chm",
		"application/x-mobipocket-ebook",
	};

	/**
	 * Returns the first row whose endings match, or -1 when none does; when two lists share an
	 * ending, the earlier row decides.
	 */
	private static int findType(String name, Context context) {
		for (int i = 0; i < TYPES.length; i++) {
			if (FileTools.checkEndsWithArray(name,
					context.getResources().getStringArray(TYPES[i][0]))) {
				return i;
			}
		}
		return -1;
	}

	public static boolean isZipFile(String name, Context context) {
		return FileTools.checkEndsWithArray(name,
				context.getResources().getStringArray(R.array.fileEndingZip));
	}

	public static boolean isEpubBook(String name, Context context) {
		return FileTools.checkEndsWithArray(name,
				context.getResources().getStringArray(R.array.fileEndingEpub));
	}

	public static int getRes(String name, Context context) {
		int type = findType(name, context);
		// An unmatched name gets the generic icon instead of an error.
		return type == -1 ? R.drawable.lex_file_unknown : TYPES[type][1];
	}

	/**
	 * Returns null when the type is unknown or no installed app views it.
	 */
	public static Intent getDefaultIntent(Context context, File file) {
		int type = findType(file.getName(), context);
		if (type == -1) {
			return null;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), MIME_TYPES[type]);
		// Asks the package manager which activities resolve this intent; an empty list means
		// starting it would fail, so null is returned instead.
		if (context.getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
			return null;
		}
		return intent;
	}
}
