package com.ralnovel.receiver;

import android.content.Context;

import com.ralnovel.activity.R;
import com.ralnovel.util.Utility;

public class WarningAlarmReceiver extends AlarmReceiver {


    @Override
    protected void onSuccess(Context context) {

        Utility.loggedIn(context);
        Utility.saveLoginValidity(Utility.getExpiryTime(context), context);
        Utility.setWarningAlarm(Utility.getExpiryTime(context), context);
    }

    @Override
    protected void onFailure(Context context) {

        // The grace time (minutes, as setLogoutAlarm uses it) is shown as hours. For example, 50
        // hours gives "2 days 2 hours" and 48 gives "2 days". Exactly 24 is shown as "24 hours"
        // because the test is > 24.
        int gTime = getGraceTime() / 60;
        String timeLeft = "";

        if (gTime > 24) {

            int days = gTime / 24;
            timeLeft = days + " " + context.getResources().getString(R.string.days);

            int hours = gTime % 24;

            if (hours > 0)
                timeLeft += " " + hours + " " + context.getResources().getString(R.string.hours);

        } else
            timeLeft = gTime + " " + context.getResources().getString(R.string.hours);

        notifyUser(context.getResources().getString(R.string.logout_warning_msg) + " " + timeLeft);
        setLogoutAlarm(getGraceTime());
    }


}
