/*
 * Keeps one Context in a static field; getContext returns null until setContext runs.
 */
package is.obderen.toknow;

import android.content.Context;

public class StaticContext {
	private static Context context = null;
	
	protected  StaticContext() {		
	}

	public static Context getContext() {
		return context;
	}

	public static void setContext(Context context) {
		StaticContext.context = context;
	}
}
