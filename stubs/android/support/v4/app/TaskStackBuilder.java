// Stand-in for android.support.v4.app.TaskStackBuilder (not served at the version the app calls): wraps android.app.TaskStackBuilder.
package android.support.v4.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class TaskStackBuilder {

	private final android.app.TaskStackBuilder platformStack;

	private TaskStackBuilder(android.app.TaskStackBuilder platformStack) {
		this.platformStack = platformStack;
	}

	/**
	 * The platform class needs API 16; the support class also works below that level.
	 */
	public static TaskStackBuilder create(Context context) {
		return new TaskStackBuilder(android.app.TaskStackBuilder.create(context));
	}

	public TaskStackBuilder addParentStack(Class<?> sourceActivityClass) {
		platformStack.addParentStack(sourceActivityClass);
		return this;
	}

	public TaskStackBuilder addNextIntent(Intent nextIntent) {
		platformStack.addNextIntent(nextIntent);
		return this;
	}

	public PendingIntent getPendingIntent(int requestCode, int flags) {
		return platformStack.getPendingIntent(requestCode, flags);
	}
}
