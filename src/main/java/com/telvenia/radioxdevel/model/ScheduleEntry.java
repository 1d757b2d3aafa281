/*
 * Parses a weekly schedule object into a map with one list per day, always holding all seven keys
 * from mon to sun. Each list keeps the order of that day's JSON array.
 */
package com.telvenia.radioxdevel.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A program of the video schedule, times as HH:mm */
public class ScheduleEntry {
    private static final String[] DAYS = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};
    public String programTitle, startTime, endTime;

    /** The programs of each day keyed mon..sun; a missing day gives an empty list */
    public static Map<String, ArrayList<ScheduleEntry>> parseAll(JSONObject json) throws JSONException {
        Map<String, ArrayList<ScheduleEntry>> schedule = new HashMap<>();
        for (String day : DAYS) {
            ArrayList<ScheduleEntry> entries = new ArrayList<>();
            // Both a missing day and a non-array value give null here, and the loop condition
            // turns that into an empty list.
            JSONArray array = json.optJSONArray(day);
            for (int i = 0; array != null && i < array.length(); i++) {
                // A non-object element, or an entry without "title", "start" or "end", throws and
                // fails the whole schedule, not just that day. The times are kept as the strings
                // given and are not checked.
                JSONObject o = array.getJSONObject(i);
                ScheduleEntry entry = new ScheduleEntry();
                entry.programTitle = o.getString("title");
                entry.startTime = o.getString("start");
                entry.endTime = o.getString("end");
                entries.add(entry);
            }
            schedule.put(day, entries);
        }
        return schedule;
    }
}
