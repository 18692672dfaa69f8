/*
 * Exposes Java reflection to page JavaScript, so scripts can refer to Java objects by string ids,
 * read and write public fields, list members, call methods and construct objects, with every value
 * crossing as JSON. Ids map to Info entries in the shared objects map. makeValue turns a result
 * into {"value": ...} or registers it and returns {"id": ...}, and valueToObject reverses this
 * through get. invoke and newInstance take the first method or constructor with the right argument
 * count whose parameters convertParams can satisfy. Unkept entries expire after fifteen minutes
 * without access, removed by an expirer thread that putObject starts on demand.
 */
package com.norteren.ab;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSReflect {

    private final WebView webView;
    private final Activity activity;

    /**
     * Single calls lock internally; loops over the keys and the expirerRunning flag synchronize on
     * the map itself, which is the same lock.
     */
    private Map<String, Info> objects = Collections.synchronizedMap(new HashMap<String, Info>());
    /**
     * Source of generated ids "id1", "id2" and so on; it only grows, so an id is never handed out
     * twice.
     */
    private int idCount = 1;

    /**
     * One registered object. keep exempts it from expiry and from forget and forgetAll; expireAt
     * is set fifteen minutes ahead on creation and each time get looks it up.
     */
    private static class Info {
        String id;
        Object object;
        boolean keep;
        long expireAt;
        static final long timeout = 900000L; // fifteen minutes

        Info(String id, Object obj, boolean keep) {
            this.id = id;
            this.object = obj;
            this.keep = keep;
            touch();
        }

        void touch() {
            this.expireAt = System.currentTimeMillis() + timeout;
        }

    }

    /**
     * Read and written only while holding the objects lock, so putObject starts a new expirer only
     * after the previous one has decided to stop.
     */
    private boolean expirerRunning;

    /**
     * Each pass removes unkept entries past their expireAt and stops the thread when no unkept
     * entries remain; otherwise it sleeps and repeats. Example: an object last used 10 minutes
     * before a pass survives it and goes on the next pass, about 25 minutes after its last use.
     */
    private Runnable expirer = new Runnable() {

        @Override
        public void run() {
            while (true) {
                synchronized (objects) {
                    long time = System.currentTimeMillis();
                    boolean expiring = false;

                    // Keys are copied first so entries can be removed while looping.
                    Object[] keys = objects.keySet().toArray();
                    for (Object key : keys) {
                        Info info = objects.get(key);
                        if (info != null) {
                            if (!info.keep && info.expireAt < time)
                                objects.remove(key);
                            else if (!info.keep)
                                expiring = true;
                        }
                    }

                    // kept objects never expire, so the thread ends when nothing else is left
                    if (!expiring) {
                        expirerRunning = false;
                        break;
                    }
                }

                try {
                    Thread.sleep(901000); // a second more than timeout
                } catch (Throwable ex) {

                }
            }
        }
    };

    /**
     * All registrations come through here, so adding or re-adding an entry restarts a stopped
     * expirer; if only kept entries exist, that expirer stops on its first pass.
     */
    private void putObject(String id, Info info) {
        synchronized (objects) {
            objects.put(id, info);
            if (!expirerRunning) {
                expirerRunning = true;
                new Thread(expirer).start();
            }
        }
    }

    private Info createInfo(String id, Object obj, boolean keep) {
        Info info = new Info(id, obj, keep);
        putObject(id, info);
        return info;
    }

    /**
     * Registers an unkept object under a fresh generated id, replacing nothing.
     */
    private Info createInfo(Object value) {
        String id = "id" + idCount++;
        Info info = new Info(id, value, false);
        putObject(id, info);
        return info;
    }

    /**
     * Pre-registers three kept ids; "Class" holds java.lang.Class itself, so scripts can call its
     * static methods such as forName.
     */
    public JSReflect(WebView webView) {
        this.webView = webView;
        activity = Utils.toActivity(webView.getContext());

        createInfo("webView", webView, true);
        createInfo("activity", activity, true);
        createInfo("Class", Class.class, true);
    }

    /**
     * Loads and initializes through the activity's class loader; returns null instead of throwing
     * when the class is missing.
     */
    private Class getClassForName(String name) {
        Class c = null;
        try {
            c = Class.forName(name, true, activity.getClassLoader());
        } catch (ClassNotFoundException ex) {
        }
        return c;
    }

    /**
     * Ids missing from the map are tried as class names, which is how the {"id": className} values
     * made for Class objects resolve. Example: get("java.lang.Math") returns the Math class,
     * reachable without registration. A found entry has its expiry refreshed.
     */
    private Object get(String id) {
        Info info = objects.get(id);

        Object obj;
        if (info == null) {
            obj = getClassForName(id);
            if (obj == null)
                throw new Error("No object for id=" + id);
        } else {
            info.touch();
            obj = info.object;
        }

        return obj;
    }

    /**
     * Strings, booleans, integral boxes and finite floats or doubles become {"value": v}, with
     * char and byte sent as int codes; null becomes JSON null. A Class becomes {"id": its name}
     * with no map entry. Anything else, NaN and infinite doubles included, is registered, and
     * since each call registers anew, the same object returned twice gets two ids.
     */
    private JSONObject makeValue(Object value) {
        try {
            JSONObject jo = new JSONObject();
            if (value == null)
                jo.put("value", JSONObject.NULL);
            else if (value instanceof Class)
                jo.put("id", ((Class) value).getName());
            else {
                Class cls = value.getClass();
                if (cls == String.class) {
                    jo.put("value", value);
                } else if (cls == Integer.class) {
                    jo.put("value", ((Integer) value).intValue());
                } else if (cls == Long.class) {
                    jo.put("value", ((Long) value).longValue());
                } else if (cls == Short.class) {
                    jo.put("value", ((Short) value).shortValue());
                } else if (cls == Character.class) {
                    jo.put("value", (int) ((Character) value).charValue());
                } else if (cls == Byte.class) {
                    jo.put("value", (int) ((Byte) value).byteValue());
                } else if (cls == Boolean.class) {
                    jo.put("value", ((Boolean) value).booleanValue());
                } else if ((cls == Float.class || cls == Double.class)
                        && !Double.isNaN(((Number) value).doubleValue())
                        && !Double.isInfinite(((Number) value).doubleValue())) {
                    jo.put("value", value);
                } else {
                    jo.put("id", createInfo(value).id);
                }
            }

            return jo;
        } catch (JSONException ex) {
            throw new Error(ex);
        }
    }

    /**
     * Expects {"id": ...} or {"value": ...}; a missing "value" key throws JSONException, rethrown
     * as Error.
     */
    private Object valueToObject(JSONObject jo) {
        try {
            Object value;
            if (jo.has("id")) {
                String id = jo.getString("id");
                value = get(id);
            }
            else {
                value = jo.get("value");
                if (value == JSONObject.NULL)
                    value = null;
                else if (value instanceof Double) {
                    double dv = (Double)value;
                    float fv = (float)dv;
                    double d = dv - fv;
                    try {
                        if (Math.abs(d) < 0.000001) {
                            value = Float.valueOf(fv);
                        }
                    }
                    catch (Throwable ex) {

                    }
                }
            }
            return value;
        } catch (JSONException ex) {
            throw new Error(ex);
        }
    }

    /**
     * Unknown ids are ignored. Clearing keep re-puts the entry so a stopped expirer restarts;
     * expireAt is not refreshed, so an entry untouched for fifteen minutes goes on the next pass.
     */
    @JavascriptInterface
    public void keep(String id, boolean value) {
        Info info = objects.get(id);
        if (info != null) {
            info.keep = value;
            if (!value)
                putObject(id, info); // restarts the expirer now that this object may expire
        }
    }

    @JavascriptInterface
    public void doNotKeep(String id) {
        keep(id, false);
    }

    /**
     * Kept entries stay; call doNotKeep first to remove one.
     */
    @JavascriptInterface
    public void forget(String id) {
        Info info = objects.get(id);
        if (info != null && !info.keep) {
            synchronized (objects) {
                objects.remove(id);
            }
        }
    }

    /**
     * Removes every unkept entry under the map lock; the three built-in ids and others marked keep
     * survive.
     */
    @JavascriptInterface
    public void forgetAll() {
        synchronized (objects) {
            ArrayList<String> list = new ArrayList<String>(objects.keySet());
            for (String id : list) {
                Info info = objects.get(id);
                if (info != null && !info.keep)
                    objects.remove(id);
            }
        }
    }

    /**
     * For a class id this returns "java.lang.Class", not the name of the class it holds.
     */
    @JavascriptInterface
    public String getClassName(String id) {
        Object obj = get(id);
        return obj.getClass().getName();
    }

    /**
     * A class id reads a public static field with a null instance; any other object reads a public
     * field of its runtime class. The value goes through makeValue, so an object result gets a new
     * id.
     */
    @JavascriptInterface
    public String getField(String id, String name) {
        Object obj = get(id);

        try {
            Object result;
            if (obj instanceof Class)
                result = ((Class) obj).getField(name).get(null);
            else
                result = obj.getClass().getField(name).get(obj);

            return makeValue(result).toString();
        } catch (Exception ex) {
            throw new Error(ex);
        }
    }

    /**
     * value uses the valueToObject format and is set without convertParams, so only the unwrapping
     * and widening that Field.set itself performs apply.
     */
    @JavascriptInterface
    public void setField(String id, String name, String value) {
        Object obj = get(id);

        try {
            Object v = valueToObject(new JSONObject(value));
            if (obj instanceof Class)
                ((Class) obj).getField(name).set(null, v);
            else
                obj.getClass().getField(name).set(obj, v);
        } catch (Exception ex) {
            throw new Error(ex);
        }
    }

    /**
     * Takes a class name, not an id, and loads it with Class.forName's default loader rather than
     * the activity's. Lists every declared field, private ones included, and reports failures as
     * {"error": ...} instead of throwing.
     */
    @JavascriptInterface
    public String getClassDeclaredFields(String className) {
        JSONObject result = new JSONObject();

        try {
            Class<?> cls = Class.forName(className);

            JSONArray ja = new JSONArray();
            Field[] fields = cls.getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                Field field = fields[i];
                String name = field.getName();
                ja.put(i, name);
            }

            result.put("list", ja);
        } catch (Exception ex) {
            try {
                result.put("error", ex.toString());
            } catch (Throwable ex2) {

            }
        }

        return result.toString();
    }


    /**
     * A class id lists only its public static fields; an object lists every public field of its
     * runtime class, static ones included.
     */
    @JavascriptInterface
    public String getFieldNames(String id) {
        Object obj = get(id);
        try {
            JSONArray ja = new JSONArray();

            if (obj instanceof Class) {
                Class cls = (Class) obj;
                Field[] fields = cls.getFields();
                for (int i = 0; i < fields.length; i++) {
                    Field field = fields[i];
                    if (Modifier.isStatic(field.getModifiers())) {
                        String name = field.getName();
                        ja.put(name);
                    }
                }
            } else {
                Class cls = obj.getClass();
                Field[] fields = cls.getFields();
                for (int i = 0; i < fields.length; i++) {
                    String name = fields[i].getName();
                    ja.put(i, name);
                }
            }
            return ja.toString();
        } catch (Exception ex) {
            throw new Error(ex);
        }
    }

    /**
     * Same split as getFieldNames; overloads each appear, so a name can repeat.
     */
    @JavascriptInterface
    public String getMethodNames(String id) {
        Object obj = get(id);
        try {
            JSONArray ja = new JSONArray();

            if (obj instanceof Class) {
                Class cls = (Class) obj;
                Method[] methods = cls.getMethods();
                for (int i = 0; i < methods.length; i++) {
                    Method method = methods[i];
                    if (Modifier.isStatic(method.getModifiers())) {
                        String name = method.getName();
                        ja.put(name);
                    }
                }
            } else {
                Class cls = obj.getClass();
                Method[] methods = cls.getMethods();
                for (int i = 0; i < methods.length; i++) {
                    String name = methods[i].getName();
                    ja.put(i, name);
                }
            }
            return ja.toString();
        } catch (Exception ex) {
            throw new Error(ex);
        }
    }

    /**
     * c1 is the parameter type and c2 the argument's class; boxed-to-primitive pairs are accepted
     * because Method.invoke unboxes them.
     */
    private boolean isAssignableFrom(Class c1, Class c2) {
        return c1 == c2 || c1.isAssignableFrom(c2)

                || (c1 == int.class && c2 == Integer.class)

                || (c1 == long.class && c2 == Long.class)

                || (c1 == boolean.class && c2 == Boolean.class)

                || (c1 == byte.class && c2 == Byte.class)

                || (c1 == short.class && c2 == Short.class)

                || (c1 == float.class && c2 == Float.class)

                || (c1 == double.class && c2 == Double.class);
    }

    /**
     * Returns the arguments adapted to types, or null when any one cannot be, which makes the
     * caller try the next candidate. null fits only reference types. Numbers are widened or
     * narrowed to the primitive wanted (Long to int keeps the low 32 bits), a one-character string
     * or Integer code becomes a char, and a JSONArray becomes a String[]. Example: Integer 3 for a
     * float parameter becomes 3.0f; "ab" for a char rejects the candidate.
     */
    private Object[] convertParams(Object[] params, Class[] types) {
        Object[] outParams = new Object[params.length];

        for (int i = 0; i < params.length; i++) {
            Object o = params[i];
            Class type = types[i];

            if (o == null) {
                if (type.isPrimitive())
                    return null;
            } else if (isAssignableFrom(type, o.getClass()))
                ;
            else if (type == float.class)
                if (o instanceof Integer)
                    o = (float) ((Integer) o).intValue();
                else if (o instanceof Long)
                    o = (float) ((Long) o).longValue();
                else if (o instanceof Double)
                    o = (float) ((Double) o).doubleValue();
                else
                    return null;
            else if (type == double.class)
                if (o instanceof Integer)
                    o = (double) ((Integer) o).intValue();
                else if (o instanceof Long)
                    o = (double) ((Long) o).longValue();
                else if (o instanceof Float)
                    o = (double) ((Float) o).floatValue();
                else
                    return null;
            else if (type == long.class)
                if (o instanceof Integer)
                    o = (long) ((Integer) o).intValue();
                else
                    return null;
            else if (type == int.class)
                if (o instanceof Long)
                    o = ((Long) o).intValue();
                else
                    return null;
            else if (type == byte.class)
                if (o instanceof Integer)
                    o = (byte) ((Integer) o).intValue();
                else
                    return null;
            else if (type == char.class)
                if (o instanceof String) {
                    String sv = (String) o;
                    if (sv.length() == 1)
                        o = sv.charAt(0);
                    else
                        return null;
                } else if (o instanceof Integer)
                    o = (char) ((Integer) o).intValue();
                else
                    return null;
            else if (type.isArray()) {
                if (o instanceof JSONArray) {
                    JSONArray ja = (JSONArray) o;
                    Class ctype = type.getComponentType();
                    int n = ja.length();

                    // An Object[] parameter also receives a String[], each element stringified by
                    // optString.
                    if (ctype == Object.class || ctype == String.class
                            || ctype == CharSequence.class) {
                        String[] res = new String[n];
                        for (int t = 0; t < n; t++) {
                            res[t] = ja.optString(t);
                        }
                        o = res;
                    } else {
                        Log.i("JSReflect", "Cannot convert JSONArray to array of " + ctype.getName());
                        return null;
                    }

                } else
                    return null;

            } else {
                return null;
            }

            outParams[i] = o;
        }

        return outParams;
    }

    private String makeErrorResult(String msg) {
        JSONObject jeo = new JSONObject();
        try {
            jeo.put("error", msg);
        } catch (Throwable ex) {

        }

        return jeo.toString();
    }

    /**
     * Reports the innermost cause, so an exception thrown by an invoked method or constructor is
     * shown rather than the reflection wrapper around it.
     */
    private String makeErrorResult(Throwable ex) {
        JSONObject jeo = new JSONObject();
        Throwable ex1 = ex;
        while (ex1.getCause() != null)
            ex1 = ex1.getCause();
        try {
            jeo.put("error", ex1.toString());
        } catch (Throwable ex2) {

        }

        return jeo.toString();
    }

    /**
     * Shared between the calling thread and the UI thread for one dispatch; a private sentinel in
     * invocationResult means the call is still running.
     */
    private Object invocationResult;
    private Throwable invocationError;

    /**
     * args is a JSON array of value objects. A class id considers only its static methods; any
     * other object, every public method of its runtime class. The first acceptable match in
     * getMethods order wins: with f(long) and f(double), an Integer argument fits both and
     * whichever is listed first is called.
     */
    @JavascriptInterface
    public String invoke(String id, String name, String args) {
        Log.i("JSReflect", "invoke id=" + id + ", name=" + name + ", args="
                + args);

        Object obj = get(id);

        try {
            JSONArray ja = new JSONArray(args);
            int na = ja.length();
            Object[] params = new Object[na];
            Object[] outParams = null;
            for (int i = 0; i < na; i++) {
                JSONObject jo = ja.getJSONObject(i);
                Object p = valueToObject(jo);
                params[i] = p;
            }

            Method theMethod = null;
            if (obj instanceof Class) {
                Class cls = (Class) obj;

                Method[] methods = cls.getMethods();
                for (int i = 0; i < methods.length; i++) {
                    Method method = methods[i];

                    if (Modifier.isStatic(method.getModifiers())
                            && method.getName().equals(name)
                            && method.getParameterTypes().length == params.length) {
                        Class[] types = method.getParameterTypes();
                        outParams = convertParams(params, types);
                        if (outParams != null) {
                            theMethod = method;
                            break;
                        }
                    }
                }

                obj = null;
            } else {
                Method[] methods = obj.getClass().getMethods();
                for (int i = 0; i < methods.length; i++) {
                    Method method = methods[i];
                    if (method.getName().equals(name)
                            && method.getParameterTypes().length == params.length) {
                        Class[] types = method.getParameterTypes();
                        outParams = convertParams(params, types);
                        if (outParams != null) {
                            theMethod = method;
                            break;
                        }
                    }
                }
            }

            // No method with that name, argument count and convertible arguments gives an error
            // result, not an exception.
            if (theMethod == null) {
                return makeErrorResult(new NoSuchMethodException(name));
            }

            final Method finalMethod = theMethod;
            final Object[] finalParams = outParams;
            // A fresh sentinel marks the result as pending; null cannot, because the method may
            // return null.
            final Object dummy = new Object();
            invocationResult = dummy;
            invocationError = null;
            final Object finalObj = obj;

            // The method runs on the UI thread; finally notifies on this instance whether it
            // returned or threw.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        Object res = finalMethod.invoke(finalObj, finalParams);
                        invocationResult = res;
                    } catch (Throwable ex) {
                        invocationResult = null;
                        invocationError = ex;
                    } finally {
                        synchronized (JSReflect.this) {
                            JSReflect.this.notifyAll();
                        }
                    }
                }
            });

            // waiting
            synchronized (this) {
                // Loops so an early wakeup or an interrupt just waits again until the result is
                // set.
                while (invocationResult == dummy) {
                    try {
                        this.wait();
                    } catch (InterruptedException ex) {

                    }
                }
            }

            if (invocationError != null)
                return makeErrorResult(invocationError);
            else
                return makeValue(invocationResult).toString();
        } catch (Exception ex) {
            // Failures before dispatch, such as malformed args JSON, reach JavaScript as a thrown
            // Error.
            throw new Error(ex);
        }
    }

    /**
     * Last exception caught by newInstance, read by getLastError.
     */
    private Throwable lastError;

    /**
     * Resolves the class through the activity's class loader, then takes the first public
     * constructor with a matching argument count that convertParams accepts. The new object comes
     * back through makeValue, normally as a fresh id; every failure, including one thrown by the
     * constructor, is returned as an error result and kept in lastError.
     */
    @JavascriptInterface
    public String newInstance(String className, String jsonParams) {
        try {
            Log.i("JSReflect", "newInstance class=" + className + ", params="
                    + jsonParams);
            Class cls = getClassForName(className);
            if (cls != null) {
                JSONArray ja = new JSONArray(jsonParams);
                int n = ja.length();
                Object[] params = new Object[n];
                Object[] outParams = null;

                for (int i = 0; i < n; i++) {
                    JSONObject p = ja.getJSONObject(i);
                    params[i] = valueToObject(p);
                }

                Constructor constr = null;
                Constructor[] cts = cls.getConstructors();
                for (int i = 0; i < cts.length; i++) {
                    Constructor ct = cts[i];
                    Class[] fp = ct.getParameterTypes();
                    if (fp.length == params.length) {
                        outParams = convertParams(params, fp);
                        if (outParams != null) {
                            constr = ct;
                            break;
                        }
                    }
                }

                if (constr != null) {

                    final Object obj = constr.newInstance(outParams);
                    JSONObject joResult = makeValue(obj);
                    Log.i("JSReflect", "newInstance result=" + joResult.toString());
                    return joResult.toString();

                }
                else {
                    return makeErrorResult("No constructor found for given parameters, class=" + className);
                }

            } else {
                return makeErrorResult("Class not found: " + className);
            }
        } catch (Throwable ex) {
            Log.i("JSReflect", "newInstance error=" + ex.toString());
            lastError = ex;
            return makeErrorResult(ex);
        }
    }

    /**
     * Returns null until newInstance has failed once; later successes do not clear it.
     */
    @JavascriptInterface
    public String getLastError() {
        return lastError == null ? null : lastError.toString();
    }
}
