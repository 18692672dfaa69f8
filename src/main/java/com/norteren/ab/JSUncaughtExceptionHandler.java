/*
 * Reports an uncaught exception to another app: it logs the throwable, then broadcasts an intent
 * limited to one package, carrying this app's package name, the exception class, message and full
 * stack trace. Any failure while reporting is swallowed so the handler itself never throws.
 */
package com.norteren.ab;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class JSUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final Context context;

	public JSUncaughtExceptionHandler(Context context) {
		this.context = context;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		try {
			Log.e("Uncaught Exception", e.getClass().getName(), e);
			final Intent intent = new Intent("com.norteren.appbuilder2.EXCEPTION");
			intent.setPackage("com.norteren.appbuilder2");

			intent.putExtra("app", context.getPackageName());
			intent.putExtra("type", e.getClass().getName());
			intent.putExtra("message", e.getMessage());

			final Writer result = new StringWriter();
			final PrintWriter printWriter = new PrintWriter(result);
			e.printStackTrace(printWriter);
			printWriter.close();
			String trace = result.toString();

			intent.putExtra("stackTrace", trace);

			context.sendBroadcast(intent);
		} catch (Throwable e2) {
		}
	}

}
