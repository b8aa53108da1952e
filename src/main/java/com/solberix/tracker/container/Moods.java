/*
 * Holds one mood row and reads the moods table through the app's shared database: one name by id,
 * every row as JSON ordered by id, and the mood elements of the XML backup. Each of these three
 * reads returns an empty result when no database is open. getMostUsedMoods works only on the
 * notes' comma-separated id lists, without the database.
 */
package com.solberix.tracker.container;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mood row from the moods table. Notes hold moods as comma-separated ids, for example "1,4".
 */
public class Moods {
    /**
     * id -1 marks a mood that is not yet stored; stored moods carry the table's _id.
     */
    private int id;
    private String name;
    /**
     * These are integer values as stored in the table; the no-argument constructor sets hidden 0
     * and custom 1.
     */
    private int hidden;
    private int custom;
    private String imageName;

    /**
     * A new custom mood, not yet stored (id -1).
     */
    public Moods() {
        this.id = -1;
        this.name = "";
        this.hidden = 0;
        this.custom = 1;
        this.imageName = "";
    }

    public Moods(int id, String name, int hidden, int custom, String imageName) {
        this.id = id;
        this.name = name;
        this.hidden = hidden;
        this.custom = custom;
        this.imageName = imageName;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getHidden() {
        return hidden;
    }

    public int getCustom() {
        return custom;
    }

    public String getImageName() {
        return imageName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setHidden(int hidden) {
        this.hidden = hidden;
    }

    public void setCustom(int custom) {
        this.custom = custom;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public JSONObject getJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", this.id);
            // A null name or image name is written as an empty string, so every key is present. A
            // failing put is logged and the partly filled object is returned.
            jsonObject.put("name", this.name != null ? this.name : "");
            jsonObject.put("image_name", this.imageName != null ? this.imageName : "");
            jsonObject.put("hidden", this.hidden);
            jsonObject.put("custom", this.custom);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Returns "" when there is no database or no row with the id.
     */
    public static String getMoodNameById(String id) {
        SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();

        if (db != null) {
            // The id is bound as a query parameter rather than joined into the SQL text.
            Cursor cursor = db.rawQuery("SELECT name from moods WHERE _id = ? ", new String[]{id});

            if (cursor != null) {
                // Only the first matching row is read. The cursor is closed both when a row is
                // found and when none is.
                if (cursor.moveToNext()) {
                    String name = "";
                    // If the name column is missing, the result is an empty name.
                    if (cursor.getColumnIndex("name") != -1)
                        name = cursor.getString(cursor.getColumnIndex("name"));
                    cursor.close();
                    return name;
                }

                cursor.close();
            }
        }

        return "";
    }

    /**
     * Counts each mood id once per note in the comma-separated lists and returns at most no ids,
     * the most frequent first. For ["1,4", "4"] and no 2 the result is ["4", "1"].
     */
    public static ArrayList<String> getMostUsedMoods(ArrayList<String> noteMoods, int no) {
        // With no 0, the loop below stops before adding anything, so the result is empty.
        ArrayList<String> ids = new ArrayList<>(no);
        SortedMap<String, Integer> moods = new TreeMap<>();

        for (String noteMood : noteMoods) {
            for (String id : noteMood.split(",")) {
                // Empty pieces are skipped, such as the single "" that an empty note splits into,
                // or the middle of "1,,4".
                if (id.length() > 0) {
                    int count = moods.containsKey(id) ? moods.get(id) : 0;
                    moods.put(id, count + 1);
                }
            }
        }

        // The order comes from CommonUtils.entriesSortedByValues, and only the first no keys are
        // taken.
        for (Map.Entry<String, Integer> entry : CommonUtils.entriesSortedByValues(moods)) {
            if (ids.size() == no)
                break;
            ids.add(entry.getKey());
        }

        return ids;
    }

    public static JSONArray getAllMoodsInJSONArrayOrderByIDAsc() {
        JSONArray jsonArray = new JSONArray();
        SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();

        if (db != null) {
            // Each column is checked before it is read, so a missing column gives 0 or "" instead
            // of failing.
            Cursor rs = db.rawQuery("SELECT * from moods ORDER BY _id", null);

            if (rs != null) {
                while (rs.moveToNext()) {
                    int id = rs.getColumnIndex("_id") == -1 ? 0 : rs.getInt(rs.getColumnIndex("_id"));
                    String name = rs.getColumnIndex("name") == -1 ? "" : rs.getString(rs.getColumnIndex("name"));
                    int hidden = rs.getColumnIndex("hidden") == -1 ? 0 : rs.getInt(rs.getColumnIndex("hidden"));
                    int custom = rs.getColumnIndex("custom") == -1 ? 0 : rs.getInt(rs.getColumnIndex("custom"));
                    String imageName = rs.getColumnIndex("image_name") == -1 ? "" : rs.getString(rs.getColumnIndex("image_name"));
                    jsonArray.put(new Moods(id, name, hidden, custom, imageName).getJSONObject());
                }

                rs.close();
            }
        }

        return jsonArray;
    }

    /**
     * Builds only the <mood> elements, sorted by name, in the form XmlUtils.getMood reads. The
     * caller writes the enclosing <moods> element.
     */
    public static String getBackupXMLString() {
        StringBuilder xml = new StringBuilder();
        SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();

        if (db != null) {
            // Rows are ordered by name, and _id is not written into the backup.
            Cursor rs = db.rawQuery("SELECT * from moods ORDER BY name", null);

            if (rs != null) {
                while (rs.moveToNext()) {
                    String name = rs.getString(rs.getColumnIndex("name"));
                    String imageName = rs.getString(rs.getColumnIndex("image_name"));
                    int hidden = rs.getInt(rs.getColumnIndex("hidden"));
                    int custom = rs.getInt(rs.getColumnIndex("custom"));

                    xml.append("\t\t<mood>\n");
                    // The name is passed through PregnancyInfo.splitCDataEnd before it is wrapped
                    // in CDATA; the image name is written as it is stored.
                    xml.append("\t\t\t<name><![CDATA[" + PregnancyInfo.splitCDataEnd(name) + "]]></name>\n");
                    xml.append("\t\t\t<image_name>" + imageName + "</image_name>\n");
                    xml.append("\t\t\t<hidden>" + hidden + "</hidden>\n");
                    xml.append("\t\t\t<custom>" + custom + "</custom>\n");
                    xml.append("\t\t</mood>\n");
                }

                rs.close();
            }
        }

        // Returns an empty string when no database is open or the table has no rows.
        return xml.toString();
    }
}
