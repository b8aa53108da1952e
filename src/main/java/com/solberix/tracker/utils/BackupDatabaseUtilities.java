/*
 * Opens a SQLite database at a caller-given directory and name, first copying a same-named asset
 * there when no readable database exists, and reads every row of its ptracker table into Bean
 * objects. The constructor runs createDataBase and then openDataBase, so a built instance holds an
 * open read-write handle or the constructor has thrown. Each Bean converts one stored row: yes/no
 * text becomes booleans, symptom and mood lists become ids with unknown entries moved into the
 * comment, and weight and temperature text becomes floats. Bean is an inner class because it reads
 * string resources through the outer context.
 */
package com.solberix.tracker.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Symptoms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class BackupDatabaseUtilities extends SQLiteOpenHelper {

	private String DB_PATH;

	private String DB_NAME;

	private SQLiteDatabase myDatabase;

	private final Context myContext;

	/**
	 * db_path and db_name are joined by plain concatenation, so db_path must end with a path
	 * separator. The helper version is fixed at 1 and onCreate and onUpgrade are empty, so the
	 * helper never changes the schema.
	 */
	public BackupDatabaseUtilities(Context context, String db_path, String db_name) throws IOException
	{
		super(context, db_name, null, 1);

		this.DB_PATH = db_path;

		this.DB_NAME = db_name;

		this.myContext = context;

		createDataBase();

		openDataBase();
	}

	public void createDataBase() throws IOException
	{
		// An openable database is left as it is; the asset is copied only when the file cannot be
		// opened. A failed copy closes the helper and is only printed, so the constructor still
		// goes on to openDataBase.
		boolean dbExist = checkDataBase();

		if (!dbExist)
		{
			// Opening a writable database through the helper creates a database named DB_NAME in
			// the app's database directory before the asset is copied.
			this.getWritableDatabase();
			try
			{
				copyDataBase();
			}
			catch (IOException e)
			{
				close();
				e.printStackTrace();
			}
		}
	}

	private boolean checkDataBase()
	{
		// Any SQLiteException, such as a missing or unreadable file, leaves checkDB null and the
		// method returns false; a successful read-only open is closed at once.
		SQLiteDatabase checkDB = null;
		try
		{
			String path = DB_PATH + DB_NAME;
			checkDB = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
		}
		catch (SQLiteException e)
		{
		}
		if (checkDB != null)
		{
			checkDB.close();
		}
		return checkDB != null ? true : false;
	}

	private void copyDataBase() throws IOException
	{
		// Streams the asset with the database's name over any existing file in 1024-byte chunks.
		// The loop ends when read returns 0 or -1, and the nested finally blocks close both
		// streams even if a write fails.
		InputStream myInput = myContext.getAssets().open(DB_NAME);
		try
		{
			String outFileName = DB_PATH + DB_NAME;
			OutputStream myOutput = new FileOutputStream(outFileName);
			try
			{
				byte[] buffer = new byte[1024];
				int length;
				while ((length = myInput.read(buffer)) > 0)
				{
					myOutput.write(buffer, 0, length);
				}
				myOutput.flush();
			}
			finally
			{
				myOutput.close();
			}
		}
		finally
		{
			myInput.close();
		}
	}
	public void openDataBase() throws SQLException
	{
		String myPath = DB_PATH + DB_NAME;
		myDatabase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READWRITE);
	}

	@Override
	public synchronized void close() {
		// The directly opened handle is separate from the helper's own connection, so both are
		// closed.
		if(myDatabase != null)
		{
			getDatabase().close();
		}
		super.close();
	}

	public SQLiteDatabase getDatabase()
	{
		if(myDatabase == null)
		{
			openDataBase();
		}
		return myDatabase;
	}

	/**
	 * Returns null rather than an empty list when the file is corrupt or any SQLite error occurs;
	 * a table with no rows gives an empty list. Columns are looked up by name, and an absent
	 * column yields 0 or an empty string instead of an error.
	 */
	public ArrayList<Bean> getAllBackupData()
	{
		ArrayList<Bean> array = new ArrayList<Bean>();
		try
		{
			Cursor cs = getDatabase().rawQuery("SELECT * FROM ptracker", null);
			if(cs != null)
			{
				try
				{
				while(cs.moveToNext())
				{
					int id = cs.getColumnIndex("_id") == -1 ? 0 : cs.getInt(cs.getColumnIndex("_id"));
					String date = cs.getColumnIndex("date") == -1 ? "" : cs.getString(cs.getColumnIndex("date"));
					String isMcStart = cs.getColumnIndex("is_mc_start") == -1 ? "" : cs.getString(cs.getColumnIndex("is_mc_start"));
					String isMcEnd = cs.getColumnIndex("is_mc_end") == -1 ? "" : cs.getString(cs.getColumnIndex("is_mc_end"));
					int period = cs.getColumnIndex("period") == -1 ? 0 : cs.getInt(cs.getColumnIndex("period"));
					String isSex = cs.getColumnIndex("is_sex") == -1 ? "" : cs.getString(cs.getColumnIndex("is_sex"));
					String symptom = cs.getColumnIndex("symptom") == -1 ? "" : cs.getString(cs.getColumnIndex("symptom"));
					String comment = cs.getColumnIndex("comment") == -1 ? "" : cs.getString(cs.getColumnIndex("comment"));
					String mood = cs.getColumnIndex("mood") == -1 ? "" : cs.getString(cs.getColumnIndex("mood"));
					String takePill = cs.getColumnIndex("take_pill") == -1 ? "" : cs.getString(cs.getColumnIndex("take_pill"));
					String bmt = cs.getColumnIndex("bmt") == -1 ? "" : cs.getString(cs.getColumnIndex("bmt"));
					String weight = cs.getColumnIndex("weight") == -1 ? "" : cs.getString(cs.getColumnIndex("weight"));
					array.add(new Bean(id, date, isMcStart, isMcEnd, period, isSex, symptom, comment, mood, takePill, bmt, weight));
				}
				}
				finally
				{
					cs.close();
				}
			}
		}
		catch (SQLiteDatabaseCorruptException e)
		{
			return null;
		}
		catch (SQLiteException e)
		{
			return null;
		}
		return array;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	public class Bean
	{
		public int _id;

		public String date; // yyyy-MM-dd
		public int days;
		public float temperature;
		public float weight;

		public boolean isStart;
		public boolean isEnd;
		public boolean isSex;

		public String symptom;
		public String mood;
		public String comment;

		public Bean(int _id, String date, String isMcStart, String isMcEnd, int period, String isSex, String symptom, String comment, String mood, String takePill, String bmt,
					String weight)
		{
			this._id = _id;
			this.date = date;
			// A flag is true only for the text yes in any letter case; null or other text gives
			// false.
			this.isStart = "yes".equalsIgnoreCase(isMcStart);
			this.isEnd = "yes".equalsIgnoreCase(isMcEnd);
			this.days = period;
			this.isSex = "yes".equalsIgnoreCase(isSex);

			// unknown symptoms and moods are moved into the comment
			String tmp_c = comment != null ? comment : "";
			String tmp_s = "";
			String tmp_o = "";

			if(symptom != null && symptom.length() != 0)
			{
				// A list such as /Acne:H/Bloating:L has slashes turned into commas and its first
				// character dropped, giving Acne:H,Bloating:L. Then a few names are renamed, a
				// space is put between an s and a following parenthesis, and the text is split on
				// commas.
				String[] t = symptom.replace("/", ",").substring(symptom.replace("/", ",").length() != 0 ? 1 : 0).replace("Flow", "Flow Notes").replace("Spotting", "Flow Notes").replace("Breast Pain", "Tender Breasts").replace("(Sweet)", "(Sweets)").replaceAll("s\\(", "s \\(").split(",");

				boolean has_replaced = false;

				for(int i=0; i<t.length; i++)
				{
					String symptomName = null;
					int resId = -1;

					// Items are read as a name plus a two-character level such as :H, which is cut
					// off for the lookup. Items of three characters or fewer skip the lookup and
					// go to the comment.
					if(t[i].length() > 3)
					{
						symptomName = t[i].substring(0, t[i].length() - 2);
						resId = Symptoms.getSymptomIdByName(symptomName);
                    }


					if(resId != -1)
					{

						// Only the name part is replaced, so Acne:H becomes the symptom's id
						// followed by :H.
						t[i] = t[i].replace(symptomName, Integer.toString(resId));
					}
					else
					{
						// The newline that separates the existing comment from moved items is
						// added once, before the first one. Levels are spelled out, so Bloating:L
						// enters the comment as Bloating (low).
						if(tmp_c.length() != 0 && !has_replaced)
						{
							tmp_c += "\n";
						}

						t[i] = t[i].replace(":L", " (low)");
						t[i] = t[i].replace(":M", " (medium)");
						t[i] = t[i].replace(":H", " (high)");
						tmp_c += t[i] + ", ";
						t[i] = null;
						has_replaced = true;
					}
				}

				if(has_replaced)
				{
					// Drops the trailing comma and space left after the last moved item.
					tmp_c = tmp_c.substring(0, tmp_c.length() - 2);
				}

				StringBuilder sb = new StringBuilder();

				for(String s : t)
				{
					if(s != null)
					{
						sb.append(s);
						sb.append(',');
					}
				}

				if(sb.length() != 0)
				{
					sb.deleteCharAt(sb.length() - 1);
				}

				tmp_s = sb.toString();

				// Levels L, M and H are stored as 0, 1 and 2, so a kept item ends as id:0, id:1 or
				// id:2.
				tmp_s = tmp_s.replace(":L", ":0");
				tmp_s = tmp_s.replace(":M", ":1");
				tmp_s = tmp_s.replace(":H", ":2");
			}

			this.symptom = tmp_s;

			if(mood != null && mood.length() != 0)
			{
				// Moods carry no level. Slashes become comma-space, the first two characters are
				// dropped, and each name is looked up through the app's database utilities, where
				// -1 means unknown.
				String[] t = mood.replace("/", ", ").substring(mood.replace("/", ", ").length() != 0 ? 2 : 0).split(", ");


				boolean has_replaced = false;

				for(int i=0; i<t.length; i++)
				{
					int resId = ApplicationPeriodTrackerLite.getDatabaseUtilities().getMoodIdByName(t[i]);

					if(resId != -1)
					{
						t[i] = t[i].replace(t[i], Integer.toString(resId));
					}
					else
					{
						// has_replaced starts over for moods, so unknown moods begin a new comment
						// line even after moved symptoms.
						if(tmp_c.length() != 0 && !has_replaced)
						{
							tmp_c += "\n";
						}

						tmp_c += t[i] + ", ";
						t[i] = null;
						has_replaced = true;
					}
				}

				if(has_replaced)
				{
					tmp_c = tmp_c.substring(0, tmp_c.length() - 2);
				}

				StringBuilder sb = new StringBuilder();

				for(String s : t)
				{
					if(s != null)
					{
						sb.append(s);
						sb.append(", ");
					}
				}

				if(sb.length() != 0)
				{
					// Two deletions remove the trailing comma and space.
					sb.deleteCharAt(sb.length() - 1);
					sb.deleteCharAt(sb.length() - 1);
				}

				tmp_o = sb.toString();
			}

			this.mood = tmp_o;

			this.comment = tmp_c;

			// When take_pill is yes, the localized took-pill note goes on its own line, or becomes
			// the whole comment when that is empty.
			if("yes".equalsIgnoreCase(takePill))
			{
				StringBuilder str = new StringBuilder(tmp_c);

				if(str.length() != 0)
				{
					str.append('\n');
					str.append(myContext.getString(R.string.activity_calendar_note_took_pill));
				}
				else
				{
					str.append(myContext.getString(R.string.activity_calendar_note_took_pill));
				}

				this.comment = str.toString();
			}

			setWeight(weight != null ? weight : "");
			setTemperature(bmt != null ? bmt : "");
		}

		public int getType()
		{
			// Start wins when both flags are set: 0 for a start day, 1 for an end day, -1 for
			// neither.
			return isStart ? 0 : (isEnd ? 1 : -1);
		}

		public int getDate()
		{
			// Packs yyyy-MM-dd as year*10000 + month*100 + day, so parts 12, 3 and 4 give
			// (12*100+3)*100+4 = 120304. A malformed date throws NumberFormatException or
			// ArrayIndexOutOfBoundsException.
			String[] x = date.split("-");
			return ((Integer.parseInt(x[0]) * 100 + Integer.parseInt(x[1])) * 100 + Integer.parseInt(x[2]));
		}

		public int isSex()
		{
			return isSex ? 1 : 0;
		}

		public String getComment()
		{
			return comment;
		}

		public float getWeight()
		{
			return weight;
		}

		public void setWeight(String str)
		{
			// The last character is treated as a unit letter and cut off before parsing, so 55.5k
			// parses as 55.5. Text containing k then goes through
			// TemperatureWeightUtils.getWeightForDb with false, and empty or unparseable text
			// stores 0.
			float value = 0.0f;
			if(!str.equals(""))
			{
				try
				{
					final boolean isKg = str.contains("k");
					str = str.substring(0, str.length() - 1);
					value = Float.parseFloat(str);

					if(isKg)
                    {
                        value = TemperatureWeightUtils.getWeightForDb(value, false);
                    }
				}
				catch (NumberFormatException e)
				{
					Log.d("PeriodTrackerLite", "NumberFormatException:" + str);
				}
			}
			weight = value;
		}

		public float getTemperature()
		{
			return temperature;
		}

		public void setTemperature(String str)
		{
			// Same scheme as setWeight: 98.6f parses as 98.6, and because it contains f it is
			// converted through getTemperatureForDb with false.
			float value = 0.0f;
			if(!str.equals(""))
			{
				try
				{
					final boolean isF = str.contains("f");
					str = str.substring(0, str.length() - 1);
					value = Float.parseFloat(str);

					if(isF)
                    {
                        value = TemperatureWeightUtils.getTemperatureForDb(value, false);
                    }
				}
				catch (NumberFormatException e)
				{
					Log.d("PeriodTrackerLite", "NumberFormatException:" + str);
				}
			}
			temperature = value;
		}

		public String getSymptom()
		{
			return symptom;
		}

		public String getMood()
		{
			return mood;
		}
	}
}
