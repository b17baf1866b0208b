/*
 * Deletes a file or a whole directory tree, children first.
 */
package com.ixlefen.meeting.utils;

import java.io.File;

public class FileUtils {
	public static boolean deleteRecursive(String path) {
		boolean result = true;

		// Blank paths and paths that don't exist count as success.
		if(StringUtils.isBlank(path))
			return result;

		File file = new File(path);
		if(file.exists()) {
			if(file.isFile()) {
				result = file.delete();
			} else if(file.isDirectory()) {
				File[] children = file.listFiles();
				for(File child : children) {
					if(child.isFile()) {
						child.delete();
					} else if(child.isDirectory()) {
						deleteRecursive(child.getAbsolutePath());
					}
				}
				// Only this final delete sets the result; a child that could not be removed leaves
				// the directory non-empty, so this delete fails and false is returned.
				result = file.delete();
			} else {
				result = false;
			}
		}
		return result;
	}
}
