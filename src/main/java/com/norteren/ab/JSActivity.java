/*
 * Connects an Android Activity to the JavaScript running in its AdvancedWebView instances. The
 * constructor reads the activity's manifest meta-data into configuration fields. initActivity then
 * builds the content view, applies window flags, can request permissions and installs event
 * handlers. Methods marked @JavascriptInterface let page scripts change the title, menu, views,
 * dialogs and intents; those that touch views move to the UI thread through runOnUiThread, because
 * bridge calls arrive on a WebView background thread. Lifecycle callbacks, results, new intents
 * and configuration changes become named events with a JSON detail string, delivered to every
 * AdvancedWebView in the content tree.
 */
package com.norteren.ab;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.SearchView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A helper owned by an activity rather than an activity itself. It receives lifecycle callbacks as
 * an ActivityEventListener when the activity is an ActivityEventProvider, and it can serve as a
 * thread's uncaught exception handler.
 */
public class JSActivity
    implements ActivityEventListener, Thread.UncaughtExceptionHandler {
    /**
     * Start URL for the default web view layout. Only the old-style meta-data path sets it, so
     * with a "params" JSON it stays null and the bundled init.html asset is loaded instead.
     */
    protected String theURL;

    /**
     * JSON instructions handed to an EventMonitor on the content view in initActivity; null means
     * no monitor is created.
     */
    protected JSONArray eventHandlers;
    protected JSONObject menuActions;
    /**
     * Resource id of the options menu; 0 means none was named or the name did not resolve, and
     * onCreateOptionsMenu then shows no menu.
     */
    protected int menuId;
    /**
     * Resource id of the content layout; 0 selects the single default AdvancedWebView built by
     * setupDefaultLayout.
     */
    protected int layoutId;
    /**
     * Set only by the old-style "allowZoom" entry, and only when that entry is exactly "yes".
     */
    protected boolean allowZoom;
    protected boolean hideTitle;
    protected boolean hideNavigation;
    protected boolean showWhenLocked;
    protected boolean keepScreenOn;
    /**
     * When true, every AdvancedWebView is paused and resumed together with the activity.
     */
    protected boolean pauseWebViews;
    /**
     * When true, initActivity asks for every manifest permission that is not yet granted.
     */
    protected boolean requestPermissionsOnStart;

    /**
     * Request code passed to Activity.requestPermissions, so the activity's permission result
     * callback can recognise this request.
     */
    public final int REQUEST_PERMISSIONS_RC = 31001;
    
    /**
     * Current menu state as a JSON object keyed by menu item id name, such as
     * {"save":{"enabled":false}}. It stays null until script first calls updateMenu.
     */
    String jsonMenu;

    private Activity activity;

    /**
     * Backs getNextId and counts per instance; it is not persisted across activity instances.
     */
    private int idCounter = 0;

    @JavascriptInterface
    public int getNextId() {
        // Pre-increment, so the first call returns 1 and later calls return 2, 3 and so on; 0 is
        // never handed out.
        return ++idCounter;
    }

    /**
     * Callback for walkViews, invoked once for each view the walk visits.
     */
    public static interface ViewHandler {
        public void onView(View view);
    }

    /**
     * Callback for visitWebViews, invoked only for AdvancedWebView instances.
     */
    public static interface WebViewVisitor {
        public void visit(AdvancedWebView webView);
    }

    /**
     * Depth-first pre-order walk: the root itself is included, and each group is handed to the
     * handler before any of its children.
     */
    public void walkViews(View view, ViewHandler handler) {
        handler.onView(view);
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)view;
            int n = vg.getChildCount();
            for (int i = 0; i < n; ++i) {
                walkViews(vg.getChildAt(i), handler);
            }
        }
    }

    /**
     * Searches only the descendants of group, not group itself, and returns the first match or
     * null. Each child is tested before the walk descends into it, and a child's whole subtree is
     * searched before the next sibling.
     */
    public View findViewByType(ViewGroup group, Class clazz) {
        int n = group.getChildCount();
        for (int i = 0; i < n; ++i) {
            View ch = group.getChildAt(i);
            // isAssignableFrom also matches subclasses, so asking for WebView.class can return an
            // AdvancedWebView.
            if (clazz.isAssignableFrom(ch.getClass())) {
                return ch;
            }
            if (ch instanceof ViewGroup) {
                ch = findViewByType((ViewGroup)ch, clazz);
                if (ch != null) return ch;
            }
        }
        return null;
    }


    /**
     * Registration comes first so that lifecycle callbacks reach this object. parseParams then
     * fills the configuration fields, which initActivity relies on.
     */
    public JSActivity(Activity act) {
        activity = act;
        if (activity instanceof ActivityEventProvider) {
            ((ActivityEventProvider)activity).addActivityEventListener(this);
        }
        parseParams();
    }

    public Activity  getActivity() {
        return activity;
    }

    /**
     * Fallback used when no layout resource was configured: a single AdvancedWebView fills the
     * activity and starts at url, or at the bundled asset init.html when url is null.
     */
    protected void setupDefaultLayout(String url) {
        AdvancedWebView av = new AdvancedWebView(activity);
        av.setStartURL(url==null?"file:///android_asset/init.html":url);
        activity.setContentView(av);
    }

    /**
     * Runs only on Android M and later, where runtime permissions exist; on earlier versions the
     * manifest permissions are granted at install and nothing is done here.
     */
    private void requestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                PackageInfo pi = activity.getPackageManager()
                    .getPackageInfo
                    (activity.getPackageName(),
                     PackageManager.GET_PERMISSIONS);

                // requestedPermissions holds every permission declared in the manifest, and it is
                // null when none are declared.
                String[] pe = pi.requestedPermissions;

                if (pe != null) {
                    ArrayList<String> permsToRequest = new ArrayList<String>();

                    Log.i("JSActivity", "permissions: " + pe.length);
                    for (int i = 0; i < pe.length; ++i) {
                        String perm = pe[i];
                        // Only permissions not yet granted are collected, so a call after the user
                        // has granted everything makes no request.
                        if (activity.checkSelfPermission(perm) !=
                            PackageManager.PERMISSION_GRANTED) {
                            permsToRequest.add(perm);
                            Log.i("JSActivity", "Need to request: " + perm);
                        } else {
                            Log.i("JSActivity", "Already granted: " + perm);
                        }
                    }
                    // An empty list skips the request entirely, which avoids showing the user an
                    // empty permission prompt.
                    if (permsToRequest.size() != 0) {
                        Log.i("JSActivity",
                              "Requesting " + permsToRequest.size()
                              + " permissions");
                        String[] perms =
                            permsToRequest.toArray(
                                 new String[permsToRequest.size()]);
                        // The request is asynchronous: the user's answer arrives later through the
                        // activity's permission result callback, tagged with
                        // REQUEST_PERMISSIONS_RC.
                        activity.requestPermissions(perms, REQUEST_PERMISSIONS_RC);
                    }
                } else {
                    Log.i("JSActivity", "no permissions required");
                }
            } catch (Throwable ex) {
                // Any failure, such as the package lookup, is only logged, so activity start-up
                // continues.
                Log.e("JSActivity", "error", ex);
            }
        }

    }

    /**
     * Order matters here. The content view must be set first, because the zoom walk and the
     * EventMonitor both search under android.R.id.content for the views it creates.
     */
    public void initActivity() {
        if (layoutId==0) {
            // layoutId is 0 both when no layout was named and when the name did not resolve, so a
            // misspelt layout name also ends up with the default web view.
            setupDefaultLayout(theURL);
        } else {
            activity.setContentView(layoutId);
        }

        // Zoom controls are enabled on each AdvancedWebView anywhere in the tree, including nested
        // ones.
        if (allowZoom) {
            walkViews(activity.findViewById(android.R.id.content),
                      new JSActivity.ViewHandler() {
                    public void onView(View v) {
                        if (v instanceof AdvancedWebView) {
                            ((AdvancedWebView)v).getSettings().
                                setBuiltInZoomControls(true);
                        }
                    }
                });
        }
        if (hideTitle) {
            // getActionBar returns null for themes without an action bar, and the title setting is
            // then skipped.
            ActionBar ab = activity.getActionBar();
            if (ab != null) {
                ab.setDisplayShowTitleEnabled(false);
            }
        }
        if (showWhenLocked) {
            activity.getWindow().
                addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        if (keepScreenOn) {
            activity.getWindow().
                addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        if (requestPermissionsOnStart) {
            requestPermissions();
        }

        // A JSON error in the handler list is logged and skips the monitor, but the rest of the
        // set-up is already done by this point.
        if (eventHandlers != null) {
            try {
                new EventMonitor(activity.findViewById(android.R.id.content))
                    .addInstructions(eventHandlers);
            } catch (JSONException ex) {
                Log.e("JSActivity", "eventHandlers", ex);
            }
        }

    }

    /**
     * Maps a resource name to its id through Resources.getIdentifier in this package; for example
     * ("main", "layout") finds R.layout.main. A null name and an unknown name both give 0.
     */
    private int resolve(String ref, String type) {
        int id;
        if (ref == null) {
            id = 0;
        } else {
            id = activity.getResources().
                getIdentifier(ref, type, 
                              activity.getPackageName());
            Log.i("JSActivity", "Resolved @" + type + "/" + ref + " to " + id);
        }
        return id;

    }

    /**
     * Reads one of two formats from the activity's meta-data: a "params" entry holding a JSON
     * object, or separate old-style string entries. The JSON form sets layout, menu, the window
     * flags, eventHandlers and menuActions, but not URL or allowZoom. The old form sets only
     * layout, menu, URL, allowZoom and showTitle.
     */
    private void parseParams() {
        try {
            ActivityInfo ai =
                activity.getPackageManager().getActivityInfo
                (activity.getComponentName(), 
                 PackageManager.GET_META_DATA);

            // metaData is null when the activity declares no meta-data at all, and every field
            // then keeps its default.
            if (ai.metaData != null) {
                String params = ai.metaData.getString("params");
                if (params != null) {
                    Log.i("JSActivity", "got params: " + params);
                    try {
                        // For example, {"layout":"main","hideTitle":true,"keepScreenOn":true}
                        // resolves R.layout.main, hides the title and keeps the screen on, while
                        // every other flag stays false. A malformed string fails right here, so it
                        // is logged and all fields keep their defaults.
                        JSONObject p = new JSONObject(params);

                        // With a null fallback, a missing key yields null; this separates "no
                        // layout given" from a name that fails to resolve.
                        String layoutName = p.optString("layout", null);
                        if (layoutName != null) {
                            layoutId = resolve(layoutName, "layout");
                        } else {
                            Log.i("JSActivity", "No layout!");
                        }
                        
                        String menuName = p.optString("menu", null);
                        if (menuName != null) {
                            menuId = resolve(menuName, "menu");
                        }
                        hideTitle = p.optBoolean("hideTitle", false);
                        showWhenLocked = p.optBoolean("showWhenLocked", false);
                        keepScreenOn = p.optBoolean("keepScreenOn", false);
                        hideNavigation = p.optBoolean("hideNavigation", false);
                        pauseWebViews = p.optBoolean("pauseWebViews", false);
                        requestPermissionsOnStart = p.optBoolean("requestPermissionsOnStart", false);
                        // Both values are null when absent, and a key holding a value of the wrong
                        // JSON type also gives null.
                        eventHandlers = p.optJSONArray("eventHandlers");
                        menuActions = p.optJSONObject("menuActions");
                    } catch (JSONException ex) {
                        Log.e("JSActivity", "error", ex);
                    }
                } else {
                    Log.i("JSActivity", "No params, using old-style");
                    layoutId = resolve(ai.metaData.getString("layout"), "layout");
                    menuId = resolve(ai.metaData.getString("menu"), "menu");
                    theURL = ai.metaData.getString("URL");
                    String sAllowZoom = ai.metaData.getString("allowZoom");
                    // Only the exact value "yes" enables zoom; any other value or a missing entry
                    // leaves it off.
                    allowZoom = "yes".equals(sAllowZoom);
                    String sShowTitle = ai.metaData.getString("showTitle");
                    // The title is hidden only when showTitle is exactly "no", so a missing entry
                    // keeps it visible.
                    hideTitle = "no".equals(sShowTitle);
                }
            }
        } catch (PackageManager.NameNotFoundException ex) {
        }
    }

    /**
     * Lets the host replace the menu resource; the new id is used the next time the options menu
     * is created.
     */
    public void setMenuId(int id) {
        menuId = id;
    }

    /**
     * Returns the merged menu JSON, or null if script has never called updateMenu.
     */
    public String getJsonMenu() {
        return jsonMenu;
    }

    /**
     * Merges a partial update into the stored menu. New item names are added whole; for an
     * existing item, each property in the update replaces the old value and the other properties
     * stay. For example, old {"save":{"enabled":false,"title":"Save"}} plus
     * {"save":{"enabled":true},"open":{"visible":false}} enables save, keeps its title and adds
     * open. Returns null if either string is not valid JSON or an update value is not an object.
     */
    private String mergeMenuUpdates(String oldJson, String newJson) {

        try {
            JSONObject menu = new JSONObject(oldJson);

            JSONObject update = new JSONObject(newJson);

            Iterator<String> keys = update.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                // optJSONObject returns null both for a missing item and for an item whose stored
                // value is not an object; either way the update value is then stored whole.
                JSONObject oldItem = menu.optJSONObject(key);

                JSONObject newItem = update.getJSONObject(key);


                if (oldItem == null) {
                    menu.put(key, newItem);
                } else {
                    Iterator<String> props = newItem.keys();

                    while (props.hasNext()) {
                        String prop = props.next();
                        if (oldItem.has(prop)) {
                            oldItem.remove(prop);
                        }
                        oldItem.put(prop, newItem.get(prop));
                    }
                }
            }
            return menu.toString();
        } catch (JSONException ex) {
            return null;
        }
    }

    @JavascriptInterface
    public void updateMenu(String json) {
        // The first call stores the JSON as given. Later calls merge into it, and a failed merge
        // keeps the previous state and drops the update.
        if (jsonMenu != null) {
            String merged = mergeMenuUpdates(jsonMenu, json);
            if (merged != null) jsonMenu = merged;
        } else {
            jsonMenu = json;
        }

        // invalidateOptionsMenu makes the framework prepare the menu again, which lets
        // onPrepareOptionsMenu apply the new state. It must run on the UI thread, and before
        // Honeycomb nothing is refreshed here.
        activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        activity.invalidateOptionsMenu();
                    }
                }
            });
    }


    @JavascriptInterface
    public void setTitle(final String title) {
        // Bridge calls arrive on a WebView background thread, so the title change is posted to the
        // UI thread.
        activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.setTitle(title);
                }
            });
    }

    @JavascriptInterface
    public void finish() {
        activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.finish();
                }
            });
    }


    @JavascriptInterface
    public void finishActivity(final int requestCode) {
        activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.finishActivity(requestCode);
                }
            });
    }

    @JavascriptInterface
    public void loadUrl(final String name,
                        final String url) {
        // name is either a numeric view id or an id resource name, as resolved by findViewByName.
        // Nothing happens if it does not lead to a WebView.
        activity.runOnUiThread(new Runnable() {
                public void run() {
                    View view = findViewByName(name);
                    if (view instanceof WebView) {
                        ((WebView)view).loadUrl(url);
                    }
                }
            });
    }

    @JavascriptInterface
    public String getCallingActivity() {
        ComponentName cn =
            activity.getCallingActivity();
        // Returns the caller as "package/class", or null when this activity was not started for a
        // result.
        return cn == null ? null : cn.flattenToString();
    }

    @JavascriptInterface
    public String getCallingPackage() {
        return activity.getCallingPackage();
    }

    @JavascriptInterface
    public String getComponentName() {
        return activity.getComponentName().flattenToString();
    }

    @JavascriptInterface
    public String getIntent() {
        String s;
        try {
            // Returns the full launch intent as JSON from Utils.intentToJson; any failure is
            // logged and null is returned to script.
            s = Utils.intentToJson(activity.getIntent());
        } catch (Throwable ex) {
            Log.e("JSActivity", "getIntent", ex);
            s = null;
        }
        return s;
    }

    @JavascriptInterface
    public String getIntentAction() {
        return activity.getIntent().getAction();
    }

    @JavascriptInterface
    public String getIntentData() {
        return activity.getIntent().getDataString();
    }

    @JavascriptInterface
    public String getIntentExtra(String name) {
        Bundle extra = activity.getIntent().getExtras();
        // With a null name, returns all extras as a JSON object string, or "{}" when there are
        // none. With a name, returns that extra as a string, or "" when it is missing, not a
        // string, or there are no extras.
        return name == null ?
            (extra == null ? "{}" : Utils.bundleToJSONObject(extra).toString()) :
            (extra == null ? "" : extra.getString(name, ""));
    }

    @JavascriptInterface
    public String getIntentExtras() {
        Intent intent = activity.getIntent();
        return
            Utils.toJSON(intent.getExtras()).toString();
    }

    @JavascriptInterface
    public int getIntentFlags() {
        return activity.getIntent().getFlags();
    }

    @JavascriptInterface
    public String getPackageName() {
        return activity.getPackageName();
    }

    @JavascriptInterface
    public String listRingtones() {
        RingtoneManager manager = new RingtoneManager(activity);
        manager.setType(RingtoneManager.TYPE_RINGTONE);

        Cursor cursor = manager.getCursor();

        JSONObject jo = new JSONObject();

        try {
            while (cursor.moveToNext()) {
                String title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
                String notificationUri = cursor.getString(RingtoneManager.URI_COLUMN_INDEX);

                Uri uri = Uri.parse(notificationUri + "/" + cursor.getString(RingtoneManager.ID_COLUMN_INDEX));
                jo.put(title, uri);
            }
        } catch (JSONException ex) {
        }
        return jo.toString();
    }
    
    @JavascriptInterface
    public void startActivityForResult(String intentJson,
                                       int requestCode,
                                       boolean showChooser) {
        try {
            final Intent theIntent;
            try {
                theIntent = Utils.jsonToIntent(intentJson);
            } catch (JSONException ex) {
                return;
            }
            if (showChooser) {
                Intent chooserIntent = Intent.createChooser(theIntent, null);
                activity.startActivityForResult(chooserIntent, requestCode);
            } else {
                activity.startActivityForResult(theIntent, requestCode);
            }
        } catch (Throwable ex) {
            Log.e("JSActivity", "startActivityForResult", ex);
            throw new Error(ex);
        }
    }

    @JavascriptInterface
    public void startActivity(String intentJson, boolean showChooser) {
        try {
            final Intent theIntent;
            try {
                theIntent = Utils.jsonToIntent(intentJson);
            } catch (JSONException ex) {
                return;
            }
            if (showChooser) {
                Intent chooserIntent = Intent.createChooser(theIntent, null);
                activity.startActivity(chooserIntent);
            } else {
                activity.startActivity(theIntent);
            }
        } catch (Throwable ex) {
            Log.e("JSActivity", "startActivity", ex);
            throw new Error(ex);
        }
    }

    /**
     * Wraps msg as {"error": msg} and broadcasts it to the web views as an "Activity.error" event.
     */
    private void fireError(String msg) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("error", msg);
        } catch (JSONException ex) {
        }
        fireEvent("Activity.error", obj.toString());
    }

    
    @JavascriptInterface
    public void fireEvent(final String name, final String detail) {
        activity.runOnUiThread(new Runnable() {
                public void run() {
                    View view = activity.findViewById(android.R.id.content);
                    fireEvent(view, name, detail);
                }
            });
    }

    
    /**
     * Delivers the event to every AdvancedWebView under view; once an AdvancedWebView is found,
     * its own children are not searched. Each level goes through runOnUiThread, which runs at once
     * when already on the UI thread, so the recursion inside the posted runnable does not queue
     * further posts.
     */
    public void fireEvent(final View view, 
                          final String name, final String detail) {
        activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (view instanceof AdvancedWebView) {
                        AdvancedWebView av = (AdvancedWebView)view;
                        av.fireEvent(name, detail);
                    } else if (view instanceof ViewGroup) {
                        ViewGroup vg = (ViewGroup)view;
                        int n = vg.getChildCount();
                        for (int i = 0; i < n; ++i) {
                            fireEvent(vg.getChildAt(i), name, detail);
                        }
                    }
                }
            });
    }

    /**
     * Uses the same traversal rule as fireEvent(View, ...), but runs on the caller's thread and
     * touches views directly, so it belongs on the UI thread; the overload below arranges that.
     */
    public void visitWebViews(View view, WebViewVisitor visitor) {
        if (view instanceof AdvancedWebView) {
            AdvancedWebView av = (AdvancedWebView)view;
            visitor.visit(av);
        } else if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)view;
            int n = vg.getChildCount();
            for (int i = 0; i < n; ++i) {
                visitWebViews(vg.getChildAt(i), visitor);
            }
        }
    }


    /**
     * Posts the walk to the UI thread. When called from the UI thread, runOnUiThread runs it
     * immediately, so visitors run before this method returns.
     */
    public void visitWebViews(final WebViewVisitor visitor) {
        activity.runOnUiThread(new Runnable() {
                public void run() {
                    View view = activity.findViewById(android.R.id.content);
                    visitWebViews(view, visitor);
                }
            });
    }

    
    @JavascriptInterface
    public String getUriInfo(String uriStr) {
        try {
            Uri uri = Uri.parse(uriStr);
            Cursor cursor = activity.getContentResolver().
                query(uri, null, null, null, null);
            if (cursor == null) return null;
            // Only the first row is read, even when the query matches several.
            cursor.moveToFirst();
            int n = cursor.getColumnCount();
            
            JSONObject jo = new JSONObject();
            
            try {
                for (int i = 0; i < n; ++i) {
                    String name = cursor.getColumnName(i);
                    int type = cursor.getType(i);
                    
                    // Columns whose type is not one of the five Cursor constants are left out of
                    // the result.
                    switch(type) {
                    case Cursor.FIELD_TYPE_NULL:
                        jo.put(name, JSONObject.NULL);
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        jo.put(name, cursor.getString(i));
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        jo.put(name, cursor.getFloat(i));
                        break;
                    case Cursor.FIELD_TYPE_INTEGER:
                        jo.put(name, cursor.getLong(i));
                        break;
                    case Cursor.FIELD_TYPE_BLOB:
                        String encoded =
                            Base64.encodeToString(cursor.getBlob(i), Base64.DEFAULT);
                        jo.put(name, encoded);
                        break;
                    }
                }
                return jo.toString();
            } catch (JSONException ex) {
                return null;
            } finally {
                // The cursor is closed here whether the JSON is built or a JSONException ends the
                // loop.
                cursor.close();
            }
        } catch (Throwable ex) {
            Log.e("JSActivity", "error", ex);
            return null;
        }
    }

    

    @Override
    public void uncaughtException(Thread t, Throwable ex) {
        try {
            File dir = activity.getExternalFilesDir(null);
            dir.mkdirs();
            File file = new File(dir, "errors.txt");
            PrintWriter pw =
                new PrintWriter(new BufferedWriter
                                (new FileWriter(file)));
            pw.write(new Date().toString() + "\n");
            ex.printStackTrace(pw);
            pw.println();
            pw.close();
        } catch (Throwable ex2) {
        }
        activity.finish();
    }

    /**
     * Copies the content behind the result intent's data URI into a temp file, and records the
     * path and MIME type in jo as "file" and "mimeType". The path is cached in the
     * "JSActivity.file" extra, so a repeat call with the same intent reuses the copy. Errors are
     * logged and leave jo without those keys.
     */
    public void copyStream(Intent intent, Uri uri, JSONObject jo) {
        try {
            boolean needFileName = false;
            // getType returns null when the provider does not know the type, and no "mimeType" key
            // is written in that case.
            String mimeType = activity.getContentResolver().getType(uri);
            String fileName = null;
            String tempFile = intent.getStringExtra("JSActivity.file");
            if (tempFile == null) {
                // A null suffix makes createTempFile use ".tmp", giving a name such as
                // ActRes1234.tmp in the default temp directory.
                File file = File.createTempFile("ActRes", null);
                IOUtils.copyStream(activity.getContentResolver().
                                   openInputStream(intent.getData()),
                                   new FileOutputStream(file));
                tempFile = file.toString();
                // remember the copy so the stream is not copied again
                intent.putExtra("JSActivity.file", tempFile);                                   
            }
            jo.put("file", tempFile == null ? JSONObject.NULL : tempFile);
            if (mimeType != null) jo.put("mimeType", mimeType);
            if (needFileName) jo.put("fileName", fileName);
        } catch (Throwable ex) {
            Log.e("OnActivityResult", "error", ex);
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, 
                                 int resultCode, Intent intent) {
        final boolean resultOK = resultCode == Activity.RESULT_OK;
        // A result can arrive with no intent at all, for example when the user backs out, so the
        // intent is checked for null before its data is read.
        final Uri uri = intent == null ? null : intent.getData();
        Log.i("OnActivityResult", "resultCode=" + resultCode + ", uri=" + uri);


        JSONObject jo = new JSONObject();
        if (resultOK && uri != null) {
            copyStream(intent, uri, jo);
        }

        try {
            jo.put("requestCode", requestCode);
            jo.put("resultCode", resultCode);
            jo.put("data", intent == null ? JSONObject.NULL :
                   JSIntent.intentToJSONObject(intent));
        } catch (JSONException ex) {
        }
        fireEvent("activityResult", jo.toString());
    }

    @Override
    public void onConfigurationChanged(Activity activity, Configuration conf) {
	JSONObject jo = new JSONObject();
	try {
	    jo.put("orientation", conf.orientation);
	    jo.put("screenHeightDP", conf.screenHeightDp);
	    jo.put("screenWidthDP", conf.screenWidthDp);
            jo.put("uiMode", conf.uiMode);
        } catch (JSONException ex) {}
	fireEvent("configurationChanged", jo.toString());
    }

    /**
     * Returns false when no menu resource is configured, which tells the framework not to show an
     * options menu.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        if (menuId == 0) {
            return false;
        } else {
            activity.getMenuInflater().inflate(menuId, menu);
            return true;
        }
    }

    /**
     * Returns the app's Linux user id, or 0 when the package lookup fails.
     */
    public int getUid() {
        int uid = 0;
        try {
            uid = activity.getPackageManager().
                getApplicationInfo(activity.getPackageName(), 0).uid;
        } catch (Throwable ex) {
        }
        return uid;
    }

    @Override 
    public void onNewIntent(Activity activity, Intent intent) {
        fireEvent("newIntent", Utils.intentToJson(intent));
    }

    /**
     * For each action view that is a SearchView, attaches SearchEvents under the name "SearchView"
     * and a suggestions adapter using the built-in one-line list item layout; it then applies the
     * stored JSON menu state. This runs on every menu preparation, so these objects are created
     * anew each time the menu is invalidated.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        int n =  menu.size();
        for (int i = 0; i < n; ++i) {
            MenuItem item = menu.getItem(i);
            View menuView = item.getActionView();
            if (menuView instanceof SearchView) {
                SearchView searchView = (SearchView)menuView;
                new SearchEvents(this, "SearchView", searchView);
                int recentLayout = android.R.layout.simple_list_item_1;
                int recentTextViewId = android.R.id.text1;

                searchView.setSuggestionsAdapter
                    (new SearchSuggestionAdapter(activity, recentLayout, recentTextViewId));
            }
        }
        
        updateMenu(menu);

        // Returning true keeps the menu displayable after each preparation.
        return true;
    }

    /**
     * Reports only items with a positive id. The id's resource name is cut to the part after '/',
     * so "com.example:id/save" becomes "save", and it is sent as optionsMenuItemClicked with
     * detail {id:'save'}. An id without a resource name makes getResourceName throw; that is
     * logged and the method returns false.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();

        if (itemId > 0) {
            try {
                String resourceId =
                    activity.getResources().getResourceName(item.getItemId());
                if (resourceId == null) {
                    resourceId = item.getTitle().toString();
                } else {
                    resourceId = resourceId.substring(resourceId.indexOf('/') + 1);
                }
                fireEvent("optionsMenuItemClicked",
                         "{id:'" + resourceId + "'}");
                handled = true;
            } catch (Throwable ex) {
                Log.e("JSActivity", "error", ex);
            }
        }
        return handled;
    }

    /**
     * Applies jsonMenu to the live menu: each key is resolved as an id resource and the matching
     * item is updated. Keys with no such id, or with no item in this menu, are skipped. A JSON
     * error stops at that item and leaves the remaining items unchanged.
     */
    private void updateMenu(Menu menu) {
        if (jsonMenu == null) return;

        try {
            JSONObject jo = new JSONObject(jsonMenu);
            
            Iterator<String> itemNames = jo.keys();

            Resources resources = activity.getResources();
            String packName = activity.getPackageName();

            while (itemNames.hasNext()) {
                String itemName = itemNames.next();
                JSONObject data = jo.getJSONObject(itemName);
                
                int id = resources.getIdentifier
                    (itemName, "id", packName);
                
                if (id != 0) {
                    MenuItem menuItem = menu.findItem(id);
                    if (menuItem != null) {
                        updateMenuItem(menuItem, data);
                    }
                }
            }
        } catch (JSONException ex) {
        }

    }

    /**
     * Each property is applied only when present, so a partial object changes only those settings.
     * A value of the wrong type throws JSONException, which stops this item and the rest of the
     * menu update.
     */
    private void updateMenuItem(MenuItem item, JSONObject data) 
        throws JSONException {
        if (data.has("enabled")) {
            item.setEnabled(data.getBoolean("enabled"));
        }
        if (data.has("visible")) {
            item.setVisible(data.getBoolean("visible"));
        }
        if (data.has("checkable")) {
            item.setCheckable(data.getBoolean("checkable"));
        }
        if (data.has("checked")) {
            item.setChecked(data.getBoolean("checked"));
        }
        if (data.has("title")) {
            item.setTitle(data.getString("title"));
        }
        // icon names a drawable resource in this package; an unknown name resolves to 0 and leaves
        // the current icon in place.
        if (data.has("icon")) {
            int iconId = 
                activity.getResources().getIdentifier
                (data.getString("icon"),
                 "drawable",
                 activity.getPackageName());
            
            if (iconId > 0) {
                if (data.has("iconFilter")) {
                    // iconFilter is an ARGB color int; for example -1 (0xFFFFFFFF) is white.
                    // SRC_IN keeps the icon's shape from its alpha but paints it in that color.
                    int color = data.getInt("iconFilter");
                  
                    Drawable iconDrawable = 
                        activity.getResources().getDrawable(iconId);

                    // mutate gives this drawable its own state, so the tint does not spread to
                    // other users of the same drawable resource.
                    iconDrawable.mutate().setColorFilter
                        (color, PorterDuff.Mode.SRC_IN);

                    item.setIcon(iconDrawable);
                } else {
                    item.setIcon(iconId);
                }
            }
        }
        if (data.has("search")) {
            JSONObject search = data.getJSONObject("search");
            Log.i("JSActivity", "search=" + search.toString() + ", has maxWidth=" + search.has("maxWidth"));
            // The search options assume the item's action view is a SearchView.
            SearchView sv = (SearchView) item.getActionView();
            if (search.has("iconifiedByDefault")) {
                sv.setIconifiedByDefault(search.getBoolean("iconifiedByDefault"));
                Log.i("JSActivity", "set iconifiedByDefault");
            }
            if (search.has("iconified")) {
                sv.setIconified(search.getBoolean("iconified"));
            }
            if (search.has("query")) {
                // Submit is false, so setting the text does not start a search.
                sv.setQuery(search.getString("query"), false);
            }
            if (search.has("queryHint")) {
                sv.setQueryHint(search.getString("queryHint"));
            }
            if (search.has("maxWidth")) {
                // SearchView.setMaxWidth takes pixels, not dp.
                sv.setMaxWidth(search.getInt("maxWidth"));
            }
            if (search.has("inputType")) {
                sv.setInputType(search.getInt("inputType"));
            }
            if (search.has("submitButtonEnabled")) {
                sv.setSubmitButtonEnabled(search.getBoolean("submitButtonEnabled"));
                Log.i("JSActivity", "set submitButtonEnabled=" + search.getBoolean("submitButtonEnabled"));
            }

        }
    }

    /**
     * A name starting with a digit is parsed as a raw view id, such as "42"; otherwise it is
     * looked up as an id resource such as "content_frame". Returns null when the id is 0 or when
     * no view with that id is in the activity.
     */
    private View findViewByName(String name) {
        View view;
        int id;
        if (Character.isDigit(name.charAt(0))) {
            id = Integer.parseInt(name);
        } else {
            id = activity.getResources().getIdentifier
                (name, "id", activity.getPackageName());
        }
        if (id == 0) return null;
        return activity.findViewById(id);
    }

    /**
     * Reports whether this process or its caller holds WRITE_EXTERNAL_STORAGE.
     */
    private boolean checkWriteExternalPermission()
    {
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        int res = activity.checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    /* ------------ EVENTS  ------------ */
    @Override
    public void onActivityPause(Activity activity) {
        // Flushing writes the CookieManager's cookies to storage before the app may be stopped in
        // the background; before Lollipop nothing is flushed here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush();
        }

        // The pause event is dispatched before the optional pausing of the web views below.
        fireEvent("onActivityPause", "{}");

        if (pauseWebViews) {
            visitWebViews(new WebViewVisitor() {
                    public void visit(AdvancedWebView wv) {
                        wv.onPause();
                    }
                });
        }
    }

    @Override
    public void onActivityResume(Activity activity) {
        // Hides the navigation bar on each resume. The listener hides it again 2000 ms after the
        // system shows it, which happens for example when the user touches the screen. Setting the
        // listener on each resume replaces the earlier one rather than adding another.
        if (hideNavigation) {
            View decorView = activity.getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            decorView.setOnSystemUiVisibilityChangeListener
                (new View.OnSystemUiVisibilityChangeListener() {
                        public void onSystemUiVisibilityChange(int visibility) {
                            if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                                // Nav bar is visible, hide it again after a delay
                                decorView.postDelayed(
                                    new Runnable() {
                                        public void run() {
                                            decorView.setSystemUiVisibility
                                                (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                                        }
                                    },
                                                      2000);
                            }
                        }
                    });
        }
        
        // The resume event follows the navigation set-up and comes before the web views are
        // resumed.
        fireEvent("onActivityResume", "{}");

        if (pauseWebViews) {
            visitWebViews(new WebViewVisitor() {
                    public void visit(AdvancedWebView wv) {
                        wv.onResume();
                    }
                });
        }

    }

    @Override
    public void onActivityDestroy(Activity activity) {
        // Only notifies scripts; no state in this helper is released.
        fireEvent("onActivityDestroy", "{}");        
    }

    /**
     * "default" means the host keeps its normal back handling; any other string set by script
     * means the script takes over the back key.
     */
    private String backAction = "default";

    /**
     * Always tells scripts about the back press, then returns true when script has replaced the
     * default action.
     */
    public boolean onBackPressed() {
        fireEvent("onBackPressed", "{}");
        return !"default".equals(backAction);
    }

    public boolean useDefaultBackAction() {
        return "default".equals(backAction);        
    }

    @JavascriptInterface
    public void setBackAction(String action) {
        // A null action restores "default".
        backAction = action == null ? "default" : action;
    }

    @JavascriptInterface
    public void setVisibility(final String name, final int value) {
        activity.runOnUiThread(new Runnable() {
                public void run() {
                    int id;
                    if (Character.isDigit(name.charAt(0))) {
                        id = Integer.parseInt(name);
                    } else {
                        id = activity.getResources().
                            getIdentifier(name, "id", activity.getPackageName());
                    }
                    if (id <= 0) {
                        Log.i("JSActivity", "Id not found for name=" + name);
                        return;
                    }
                    View view = activity.findViewById(id);
                    if (view == null) {
                        Log.i("JSActivity", "View not found for name=" + name);
                    } else {
                        view.setVisibility(value);
                    }
                }
            });
    }

    @JavascriptInterface
    public void inflateView(final String layoutName,
                            final String parentName,
                            final int id) {
        activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        final Resources res = activity.getResources();
                        final String pack = activity.getPackageName();

                        int layoutId = 
                            res.getIdentifier(layoutName, "layout", pack);

                        if (layoutId <= 0) {
                            throw new Error("Layout " + layoutName + " not found");
                        }

                        // The cast throws ClassCastException for a parent that is not a ViewGroup,
                        // and the catch below reports it like the other errors.
                        ViewGroup vg = (ViewGroup) findViewByName(parentName);

                        if (vg == null) {
                            throw new Error("View with name " + parentName + " not found");
                        }

                        // With attachToRoot false, the parent still supplies the layout
                        // parameters, but the view is only added by addView after its id is set.
                        View child =
                            activity.getLayoutInflater().inflate
                            (layoutId, vg, false);
                        child.setId(id);

                        vg.addView(child);

                        JSONObject jo = new JSONObject();
                        try {
                            jo.put("id", id);
                            jo.put("parent", parentName);
                            jo.put("layout", layoutName);
                        } catch (JSONException ex) {
                        }
                        fireEvent("viewInflated", jo.toString());
                    } catch (Throwable ex) {
                        Log.e("JSActivity", "inflateView", ex);
                        JSONObject jo = new JSONObject();
                        try {
                            jo.put("error", ex.toString());
                        } catch (JSONException ex2) {
                        }
                        fireEvent("viewInflationError", jo.toString());

                    }
                }
            });
    }

    @JavascriptInterface
    public int getIdForName(String name) {
        // Returns 0 when no id resource has that name.
        return activity.getResources().getIdentifier
            (name, "id", activity.getPackageName());
    }
    
    @JavascriptInterface
    public String getOwnClassName() {
        // Returns the runtime class name of the host activity, which can be a subclass.
        return activity.getClass().getName();
    }

    @JavascriptInterface
    public String listResourcesByType(String type) {
        String pn = activity.getPackageName();
        String className = pn + ".R$" + type;
        String s;
        try {
            Class<?> cls = Class.forName(className);
            Field[] fields = cls.getFields();
            JSONArray array = new JSONArray();
            for (int i = 0; i < fields.length; ++i) {
                Field field = fields[i];
                String name = field.getName();
                array.put(name);
            }
            s = array.toString();
        } catch (Throwable ex) {
            Log.e("JSActivity", "error", ex);
            s = "[]";
        }
        return s;
    }

    
    @JavascriptInterface
    public void hideKeyboard() {
        activity.runOnUiThread(new Runnable() {
                public void run() {   
                    InputMethodManager inputManager = (InputMethodManager)
                        activity.getSystemService(Activity.INPUT_METHOD_SERVICE); 

                    View view = activity.getCurrentFocus();

                    if(view == null) {
                        view = new View(activity);
                    }

                    inputManager.hideSoftInputFromWindow
                        (view.getWindowToken(), 0);
                }
            });
    }

    @JavascriptInterface
    public String sendBroadcast(String intentJson) {
        String s;
        try {
            Intent intent = Utils.jsonToIntent(intentJson);

            activity.sendBroadcast(intent);
            s = null;
        } catch (Throwable ex) {
            s = ex.toString();
        }
        return s;
    }

    /**
     * The dialog this helper is currently showing, or null. showDialog and showNativeDialog set
     * it, their dismiss listeners clear it, and dismissDialog and isDialogActive read it.
     */
    private Dialog dialog;

    @JavascriptInterface
    public void showDialog(final String url, final String arg) {
        activity.runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder alertDialogBuilder = 
                        new AlertDialog.Builder(activity);
                    AdvancedWebView av = new AdvancedWebView(activity);
                    av.setUseConsole(false);
                    av.setUseLog(true);
                    av.setStartURL(url);
                    av.setArgument(arg);
                    alertDialogBuilder.setView(av);
                    dialog = alertDialogBuilder.create();
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface d) {
                                dialog = null;
                                fireEvent("DialogDismissed", "{}");
                            }
                        });

                    dialog.show();
                }
            });
    }

    @JavascriptInterface
    public void showNativeDialog(String jsonOptions) {
        activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        final AlertDialog.Builder builder = 
                            new AlertDialog.Builder(activity);

                        final JSONObject result = new JSONObject();

                        JSONObject opts = new JSONObject(jsonOptions);
                        String str;
                        str = opts.optString("title", null);
                        if (str != null) builder.setTitle(str);
                        str = opts.optString("message", null);
                        if (str != null) builder.setMessage(str);

                        str = opts.optString("positiveButton", null);
                        if (str != null) {
                            builder.setPositiveButton(str, 
                                                      new DialogInterface.OnClickListener() {
                                                              public void onClick(DialogInterface d,
                                                                                  int i) {
                                                                  try {
                                                                      result.put("button", "positive");
                                                                  } catch (JSONException ex) {
                                                                  }
                                                              }
                                                          }
                                                      );
                        }
                        str = opts.optString("negativeButton", null);
                        if (str != null) {
                            builder.setNegativeButton(str, 
                                                      new DialogInterface.OnClickListener() {
                                                              public void onClick(DialogInterface d,
                                                                                  int i) {
                                                                  try {
                                                                      result.put("button", "negative");
                                                                  } catch (JSONException ex) {
                                                                  }
                                                              }
                                                          }
                                                      );
                        }
                        str = opts.optString("neutralButton", null);
                        if (str != null) {
                            builder.setNeutralButton(str, 
                                                     new DialogInterface.OnClickListener() {
                                                             public void onClick(DialogInterface d,
                                                                                 int i) {
                                                                 try {
                                                                     result.put("button", "neutral");
                                                                 } catch (JSONException ex) {
                                                                 }
                                                             }
                                                         }
                                                     );
                        }
                        JSONArray list = opts.optJSONArray("list");
                        if (list != null) {
                            final int n = list.length();
                            final CharSequence[] array = new CharSequence[n];
                            for (int i = 0; i < n; ++i) {
                                array[i] = list.getString(i);
                            }
                            // An array in checked selects multi-choice mode with those indexes
                            // preselected; entries that are out of range or not integers are
                            // ignored. For example, list ["a","b","c"] with checked [0,2]
                            // preselects a and c, and unchecking c then stores "checked":[0]. The
                            // result holds "checked" only after the user's first click.
                            Object checked = opts.opt("checked");
                            if (checked instanceof JSONArray) {
                                final boolean[] isChecked = new boolean[n];
                                JSONArray checkedItems = (JSONArray)checked;
                                for (int i = 0, nc = checkedItems.length(); i < nc; ++i) {
                                    int idx = checkedItems.optInt(i, -1);
                                    if (idx >= 0 && idx < n) isChecked[idx] = true;
                                }
                                builder.setMultiChoiceItems(array, isChecked, 
                                                            new DialogInterface.OnMultiChoiceClickListener() {
                                                                    public void onClick(DialogInterface d, 
                                                                                        int i,
                                                                                        boolean on) {
                                                                        isChecked[i] = on;
                                                                        JSONArray chosen = new JSONArray();
                                                                        // The whole selection is rebuilt after each click,
                                                                        // so "checked" lists every selected index in
                                                                        // ascending order.
                                                                        for (int k = 0; k < n; ++k) {
                                                                            if (isChecked[k]) chosen.put(k);
                                                                        }
                                                                        result.remove("checked");
                                                                        try {
                                                                            result.put("checked", chosen);
                                                                        } catch (JSONException ex) {
                                                                        }
                                                                    }
                                                                });
                            } else {
                                // Otherwise checked is a single index for single-choice mode, and
                                // an index past the end becomes -1, meaning nothing is selected.
                                // As with multi-choice, "checked" enters the result only when the
                                // user picks an item.
                                int checkedItem = opts.optInt("checked", -1);
                                if (checkedItem >= n) {
                                    checkedItem = -1;
                                }
                                builder.setSingleChoiceItems(array, checkedItem, 
                                                             new DialogInterface.OnClickListener() {
                                                                     public void onClick(DialogInterface d, 
                                                                                         int i) {
                                                                         result.remove("checked");
                                                                         try {
                                                                             result.put("checked", i);
                                                                         } catch (JSONException ex) {
                                                                         }
                                                                     }
                                                                 });
                            }
                                                    
                        }

                        dialog = builder.create();
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                public void onDismiss(DialogInterface d) {
                                    dialog = null;
                                    // Button presses close an AlertDialog, so a press yields a
                                    // result such as {"button":"positive","checked":1}. Closing
                                    // with back or an outside touch yields no "button" key.
                                    fireEvent("DialogDismissed", result.toString());
                                }
                            });

                        dialog.show();
                    } catch (JSONException ex) {
                    }
                }
            });
    }

    @JavascriptInterface
    public void dismissDialog() {
        // Closes the current dialog only if it is showing; its dismiss listener then clears the
        // field and fires DialogDismissed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @JavascriptInterface
    public boolean isDialogActive() {
        // True only while a dialog created by this helper is on screen.
        return dialog != null && dialog.isShowing();
    }
    
}
