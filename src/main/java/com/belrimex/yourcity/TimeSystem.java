/*
 * Keeps an in-game clock that starts from the device's current time and is then advanced by frame
 * deltas, with an IntegerCharArray copy of each field for display. loadPrefs reads the 12/24-hour
 * setting and then calls init, which reloads hours, minutes and seconds from Calendar, so a format
 * change also resets the clock. update adds the delta to seconds and carries the overflow into
 * minutes and then hours. The getters return the same buffer objects every time, so a caller can
 * keep them and see later updates.
 */
package com.belrimex.yourcity;

import com.belrimex.yourcity.utils.IntegerCharArray;

import java.util.Calendar;

public class TimeSystem {
    private int hours;
    private int minutes;
    private float seconds;
    
    private boolean timeFormat24;
    
    private IntegerCharArray cHours   = new IntegerCharArray();
    private IntegerCharArray cMinutes = new IntegerCharArray();
    private IntegerCharArray cSeconds = new IntegerCharArray();
    
    public TimeSystem() {
        loadPrefs();
    }
    
    public void loadPrefs() {
        timeFormat24 = Game.preferences.getTimeFormat24();
        init();
    }
    
    /**
     * Fractional seconds build up in the float field, and only the integer part is shown. For
     * example, seconds 59.5 plus delta 1.0 gives 60.5, which adds one minute and leaves 0.5.
     */
    public void update(float delta) {
        seconds += delta;
        cSeconds.set((int)seconds, 2);
        // Division rather than an increment means a delta longer than a minute carries several
        // minutes at once.
        if (seconds >= 60) {
            minutes += (int)seconds / 60;
            cMinutes.set(minutes, 2);
            seconds %= 60;
            cSeconds.set((int)seconds, 2);
        }
        if (minutes >= 60) {
            hours += minutes / 60;
            cHours.set(hours, 2);
            minutes %= 60;
            cMinutes.set(minutes, 2);
        }
        if (timeFormat24) {
            if (hours >= 24) {
                hours %= 24;
                cHours.set(hours, 2);
            }
        } else {
            // In 12-hour mode, 12 is a valid hour, so hours wrap only above 12. For example, 13
            // becomes 1 and 12 stays 12.
            if (hours > 12) {
                hours %= 12;
                cHours.set(hours, 2);
            }
        }
    }
    
    public void init() {
        Calendar calendar = Calendar.getInstance();
        if (timeFormat24) {
            hours = calendar.get(Calendar.HOUR_OF_DAY);
        } else {
            hours = calendar.get(Calendar.HOUR);
            // Calendar.HOUR reports noon and midnight as 0, so it is shown as 12, as on a 12-hour
            // clock.
            if (hours == 0) hours = 12;
        }
        minutes = calendar.get(Calendar.MINUTE);
        seconds = calendar.get(Calendar.SECOND);
        
        cHours.set(hours, 2);
        cMinutes.set(minutes, 2);
        cSeconds.set(seconds, 2);
    }
    
    public CharSequence getHoursChar() {
        return cHours;
    }
    
    public CharSequence getMinutesChar() {
        return cMinutes;
    }
    
    public CharSequence getSecondsChar() {
        return cSeconds;
    }
    
}
