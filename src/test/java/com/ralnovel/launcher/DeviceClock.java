package com.ralnovel.launcher;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * The device's time zone, set by the host as a user sets it in the system settings: the local clock then reads another
 * time of day or another date while the clock itself runs on. The app (and the stand-in) read local dates and times
 * through the default zone.
 */
public final class DeviceClock {
    public static final long HOUR = 3600_000L;
    public static final long DAY = 24 * HOUR;
    /**
     * Captured when the class loads, so reset() restores the zone from before the first show().
     */
    private static final TimeZone ORIGINAL = TimeZone.getDefault();

    private DeviceClock() {
    }

    /** The midnight (as local wall time in UTC millis) nearest now: local times up to 12 hours either side of it can
     * be shown with a zone offset of less than a day. */
    public static long nearestMidnight() {
        long now = System.currentTimeMillis();
        // Shifting back 12 hours before flooring rounds to the nearest midnight: 10:00 on day N
        // gives midnight N, 14:00 gives midnight N+1.
        return Math.floorDiv(now - 12 * HOUR, DAY) * DAY + DAY;
    }

    /** Today's (UTC) date at the given time of day, as local wall time in UTC millis. */
    public static long today(int hour, int minute) {
        return Math.floorDiv(System.currentTimeMillis(), DAY) * DAY + hour * HOUR + minute * 60_000L;
    }

    /** Sets the zone in which the local clock now reads the given wall time (UTC millis of it). */
    public static void show(long wallTime) {
        long offset = wallTime - System.currentTimeMillis();
        // Keeps the offset to whole minutes; % keeps the sign, so 90_500 ms becomes 60_000 and
        // -90_500 becomes -60_000.
        offset -= offset % 60_000L;
        // The int cast holds offsets up to about 24 days; the zone has no daylight-saving rules.
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "device"));
    }

    public static void reset() {
        TimeZone.setDefault(ORIGINAL);
    }
}
