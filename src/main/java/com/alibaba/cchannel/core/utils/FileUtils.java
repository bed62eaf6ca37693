/*
 * Stream copying through a 4 KB buffer.
 */
package com.alibaba.cchannel.core.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

	/** Copies all of in to out and closes both. */
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		// Both streams are closed even when a read or write throws.
		try (InputStream input = in; OutputStream output = out) {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = input.read(buffer)) != -1) {
				output.write(buffer, 0, n);
			}
		}
	}
}
