/*
 * Keeps one static stack of activities for the whole process. Callers can look an activity up by
 * its exact class, drop one that is being destroyed, or finish one activity or all of them.
 */
package com.drarivik.browser.privatealbum.utils;

import android.app.Activity;

import java.util.Iterator;
import java.util.Stack;

public class ActivityStack {
	/**
	 * Static, so every caller of getInstance shares this one stack; the iteration order is the
	 * order of the push calls.
	 */
	private static Stack<Activity> activities = new Stack<Activity>();
	private static ActivityStack instance;

	/**
	 * 获取单例
	 */
	public static ActivityStack getInstance() {
		if (instance == null) {
			instance = new ActivityStack();
		}
		return instance;
	}
	
	public Activity findActivity(Class<?> cls){
		Iterator<Activity> iterator = activities.iterator();
		while (iterator.hasNext()) {
			Activity a = iterator.next();
			// Matches the exact runtime class only, so a subclass does not match, and the earliest
			// pushed match is returned.
			if(a.getClass().equals(cls)){
				return a;
			}
		}
		return null;
	}

	public void push(Activity activity) {
		activities.add(activity);
	}

	/**
	 * Takes the activity off the stack without finishing it (it is being destroyed).
	 */
	public void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	public void finishAll() {
		while(activities.size() > 0){
			// Pops from the top, so the activities finish in reverse push order until the stack is
			// empty.
			finishActivity(activities.pop());
		}
	}

	/**
	 * 结束指定的Activity
	 */
	public void finishActivity(Activity activity) {
		if (activity != null) {
			activities.remove(activity);
			activity.finish();
		}
	}
}
