/*
 * Models one symptom row (id, name, value map, image name, hidden and custom flags) and gathers
 * static helpers around the symptoms table and symptom strings. The database readers fetch the
 * database through ApplicationPeriodTrackerLite.getDatabaseUtilities() on each call, return empty
 * or default results when it is null, and close the cursor they open once reading ends. The
 * counting helpers take strings of comma-separated "id:value" pairs, or maps holding a "symptoms"
 * map, and tally how often each id appears. Most of them then hand the tally to
 * CommonUtils.entriesSortedByValues for ordering. Table rows become objects, JSON or a backup XML
 * fragment.
 */
package com.solberix.tracker.container;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Symptoms {
    /**
     * Its ordinals 0, 1 and 2 line up with the cases getStateTextOfValue maps to light, medium and
     * heavy text.
     */
    public enum Value {
        LIGHT, MEDIUM, HEAVY
    }

    protected String name;
    protected String imageName;
    private int id;
    /**
     * Raw value_map column text, carried into the backup XML but left out of getJSONObject.
     */
    private String valueMap;
    private int hidden;
    private int custom;

    /**
     * A new, unsaved symptom starts with id -1, the same value getSymptomIdByName returns when
     * nothing matches, and with custom set to 1, whereas the row readers fall back to 0 when that
     * column is absent.
     */
    public Symptoms() {
        this.id = -1;
        this.name = "";
        this.valueMap = "";
        this.imageName = "";
        this.hidden = 0;
        this.custom = 1;
    }

    /**
     * Takes values as given, with no null checks; getJSONObject later turns a null name or image
     * name into an empty string.
     */
    public Symptoms(int id, String name, String valueMap, String imageName, int hidden, int custom) {
        this.id = id;
        this.name = name;
        this.valueMap = valueMap;
        this.imageName = imageName;
        this.hidden = hidden;
        this.custom = custom;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getValueMap() {
        return valueMap;
    }

    public String getImageName() {
        return imageName;
    }

    public int getHidden() {
        return hidden;
    }

    public int getCustom() {
        return custom;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValueMap(String valueMap) {
        this.valueMap = valueMap;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public void setHidden(int hidden) {
        this.hidden = hidden;
    }

    public void setCustom(int custom) {
        this.custom = custom;
    }

    /**
     * Writes id, name, image_name, hidden and custom but not the value map; a failing put is
     * printed and the partly filled object is still returned.
     */
    public JSONObject getJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", this.id);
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
     * Counts ids across every "id:value" pair, so ["3:1,5:0", "3:2"] gives 3 → 2 and 5 → 1, then
     * takes up to no keys in the order entriesSortedByValues yields. An empty input list returns
     * an empty list; an empty string counts an empty-string id, since splitting "" yields one
     * empty piece. A negative no makes the ArrayList constructor throw IllegalArgumentException.
     */
    public static ArrayList<String> getMostUsedSymptomIds(ArrayList<String> arraySymptomValues, int no) {
        ArrayList<String> ids = new ArrayList<>(no);
        SortedMap<String, Integer> symptoms = new TreeMap<>();

        for (String symptomValue : arraySymptomValues) {
            String[] arraySymptomValueSet = symptomValue.split(",");

            for (String symptomValueSet : arraySymptomValueSet) {
                // Only the part before the first colon is kept; a pair without a colon counts as a
                // whole id.
                String id = symptomValueSet.split(":")[0];
                int count = symptoms.containsKey(id) ? symptoms.get(id) : 0;
                symptoms.put(id, count + 1);
            }
        }

        // With exactly one id the sorting helper is skipped and that id is returned alone, even
        // when no is 0.
        if(symptoms.size() > 1) {
            for (Map.Entry<String, Integer> entry : CommonUtils.entriesSortedByValues(symptoms)) {
                // Checked before adding, so no equal to 0 stops here with nothing added.
                if (ids.size() == no)
                    break;
                ids.add(entry.getKey());
            }
        } else if(symptoms.size() == 1) {
            ids.add(symptoms.firstKey());
        }

        return ids;
    }

    /**
     * Each map must hold a "symptoms" map, otherwise keySet throws NullPointerException. Since
     * keys are unique within a map, an id counts once per map it appears in: three maps containing
     * id 7 give 7 → 3. Up to three ids come back in the helper's order.
     */
    public static ArrayList<String> getTop3SymptomIds(ArrayList<Map<String, Object>> cycleStageMaps) {
        ArrayList<String> ids = new ArrayList<>();
        SortedMap<String, Integer> symptoms = new TreeMap<>();

        for (Map<String, Object> map : cycleStageMaps) {
            Map<String, String> symptomMap = (Map<String, String>) map.get("symptoms");

            for (String id : symptomMap.keySet()) {
                int count = symptoms.containsKey(id) ? symptoms.get(id) : 0;
                symptoms.put(id, count + 1);
            }
        }

        if(symptoms.size() > 1) {
            for (Map.Entry<String, Integer> entry : CommonUtils.entriesSortedByValues(symptoms)) {
                if (ids.size() == 3)
                    break;
                ids.add(entry.getKey());
            }
        } else if(symptoms.size() == 1) {
            ids.add(symptoms.firstKey());
        }

        return ids;
    }

    /**
     * Same tally as getMostUsedSymptomIds but kept unsorted in a HashMap, so iteration order is
     * unspecified; an id repeated within one string is counted each time, e.g. "4:0,4:1" gives 4 →
     * 2.
     */
    public static Map<String, Integer> getSymptomsCountMap(ArrayList<String> symptoms) {
        Map<String, Integer> count = new HashMap<>();

        for (String s : symptoms) {
            String[] arrayData = s.split(",");

            for (String arrayDatum : arrayData) {
                String symptomId = arrayDatum.split(":")[0];
                int no = count.containsKey(symptomId) ? count.get(symptomId) : 0;
                count.put(symptomId, no + 1);
            }
        }

        return count;
    }

    /**
     * Returns every counted id rather than a capped list, leaving the ordering entirely to
     * entriesSortedByValues, including when only one id is present.
     */
    public static List<Map.Entry<String, Integer>> extractAndSortSymptomValue(ArrayList<String> symptomAndValueString) {
        SortedMap<String, Integer> symptomCount = new TreeMap<>();

        for (String symptomAndValue : symptomAndValueString) {
            String[] symptomString = symptomAndValue.split(",");

            for (String aSymptomString : symptomString) {
                String currentSymptomId = aSymptomString.split(":")[0];
                int countSymptom = symptomCount.containsKey(currentSymptomId) ? symptomCount.get(currentSymptomId) : 0;
                symptomCount.put(currentSymptomId, countSymptom + 1);
            }
        }

        return CommonUtils.entriesSortedByValues(symptomCount);
    }

    /**
     * Builds only the inner symptom elements, indented two tabs, for a caller to wrap; rows come
     * out sorted by name, and the result is "" when the database is null or the table is empty.
     */
    public static String getBackupXMLString() {
        StringBuilder xml = new StringBuilder();
        SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();

        if (db != null) {
            Cursor rs = db.rawQuery("SELECT * from symptoms ORDER BY name", null);

            if (rs != null) {
                while (rs.moveToNext()) {
                    String name = rs.getString(rs.getColumnIndex("name"));
                    String valueMap = rs.getString(rs.getColumnIndex("value_map"));
                    // Underscores in the image name become hyphens, so "ic_head" is written as
                    // "ic-head"; a null image_name here throws NullPointerException.
                    String imageName = rs.getString(rs.getColumnIndex("image_name")).replace("_", "-");
                    int hidden = rs.getInt(rs.getColumnIndex("hidden"));
                    int custom = rs.getInt(rs.getColumnIndex("custom"));

                    xml.append("\t\t<symptom>\n");
                    // Only the name goes through PregnancyInfo.splitCDataEnd and a CDATA section;
                    // value_map and image_name are written as stored.
                    xml.append("\t\t\t<name><![CDATA[" + PregnancyInfo.splitCDataEnd(name) + "]]></name>\n");
                    xml.append("\t\t\t<value_map>" + valueMap + "</value_map>\n");
                    xml.append("\t\t\t<image_name>" + imageName + "</image_name>\n");
                    xml.append("\t\t\t<hidden>" + hidden + "</hidden>\n");
                    xml.append("\t\t\t<custom>" + custom + "</custom>\n");
                    xml.append("\t\t</symptom>\n");
                }

                rs.close();
            }
        }

        return xml.toString();
    }

    /**
     * Parameter-bound lookup that reads the first matching row only; returns "" when the database
     * is null or no row has this _id.
     */
    public static String getSymptomNameById(String id) {
        SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();

        if (db != null) {
            String query = "SELECT name from symptoms WHERE _id = ? ";
            Cursor cursor = db.rawQuery(query, new String[]{id});

            if (cursor != null) {
                if (cursor.moveToNext()) {
                    String name = "";
                    // Guards against a missing column, leaving the name empty.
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
     * Mirrors getSymptomNameById for image_name, including the "" result when nothing matches.
     */
    public static String getSymptomImageNameById(String id) {
        SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();

        if (db != null) {
            String query = "SELECT image_name from symptoms WHERE _id=?";
            Cursor cursor = db.rawQuery(query, new String[]{id});

            if (cursor != null) {
                if (cursor.moveToNext()) {
                    String name = "";
                    if (cursor.getColumnIndex("image_name") != -1)
                        name = cursor.getString(cursor.getColumnIndex("image_name"));
                    cursor.close();
                    return name;
                }

                cursor.close();
            }
        }

        return "";
    }

    /**
     * Loops over all matches, so with duplicate names the last row's _id wins; returns -1 when
     * nothing matches or the database is null, and 0 if the _id column is missing.
     */
    public static int getSymptomIdByName(String name) {
        int symptom_id = -1;
        SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
        if (db != null) {
            String query = "SELECT _id from symptoms WHERE name=?";
            Cursor cursor = db.rawQuery(query, new String[]{name});

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    symptom_id = cursor.getColumnIndex("_id") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("_id"));
                }

                cursor.close();
            }
        }
        return symptom_id;
    }

    /**
     * Rows are sorted by name; an absent column falls back to 0 or "", which gives custom 0 rather
     * than the default constructor's 1.
     */
    public static ArrayList<Symptoms> getAllSymptoms() {
        ArrayList<Symptoms> symptoms = new ArrayList<>();
        SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();

        if (db != null) {
            Cursor rs = db.rawQuery("SELECT * from symptoms ORDER BY name", null);

            if (rs != null) {
                while (rs.moveToNext()) {
                    int id = rs.getColumnIndex("_id") == -1 ? 0 : rs.getInt(rs.getColumnIndex("_id"));
                    String name = rs.getColumnIndex("name") == -1 ? "" : rs.getString(rs.getColumnIndex("name"));
                    String valueMap = rs.getColumnIndex("value_map") == -1 ? "" : rs.getString(rs.getColumnIndex("value_map"));
                    String imageName = rs.getColumnIndex("image_name") == -1 ? "" : rs.getString(rs.getColumnIndex("image_name"));
                    int hidden = rs.getColumnIndex("hidden") == -1 ? 0 : rs.getInt(rs.getColumnIndex("hidden"));
                    int custom = rs.getColumnIndex("custom") == -1 ? 0 : rs.getInt(rs.getColumnIndex("custom"));
                    symptoms.add(new Symptoms(id, name, valueMap, imageName, hidden, custom));
                }

                rs.close();
            }
        }

        return symptoms;
    }

    /**
     * Sorted by _id, unlike getAllSymptoms; each row passes through getJSONObject, so value_map is
     * read but not emitted.
     */
    public static JSONArray getAllSymptomsJSONArrayOrderByIDAsc() {
        JSONArray jsonArray = new JSONArray();
        SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();

        if (db != null) {
            Cursor rs = db.rawQuery("SELECT * from symptoms ORDER BY _id", null);

            if (rs != null) {
                while (rs.moveToNext()) {
                    int id = rs.getColumnIndex("_id") == -1 ? 0 : rs.getInt(rs.getColumnIndex("_id"));
                    String name = rs.getColumnIndex("name") == -1 ? "" : rs.getString(rs.getColumnIndex("name"));
                    String valueMap = rs.getColumnIndex("value_map") == -1 ? "" : rs.getString(rs.getColumnIndex("value_map"));
                    String imageName = rs.getColumnIndex("image_name") == -1 ? "" : rs.getString(rs.getColumnIndex("image_name"));
                    int hidden = rs.getColumnIndex("hidden") == -1 ? 0 : rs.getInt(rs.getColumnIndex("hidden"));
                    int custom = rs.getColumnIndex("custom") == -1 ? 0 : rs.getInt(rs.getColumnIndex("custom"));
                    jsonArray.put(new Symptoms(id, name, valueMap, imageName, hidden, custom).getJSONObject());
                }

                rs.close();
            }
        }

        return jsonArray;
    }

    /**
     * Numeric keys are taken as ids directly, e.g. "12" gives 12; anything else, such as a symptom
     * name, is looked up by name and yields -1 when unknown.
     */
    public static int evaluateAndReturnSymptomId(String key) {
        int id;

        try {
            id = Integer.valueOf(key);
        } catch (NumberFormatException e) {
            id = getSymptomIdByName(key);
        }
        return id;
    }

    /**
     * Matches the text "Flow Notes" ignoring case, so "flow notes" is true; a null id throws
     * NullPointerException.
     */
    public static boolean isSymptomIdFlow(String id) {
        return id.equalsIgnoreCase("Flow Notes");
    }

    /**
     * Any value outside 0 to 2 yields an empty string rather than an error.
     */
    public static String getStateTextOfValue(int value) {
        switch (value) {
            case 0:
                return CommonUtils.getStringOfId(R.string.light);
            case 1:
                return CommonUtils.getStringOfId(R.string.medium);
            case 2:
                return CommonUtils.getStringOfId(R.string.heavy);
            default:
                return "";
        }
    }
}
