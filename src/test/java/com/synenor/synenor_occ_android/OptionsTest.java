/*
 * Checks that the options screens keep their settings across a restart. Twelve option switches and
 * four notification switches are toggled, then read back from a freshly built activity. The status
 * timers are set through the hours and minutes spinners, and their labels are read back later.
 * setTimer opens a timer row's picker, picks the values and saves them. getTimeForLabel turns a
 * seconds string into the label text.
 */
package com.synenor.synenor_occ_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OptionsTest extends AppHarness {
    /**
     * Covers in-app, vibrate and sound, each for chat, message, missed and offline: twelve
     * switches in all.
     */
    private static final int[] OPTION_SWITCHES = {R.id.inAppChatSwitch, R.id.inAppMessageSwitch, R.id.inAppMissedSwitch,
            R.id.inAppOfflineSwitch, R.id.vibrateChatSwitch, R.id.vibrateMessageSwitch, R.id.vibrateMissedSwitch,
            R.id.vibrateOfflineSwitch, R.id.soundChatSwitch, R.id.soundMessageSwitch, R.id.soundMissedSwitch, R.id.soundOfflineSwitch};
    private static final int[] NOTIFICATION_SWITCHES = {R.id.notificationsChatSwitch, R.id.notificationsMessageSwitch,
            R.id.notificationsMissedSwitch, R.id.notificationsOfflineSwitch};

    @Test
    public void theTwelveOptionsAreKeptAcrossARestart() {
        MainActivity main = home();
        main.findViewById(R.id.headerRightButtonImage).performClick();
        OptionsActivity options = follow(OptionsActivity.class);
        // Each switch starts checked and one click turns it off. The extra click below turns sound
        // for chat back on, so it is the only one left checked.
        for (int id : OPTION_SWITCHES) {
            assertTrue(((Switch) options.findViewById(id)).isChecked());
            options.findViewById(id).performClick();
        }
        ((Switch) options.findViewById(R.id.soundChatSwitch)).performClick();

        // A new activity built after the clicks can only show the stored values, which is what
        // "kept across a restart" means here.
        OptionsActivity again = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        for (int id : OPTION_SWITCHES) {
            assertEquals(id == R.id.soundChatSwitch, ((Switch) again.findViewById(id)).isChecked());
        }
    }

    @Test
    public void theFourNotificationSwitchesAreKeptAcrossARestart() {
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        tap(options, "Notifications");
        ActivityNotifications notifications = follow(ActivityNotifications.class);
        notifications.findViewById(R.id.notificationsMissedSwitch).performClick();
        notifications.findViewById(R.id.notificationsChatSwitch).performClick();

        ActivityNotifications again = Robolectric.buildActivity(ActivityNotifications.class).setup().get();
        for (int id : NOTIFICATION_SWITCHES) {
            // Only the two clicked switches are off; the other two keep their checked default.
            boolean off = id == R.id.notificationsMissedSwitch || id == R.id.notificationsChatSwitch;
            assertEquals(!off, ((Switch) again.findViewById(id)).isChecked());
        }
    }

    @Test
    public void theTimersAreSetWithThePickerAndKeptWithOfflineAtLeastFiveMinutes() {
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        tap(options, "Status timers");
        ActivityStatus status = follow(ActivityStatus.class);
        // Before any change the away timer reads 24 hours.
        assertEquals("24 hours", text(status, R.id.textView));

        setTimer(status, "Away after", 1, 30);
        setTimer(status, "Hidden after", 0, 45);
        // Two minutes is saved as five, because the offline timer is kept at no less than five
        // minutes. It is stored as "300" seconds under the offlineTime key.
        setTimer(status, "Offline after", 0, 2);
        assertEquals(View.INVISIBLE, status.findViewById(R.id.timePickerBox).getVisibility());

        ActivityStatus again = Robolectric.buildActivity(ActivityStatus.class).setup().get();
        assertEquals("1 hour 30 minutes", text(again, R.id.textView));
        assertEquals("45 minutes", text(again, R.id.textView6));
        assertEquals("5 minutes", text(again, R.id.textView7));
        assertEquals("300", prefs().getString(context.getString(R.string.offlineTime), null));

        tap(again, "Hidden after");
        // Reopening the hidden timer preselects the stored value, so the minutes spinner is at
        // position 45 for 45 minutes.
        assertEquals(45, ((Spinner) again.findViewById(R.id.timerMinutes)).getSelectedItemPosition());
        tap(again, "Cancel");
        // Cancel closes the picker without saving.
        assertFalse(again.findViewById(R.id.timePickerBox).isShown());
    }

    @Test
    public void timerLabelsUseWholeMinutesUpToAnHourThenHoursAndLeftoverMinutes() {
        ActivityStatus status = Robolectric.buildActivity(ActivityStatus.class).setup().get();
        // Traced cases: "0" gives an empty label, and 59 seconds gives "0 minutes" because
        // leftover seconds are dropped. 60 gives the singular "1 minute", and 3600 stays "60
        // minutes", so hours only appear above one hour. 7199 gives 1 hour 59 minutes, 9000 gives
        // 2 hours 30 minutes, and 7200 has no minutes part.
        assertEquals("", status.getTimeForLabel("0"));
        assertEquals("0 minutes", status.getTimeForLabel("59"));
        assertEquals("1 minute", status.getTimeForLabel("60"));
        assertEquals("60 minutes", status.getTimeForLabel("3600"));
        assertEquals("1 hour 59 minutes", status.getTimeForLabel("7199"));
        assertEquals("2 hours 30 minutes", status.getTimeForLabel("9000"));
        assertEquals("2 hours", status.getTimeForLabel("7200"));
    }

    /**
     * Spinner positions equal the values, so position 30 means 30 minutes. Tapping the row label
     * opens the picker, and Save writes the picked values and hides the picker box.
     */
    static void setTimer(ActivityStatus status, String row, int hours, int minutes) {
        tap(status, row);
        assertEquals(View.VISIBLE, status.findViewById(R.id.timePickerBox).getVisibility());
        ((Spinner) status.findViewById(R.id.timerHours)).setSelection(hours);
        ((Spinner) status.findViewById(R.id.timerMinutes)).setSelection(minutes);
        tap(status, "Save");
    }
}
