/*
 * Attaches Android view listeners described by JSON instructions to views under a root view, and
 * passes each event to an action. Each instruction holds a selector, an event name, an action and
 * an optional consume flag. Adding an instruction builds those parts and at once walks the view
 * tree, registering one handler on each matching view. Handler and action classes are found by
 * reflection from the event name and action type, so each kind is a static nested class with a
 * matching name suffix and a no-argument constructor. Handlers build a JSON parameter object
 * describing the view and the event and hand it to the action; Action_fireEvent forwards it as a
 * named event through the activity's JSActivity.
 */
package com.norteren.ab;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventMonitor {
	private final Activity activity;
	private final Context context;
	private final View rootView;
	private final ArrayList<Instruction> instructions = new ArrayList<Instruction>();
	/**
	 * Null when the hosting activity is not a JSActivityProvider; only Action_fireEvent reads it.
	 */
	private final JSActivity act;

	public EventMonitor(View root) {
		rootView = root;
		context = rootView.getContext();
		activity = Utils.toActivity(context);
		if (activity instanceof JSActivityProvider) {
			act = (JSActivity) ((JSActivityProvider) activity).getJSActivity();
		} else {
			act = null;
		}
	}

	/**
	 * Same as the one-argument constructor, then registers each entry of the optional
	 * "instructions" array; if the array is absent, the monitor starts with no instructions.
	 */
	public EventMonitor(View root, JSONObject data) throws JSONException {
		rootView = root;
		context = rootView.getContext();
		activity = Utils.toActivity(context);
		if (activity instanceof JSActivityProvider) {
			act = (JSActivity) ((JSActivityProvider) activity).getJSActivity();
		} else {
			act = null;
		}
		JSONArray instr = data.optJSONArray("instructions");
		if (instr != null) {
			addInstructions(instr);
		}
	}

	/**
	 * Listeners are attached here, once, so only views already in the tree under rootView are
	 * covered; views added later get no handler unless the instruction is added again.
	 */
	public void addInstruction(JSONObject instruction) throws JSONException {
		Log.i("EventMonitor", "Adding an instruction: "+instruction.toString());
		Instruction instr = new Instruction(instruction);
		instructions.add(instr);
		instr.setup();
	}

	/**
	 * Entries are added in order, and the first one that throws stops the loop, leaving the
	 * earlier ones registered.
	 */
	public void addInstructions(JSONArray instructions) throws JSONException {
		int n = instructions.length();
		for (int i = 0; i < n; ++i) {
			addInstruction(instructions.getJSONObject(i));
		}
	}

	/**
	 * Instances are made by Instruction.create with the no-argument constructor, which then sets
	 * data and monitor. Subclasses may leave a result in retVal, which returnBoolean reads when
	 * the instruction has no consume flag.
	 */
	abstract static class Action {
		JSONObject data;
		EventMonitor monitor;

		public Action() {
		}

		abstract void execute(Object... params);

		Object retVal;
		Object getReturnValue() {
			return retVal;
		}
	}

	static class Action_fireEvent extends Action {
		@Override
		void execute(Object... params) {
			String event = data.optString("event", "ViewEvent");
			String webView = data.optString("webView", null);
			JSONObject p;
			// The handlers pass their JSON parameters as the first argument; any other call fires
			// the event with an empty object.
			if (params.length >= 1 && params[0] instanceof JSONObject) {
				p = (JSONObject) params[0];
			} else {
				p = new JSONObject();
			}
			if (webView != null) {
				View w = null;
				// The "webView" string is looked up as an id resource name in the app's package,
				// and the found view must be an AdvancedWebView, otherwise an Error is thrown.
				int id = monitor.context.getResources().getIdentifier(webView, "id", monitor.context.getPackageName());
				if (id > 0) {
					w = monitor.activity.findViewById(id);
					if (!(w instanceof AdvancedWebView)) {
						w = null;
					}
				}
				if (w == null) {
					throw new Error("WebView not found with id: " + webView);
				}
				monitor.act.fireEvent(w, event, p.toString());
			} else {
				monitor.act.fireEvent(event, p.toString());
			}
		}
	}

	/**
	 * Non-static so it can resolve id names through the monitor's context.
	 */
	class Selector {
		String idName;
		int id;
		Class<?> instanceOf;
		boolean self;
		String tag;
		int descendants;
		/**
		 * NONE matches only the id-matched view, IMMEDIATE adds its direct children, and ALL adds
		 * every view below it.
		 */
		public static final int DESCENDANTS_NONE = 0, DESCENDANTS_IMMEDIATE = 1, DESCENDANTS_ALL = 2;

		public Selector(JSONObject data) throws JSONException {
			if (data.has("id")) {
				idName = data.getString("id");
				id = context.getResources().getIdentifier(idName, "id", context.getPackageName());
				// getIdentifier returns 0 for an unknown name, so a bad id fails the whole
				// instruction.
				if (id <= 0) {
					throw new Error("id not found for name: " + idName);
				} else {
					Log.i("EventMonitor","id found for name: "+idName);
				}
			}
			// "self" defaults to true. An unrecognised "descendants" string leaves the field at
			// its default 0, which is DESCENDANTS_NONE.
			self = data.optBoolean("self", true);
			String desc = data.optString("descendants", "none");
			if ("none".equals(desc)) {
				descendants = DESCENDANTS_NONE;
			} else if ("immediate".equals(desc)) {
				descendants = DESCENDANTS_IMMEDIATE;
			} else if ("all".equals(desc)) {
				descendants = DESCENDANTS_ALL;
			}
			String className = data.optString("instanceOf", null);
			if (className != null) {
				try {
					instanceOf = Class.forName(className);
				} catch (ClassNotFoundException ex) {
					throw new Error("class not found: " + className, ex);
				}
			}
			tag = data.optString("tag", null);
		}
		
		/**
		 * Level 0 means still looking for the id match; level 1 is the matched view's children,
		 * level 2 their children, and so on.
		 */
		void selectFromChildren(View view, Set set, int level) {
			if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) view;
				int n = group.getChildCount();
				for (int i = 0; i < n; ++i) {
					View child = group.getChildAt(i);
					selectFrom(child, set, level);
				}
			}
		}
		
		/**
		 * Example with id "list" and descendants "immediate": views are searched at level 0 until
		 * getId equals the list's id. The list is then added, and its children are checked at
		 * level 1; since tag and instanceOf are unset, each child is added and the recursion stops
		 * there. Without an id, every view stays at level 0 and the whole tree is filtered by tag
		 * and class.
		 */
		void selectFrom(View view, Set set, int level) {
			// A selector with no id, tag or class matches nothing and does not recurse.
			if (id <= 0 && tag == null && instanceOf == null) {
				Log.i("EventMonitor", "empty selector");
			} else if (level == 0 && id > 0) {
				if (view.getId() == id) {
					Log.i("EventMonitor", "id match: " + idName);
					if (self) {
						set.add(view);
					}
					if (view instanceof ViewGroup && descendants != DESCENDANTS_NONE) {
						selectFromChildren(view, set, 1);
					}
				} else {
					selectFromChildren(view, set, 0);
				}
			} else {
				if ((tag == null || tag.equals(view.getTag())) && (instanceOf == null || instanceOf.isInstance(view))) {
					set.add(view);
				}
				// Below an id match, "immediate" stops at the matched view's own children.
				if (level == 0 || descendants != DESCENDANTS_IMMEDIATE) {
					// Keeping level 0 when there is no id match lets a tag or class search reach
					// every depth.
					selectFromChildren(view, set, level == 0 ? 0 : level + 1);
				}
			}
		}
	}

	/**
	 * One handler is created per matched view; Instruction.setupEvent sets monitor and instr
	 * before setup is called.
	 */
	abstract static class EventHandler {
		Instruction instr;
		EventMonitor monitor;
		
		abstract void setup(View view);
		
		/**
		 * Adds viewClass, viewId as the resource entry name (or the raw number when the id has no
		 * resource name) and viewTag when present. JSON errors are ignored, so a key may simply be
		 * missing.
		 */
		void setParams(JSONObject p, View v) {
			try {
				p.put("viewClass", v.getClass().getName());
			} catch (JSONException ex) {
			}
			int id = v.getId();
			if (id != View.NO_ID) {
				try {
					String idName = monitor.context.getResources().getResourceEntryName(id);
					try {
						p.put("viewId", idName);
					} catch (JSONException ex) {
					}
				} catch (Resources.NotFoundException ex) {
					try {
						p.put("viewId", id);
					} catch (JSONException ex2) {
					}
				}
			}
			Object tag = v.getTag();
			if (tag != null) {
				try {
					p.put("viewTag", tag.toString());
				} catch (JSONException ex) {
				}
			}
		}
		
		/**
		 * An explicit consume flag wins. Otherwise a Boolean return value from the action decides,
		 * and anything else means false. Action_fireEvent never sets retVal, so it returns false
		 * unless consume is given.
		 */
		boolean returnBoolean() {
			boolean consume;
			if (instr.consume != null) {
				consume = instr.consume;
			} else {
				Object ret = instr.action.getReturnValue();
				consume = ret != null && ret instanceof Boolean ? ((Boolean) ret).booleanValue() : false;
			}
			return consume;
		}
		
		void put(JSONObject obj, String name, Object value) {
			try {
				obj.put(name, value);
			} catch (JSONException ex) {
			}
		}
	}
	
	static class Event_click extends EventHandler {
		@Override
		void setup(View view) {
			// setOnClickListener replaces any click listener already on the view, so a later
			// instruction for the same view and event replaces an earlier one.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					JSONObject p = new JSONObject();
					setParams(p, view);
					instr.action.execute(p);
				}
			});
		}
	}
	
	static class Event_longClick extends EventHandler {
		@Override
		void setup(View view) {
			view.setOnLongClickListener(new View.OnLongClickListener(){
				@Override
				public boolean onLongClick(View view) {
					JSONObject p = new JSONObject();
					setParams(p, view);
					instr.action.execute(p);
					return returnBoolean();
				}
			});
		}
	}
	
	static class Event_focusChange extends EventHandler {
		@Override
		void setup(View view) {
			view.setOnFocusChangeListener(new View.OnFocusChangeListener(){
				@Override
				public void onFocusChange(final View view, final boolean hasFocus) {
					JSONObject p = new JSONObject();
					setParams(p, view);
					put(p, "hasFocus", hasFocus);
					instr.action.execute(p);
				}
			});
		}
	}
	
	static class Event_textChanged extends EventHandler {
		@Override
		void setup(final View view) {
			// Views that are not TextViews are skipped without error. addTextChangedListener adds
			// a listener, so several instructions on one view each fire.
			if (view instanceof TextView) {
				final TextView tv = (TextView) view;
				tv.addTextChangedListener(new TextWatcher(){
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						JSONObject p = new JSONObject();
						setParams(p, tv);
						put(p, "text", s);
						put(p, "start", start);
						put(p, "before", before);
						put(p, "count", count);
						instr.action.execute(p);
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
					
				});
			}
		}
	}
	
	static class Event_editorAction extends EventHandler {
		@Override
		void setup(View view) {
			if (view instanceof TextView) {
				final TextView tv = (TextView) view;
				tv.setOnEditorActionListener(new TextView.OnEditorActionListener(){
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						JSONObject p = new JSONObject();
						setParams(p, tv);
						put(p, "actionId", actionId);
						instr.action.execute(p);
						return returnBoolean();
					}
				});
			}
		}
	}
	
	static class Event_checkedChange extends EventHandler {
		@Override
		void setup(View view) {
			if (view instanceof CompoundButton) {
				final CompoundButton cb = (CompoundButton) view;
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(CompoundButton view, boolean isChecked) {
						JSONObject p = new JSONObject();
						setParams(p, cb);
						put(p, "isChecked", isChecked);
						instr.action.execute(p);
					}
				});
			}
		}
	}
	
	static class Event_hierarchyChange extends EventHandler {
		@Override
		void setup(final View view) {
			if (view instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) view;
				vg.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener(){
					@Override
					public void onChildViewAdded(View parent, View child) {
						JSONObject p = new JSONObject();
						// The parameters describe the parent ViewGroup, not the added or removed
						// child; only the "change" key tells the two cases apart.
						setParams(p, view);
						put(p, "change", "added");
						instr.action.execute(p);
					}

					@Override
					public void onChildViewRemoved(View parent, View child) {
						JSONObject p = new JSONObject();
						setParams(p, view);
						put(p, "change", "removed");
						instr.action.execute(p);
					}
				});
			}
		}
	}
	
	class Instruction {
		final Selector selector;
		final String eventName;
		final Action action;
		final Boolean consume;

		public Instruction(JSONObject data) throws JSONException {
			// The selector is resolved first, so an unknown id or class fails before the action is
			// created. The keys "selector", "event" and "action" are required and throw
			// JSONException when absent.
			selector = new Selector(data.getJSONObject("selector"));
			eventName = data.getString("event");
			if (data.has("consume")) {
				consume = data.getBoolean("consume");
			} else {
				consume = null;
			}
			action = create(data.getJSONObject("action"));
		}

		Action create(JSONObject data) throws JSONException {
			String type = data.getString("type");
			// For example, type "fireEvent" resolves to EventMonitor$Action_fireEvent. An unknown
			// type throws an Error.
			String className = EventMonitor.class.getName() + "$Action_" + type;
			Class cls;
			try {
				cls = Class.forName(className);
			} catch (ClassNotFoundException ex) {
				throw new Error("Invalid action type: " + type);
			}
			try {
				Action action = (Action) cls.newInstance();
				action.data = data;
				action.monitor = EventMonitor.this;
				return action;
			} catch (IllegalAccessException ex) {
				throw new Error(ex);
			} catch (InstantiationException ex) {
				throw new Error(ex);
			}
		}

		void setup() {
			Log.i("EventMonitor", "Instruction setup, event=" + eventName);
			// A HashSet keeps any view from getting a second handler from the same instruction.
			Set<View> set = new HashSet<View>();
			selector.selectFrom(rootView, set, 0);
			Log.i("EventMonitor", "Instruction setup, event=" + eventName + ", set size=" + set.size());
			if (set.size() != 0) {
				Iterator<View> iter = set.iterator();
				while (iter.hasNext()) {
					View view = iter.next();
					setupEvent(view);
				}
			}
		}

		void setupEvent(View view) {
			// For example, event "click" resolves to EventMonitor$Event_click. An invalid name is
			// only reported when at least one view matched, since this runs once per view.
			String className = EventMonitor.class.getName() + "$Event_" + eventName;
			Class cls;
			try {
				cls = Class.forName(className);
			} catch (ClassNotFoundException ex) {
				throw new Error("Invalid eventName: " + eventName);
			}
			try {
				EventHandler eh = (EventHandler) cls.newInstance();
				eh.monitor = EventMonitor.this;
				eh.instr = this;
				eh.setup(view);
			} catch (IllegalAccessException ex) {
				throw new Error(ex);
			} catch (InstantiationException ex) {
				throw new Error(ex);
			}
		}
	}
}
