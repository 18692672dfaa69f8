package com.norteren.ab;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {
	/**
	 * Copies every byte of in to out, then closes both.
	 */
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		copyStream(in, out, true, true);
	}

	/**
	 * Copies every byte of in to out and closes only the streams it is told to close.
	 */
	public static void copyStream(InputStream in, OutputStream out, boolean closeIn, boolean closeOut)
			throws IOException {
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			out.flush();
		} finally {
			if (closeIn) {
				in.close();
			}
			if (closeOut) {
				out.close();
			}
		}
	}
}
