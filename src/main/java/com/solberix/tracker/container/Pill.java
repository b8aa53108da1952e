/*
 * Maps rows of the pills table to Pill objects and into the forms other code moves them in. A
 * Parcel carries one pill between screens, getAllPillsJSONArrayOrderByIDAsc builds one JSON object
 * per row, ordered by _id, and getBackupXMLString builds name-sorted <pill> XML for backups. On
 * restore, addPillsRestoreWithCData rewraps pill names in CDATA before the backup XML is parsed.
 * The static readers get the database from ApplicationPeriodTrackerLite.getDatabaseUtilities() and
 * return an empty array or string when it gives none.
 */
package com.solberix.tracker.container;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.solberix.tracker.ApplicationPeriodTrackerLite;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pill row from the pills table. Notes hold pills as comma-separated ids; backups name them.
 * Parcelable so a pill can be handed to ActivityEditPill.
 */
public class Pill implements Parcelable {
    private int id;
    public String name;
    private int hidden;
    private String imageName;

    public Pill(int id, String name, int hidden, String imageName) {
        this.id = id;
        this.name = name;
        this.hidden = hidden;
        this.imageName = imageName;
    }

    /**
     * Reads fields in the order writeToParcel writes them: id, name, hidden, imageName. A field
     * added to one must go in the same place in the other, or every later value is read from the
     * wrong slot.
     */
    protected Pill(Parcel in) {
        id = in.readInt();
        name = in.readString();
        hidden = in.readInt();
        imageName = in.readString();
    }

    /**
     * Android finds this static field by the name CREATOR to rebuild pills from a Parcel; newArray
     * only allocates the array, and createFromParcel fills each slot.
     */
    public static final Creator<Pill> CREATOR = new Creator<Pill>() {
        @Override
        public Pill createFromParcel(Parcel in) {
            return new Pill(in);
        }

        @Override
        public Pill[] newArray(int size) {
            return new Pill[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(hidden);
        dest.writeString(imageName);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getHidden() {
        return hidden;
    }

    public void setHidden(int hidden) {
        this.hidden = hidden;
    }

    public String getImageName() {
        return imageName;
    }

    /**
     * A null name or image name is written as "" rather than passed to put, because put with a
     * null value removes the key instead of storing it.
     */
    public JSONObject getJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", this.id);
            jsonObject.put("name", this.name != null ? this.name : "");
            jsonObject.put("image_name", this.imageName != null ? this.imageName : "");
            jsonObject.put("hidden", this.hidden);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Null when no pill has that name.
     */
    public static Pill getPillWithName(String pillName) {
        return ApplicationPeriodTrackerLite.getDatabaseUtilities().getPillWithName(pillName);
    }

    /**
     * Puts the pill names of a backup XML into CDATA, so names holding characters such as '&'
     * parse: the <name> of each <pill> record and the text-only <pill> of a note. Text already in
     * CDATA starts with '<' and is left as it is.
     */
    public static String addPillsRestoreWithCData(String backupXml) {
        // The <name> inside each <pill> record is wrapped first. The text-only pattern then skips
        // those records, because their <pill> is followed by "<name>" and not by text and
        // "</pill>". An empty <pill></pill> still matches and becomes an empty CDATA section.
        String xml = wrapInCData(backupXml, Pattern.compile("(<pill>\\s*<name>)([^<]*)(</name>)"));
        return wrapInCData(xml, Pattern.compile("(<pill>)([^<]*)(</pill>)"));
    }

    private static String wrapInCData(String xml, Pattern pattern) {
        Matcher matcher = pattern.matcher(xml);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            // quoteReplacement keeps '$' and '\' in a pill name literal; without it,
            // appendReplacement would read a name such as "A$1" as a reference to group 1.
            matcher.appendReplacement(result, Matcher.quoteReplacement(
                    matcher.group(1) + "<![CDATA[" + matcher.group(2) + "]]>" + matcher.group(3)));
        }
        // Copies the text after the last match, so XML with no match comes back unchanged.
        matcher.appendTail(result);
        return result.toString();
    }

    public static JSONArray getAllPillsJSONArrayOrderByIDAsc() {
        JSONArray jsonArray = new JSONArray();
        SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();

        if (db != null) {
            Cursor rs = db.rawQuery("SELECT * from pills ORDER BY _id", null);

            if (rs != null) {
                while (rs.moveToNext()) {
                    // getColumnIndex gives -1 for a column the result lacks; the row then gets 0
                    // or "" for that field instead of failing.
                    int id = rs.getColumnIndex("_id") == -1 ? 0 : rs.getInt(rs.getColumnIndex("_id"));
                    String name = rs.getColumnIndex("name") == -1 ? "" : rs.getString(rs.getColumnIndex("name"));
                    int hidden = rs.getColumnIndex("hidden") == -1 ? 0 : rs.getInt(rs.getColumnIndex("hidden"));
                    String imageName = rs.getColumnIndex("image_name") == -1 ? "" : rs.getString(rs.getColumnIndex("image_name"));
                    jsonArray.put(new Pill(id, name, hidden, imageName).getJSONObject());
                }

                rs.close();
            }
        }

        return jsonArray;
    }

    /**
     * Builds only the <pill> elements, sorted by name, in the form XmlUtils.getPill reads. The
     * caller writes the enclosing <pills> element.
     */
    public static String getBackupXMLString() {
        StringBuilder xml = new StringBuilder();
        SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();

        if (db != null) {
            // No id is written; each record holds only name, image_name and hidden.
            Cursor rs = db.rawQuery("SELECT * from pills ORDER BY name", null);

            if (rs != null) {
                while (rs.moveToNext()) {
                    String name = rs.getString(rs.getColumnIndex("name"));
                    String imageName = rs.getString(rs.getColumnIndex("image_name"));
                    int hidden = rs.getInt(rs.getColumnIndex("hidden"));

                    xml.append("\t\t<pill>\n");
                    // The name is in CDATA, so characters such as '&' or '<' need no escaping, and
                    // addPillsRestoreWithCData leaves text in this form alone.
                    xml.append("\t\t\t<name><![CDATA[" + PregnancyInfo.splitCDataEnd(name) + "]]></name>\n");
                    xml.append("\t\t\t<image_name>" + imageName + "</image_name>\n");
                    xml.append("\t\t\t<hidden>" + hidden + "</hidden>\n");
                    xml.append("\t\t</pill>\n");
                }

                rs.close();
            }
        }

        return xml.toString();
    }
}
