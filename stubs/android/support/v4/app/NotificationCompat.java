// Stand-in for android.support.v4.app.NotificationCompat (not served at the version the app calls): its Builder builds through android.app.Notification.Builder on the given channel.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {

	public static class Builder {

		private final Notification.Builder platformBuilder;

		/**
		 * The two-argument platform constructor needs API 26; the support builder also runs on
		 * older levels, where it ignores the channel.
		 */
		public Builder(Context context, String channelId) {
			platformBuilder = new Notification.Builder(context, channelId);
			platformBuilder.setShowWhen(true);
		}

		public Builder setContentIntent(PendingIntent intent) {
			platformBuilder.setContentIntent(intent);
			return this;
		}

		public Builder setSmallIcon(int icon) {
			platformBuilder.setSmallIcon(icon);
			return this;
		}

		public Builder setWhen(long when) {
			platformBuilder.setWhen(when);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			platformBuilder.setContentText(text);
			return this;
		}

		public Notification build() {
			return platformBuilder.build();
		}
	}
}
