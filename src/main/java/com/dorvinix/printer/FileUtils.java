/*
 * Tells whether anything, file or directory, exists at the path.
 */
package com.dorvinix.printer;

import java.io.File;

public class FileUtils
{
	public static boolean fileExists(String fileName)
	{
		return new File(fileName).exists();
	}
}
