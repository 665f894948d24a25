/*
 * Stand-in for the FBReader engine's org.geometerplus.zlibrary.core.application.ZLApplication (outside code that
 * can't be had): the running reader application, which runs actions by id.
 */
package org.geometerplus.zlibrary.core.application;

import java.util.HashMap;

public abstract class ZLApplication {
	private static ZLApplication ourInstance;

	public static ZLApplication Instance() {
		return ourInstance;
	}

	private final HashMap<String, Runnable> myActions = new HashMap<String, Runnable>();

	protected ZLApplication() {
		ourInstance = this;
	}

	public void addAction(String id, Runnable action) {
		myActions.put(id, action);
	}

	/** Runs the action added under this id; an id with none (such as "selectionClear" here) does nothing. */
	public void doAction(String id) {
		final Runnable action = myActions.get(id);
		if (action != null) {
			action.run();
		}
	}
}
