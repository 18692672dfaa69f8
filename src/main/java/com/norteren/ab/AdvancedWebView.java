package com.norteren.ab;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * A web view whose page sees the activity's JSActivity, a JSReflect and a JSNetwork. In a layout,
 * the plain attribute startURL names the page to load.
 */
public class AdvancedWebView extends WebView {
	private boolean useConsole = true;
	private boolean useLog = false;
	private String argument;

	public AdvancedWebView(Context context) {
		this(context, null);
	}

	public AdvancedWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getSettings().setJavaScriptEnabled(true);
		Activity activity = Utils.toActivity(context);
		if (activity instanceof JSActivityProvider) {
			addJavascriptInterface(((JSActivityProvider) activity).getJSActivity(), "JSActivity");
		}
		addJavascriptInterface(new JSReflect(this), "JSReflect");
		addJavascriptInterface(new JSNetwork(this), "JSNetwork");
		setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage msg) {
				if (useLog) {
					Log.i("AdvancedWebView", msg.sourceId() + ":" + msg.lineNumber() + ": " + msg.message());
				}
				return !useConsole;
			}
		});
		String url = attrs == null ? null : attrs.getAttributeValue(null, "startURL");
		if (url != null) {
			setStartURL(url);
		}
	}

	public void setStartURL(String url) {
		loadUrl(url);
	}

	public void setArgument(String arg) {
		argument = arg;
	}

	/**
	 * The argument that the page was opened with, as by JSActivity.showDialog; the page reads it
	 * through JSReflect on the object "webView".
	 */
	@JavascriptInterface
	public String getArgument() {
		return argument;
	}

	public void setUseConsole(boolean useConsole) {
		this.useConsole = useConsole;
	}

	public void setUseLog(boolean useLog) {
		this.useLog = useLog;
	}

	/**
	 * Dispatches a DOM event on the page's document. The detail is a JavaScript expression and goes
	 * in as it is. May be called from any thread.
	 */
	public void fireEvent(String name, String detail) {
		final String script = "document.dispatchEvent(new CustomEvent(" + JSONObject.quote(name)
				+ ", {detail: " + detail + "}));";
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				evaluateJavascript(script, null);
			}
		});
	}
}
