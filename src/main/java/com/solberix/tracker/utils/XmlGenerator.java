/*
 * Builds one XML document from the app's stored data, either as a full backup wrapped in a backup
 * element or as a companion export wrapped in a companion_data element, and hands it to a file, to
 * the app's cache storage or to the caller as a string. generateXML fixes the section order. Each
 * write method wraps the XML fragment returned by a container class's static method in its own
 * tags. In companion mode the caller's settings string decides which optional sections appear: a
 * section is kept when that string contains the matching localized label. Periods, notes and TTC
 * ovulations are given a recent date window.
 */
package com.solberix.tracker.utils;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.DbInfo;
import com.solberix.tracker.container.Moods;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Pill;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.container.Symptoms;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.lifestyle.FitbitExerciseDBHelper;
import com.solberix.tracker.ttc.other.TTCOvulation;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

/**
 * XmlGenerator is for storing the user data in the app into an xml file
 */

public class XmlGenerator {

	/**
	 * Passed as the first argument of every debugLog call here; the only constructor sets it to
	 * false.
	 */
	private final boolean shouldLogValues;

	public XmlGenerator() {
		this.shouldLogValues = false;
	}

	/**
	 * Writes the full backup form, never the companion one.
	 */
	private void saveXMLFile(String outputFilenameWithPath) throws IOException {
		saveXMLFile(outputFilenameWithPath, false, "");
	}


	/**
	 * The whole XML string is generated before the file is opened, so an exception during
	 * generation leaves no writer open and the target file untouched; write, flush and close
	 * failures reach the caller as IOException.
	 */
	public void saveXMLFile(String outputFilenameWithPath, boolean asCompanionExport, String companionSettingsDataTypeValues)
			throws IOException {
		BufferedWriter bw = null;
		try {
			DisplayLogger.instance().debugLog(shouldLogValues,"**** XMLGenerator","saveXMLFIle filename->" + outputFilenameWithPath);
			DisplayLogger.instance().debugLog(shouldLogValues,"**** XMLGenerator","saveXMLFIle companion->" + asCompanionExport);
			DisplayLogger.instance().debugLog(shouldLogValues,"**** XMLGenerator","saveXMLFIle sharedSettings->" + companionSettingsDataTypeValues);
			String xml = generateXML(asCompanionExport, companionSettingsDataTypeValues);
			DisplayLogger.instance().debugLog(shouldLogValues,"**** XMLGenerator","saveXMLFIle xmlString result->" + xml);
			// FileWriter opened with a path replaces any existing content of the file rather than
			// appending to it.
			bw = new BufferedWriter(new FileWriter(outputFilenameWithPath));
			bw.write(xml);
		} finally {
			if (bw != null) {
				try {
					// Flush sits in its own try so the inner finally still closes the writer when
					// flushing throws.
					bw.flush();
				} finally {
					bw.close();
				}
			}
		}
	}

	/**
	 * Produces the same full backup content as getBackupString, but stores it through
	 * AppStorageHelper and returns its Result instead of throwing.
	 */
	public AppStorageHelper.Result generateXMLFile(String outputFilenameWithPath){
		return generateXMLFile(outputFilenameWithPath, false, "");
	}

	private AppStorageHelper.Result generateXMLFile(String outputFilenameWithPath, boolean asCompanionExport, String companionSettingsDataTypeValues){
		String xml = generateXML(asCompanionExport, companionSettingsDataTypeValues);
		DisplayLogger.instance().debugLog(shouldLogValues,"**** XMLGenerator","saveXMLFIle xmlString result->" + xml);
		// getBytes() without an argument encodes with the platform default charset.
		AppStorageHelper.Result result = AppStorageHelper.attemptStoreToCacheFile(outputFilenameWithPath, xml.getBytes());
		return result;
	}

	/**
	 * The full backup XML, as saveXMLFile writes it for a backup.
	 */
	public String getBackupString() {
		return generateXML(false, "");
	}

	/**
	 * Both forms emit sections in the same order: db infos, periods, symptoms, moods, pills,
	 * Fitbit exercises, notes, ovulations. In the companion form the periods and notes elements
	 * always appear, while symptoms, moods, pills and exercises depend on labels in the settings
	 * string, and ovulations depend on TTC mode.
	 */
	private String generateXML(boolean asCompanionExport, String companionSettingsDataTypeValues) {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\"?>\n");

		if (asCompanionExport) {
			sb.append("<companion_data version=\"1.0\">");
			writeDbInfos(sb, asCompanionExport);
			writePeriodsForCompanion(sb, companionSettingsDataTypeValues);
			writeSymptomsForCompanion(sb, companionSettingsDataTypeValues);
			writeMoodsForCompanion(sb, companionSettingsDataTypeValues);
			writePillsForCompanion(sb, companionSettingsDataTypeValues);
			writeFitbitExercisesForCompanion(sb, companionSettingsDataTypeValues);
			writeNotesForCompanion(sb, companionSettingsDataTypeValues);
			writeTTCOvulationsForCompanion(sb);
			sb.append("\t</companion_data>\n");

			DisplayLogger.instance().debugLog(shouldLogValues,"XmlGenerator", "generateXML->"+sb.toString());

		} else {
			sb.append("<backup version=\"1.0\">");
			writeDbInfos(sb);
			writePeriods(sb);
			writeSymptoms(sb);
			writeMoods(sb);
			writePills(sb);
			writeFitbitExercises(sb);
			writeNotes(sb);
			writeTTCOvulations(sb);
			sb.append("\t</backup>\n");

			DisplayLogger.instance().debugLog(shouldLogValues,"XmlGenerator", "generateXML->"+sb.toString());
		}

		return sb.toString();
	}

	private void writeDbInfos(StringBuilder sb) {
		writeDbInfos(sb, false);
	}

	/**
	 * The DbInfo rows come first; the companion form then appends two more rows, each a key with
	 * "1" or "0" for a boolean flag read at call time.
	 */
	private void writeDbInfos(StringBuilder sb, boolean asForCompanion) {
		sb.append("\t<db_infos>\n");
		sb.append(DbInfo.getBackupXMLString());

		if (asForCompanion) {

			sb.append("\t\t<db_info>\n");
			sb.append("\t\t\t<key>");
			sb.append("CompanionTTCPredictUsingLutealKey");
			sb.append("</key>\n");
			sb.append("\t\t\t<value>");
			sb.append(ApplicationPeriodTrackerLite.getTTCPredictPeriodLuteal() ? "1" : "0");
			sb.append("</value>\n");
			sb.append("\t\t</db_info>\n");

			sb.append("\t\t<db_info>\n");
			sb.append("\t\t\t<key>");
			sb.append("CompanionTTCModeKey");
			sb.append("</key>\n");
			sb.append("\t\t\t<value>");
			sb.append(TTCManager.isTTCModeEnabled() ? "1" : "0");
			sb.append("</value>\n");
			sb.append("\t\t</db_info>\n");
		}

		sb.append("\t</db_infos>\n");
	}

	/**
	 * The window starts 124 days before today. Periods use the boundary from
	 * computePeriodBoundaryForCompanion, which can reach further back, while manual ovulations use
	 * the plain window from that start to today.
	 */
	private void writePeriodsForCompanion(StringBuilder sb, String sharedSettings) {
		Calendar todayCal = CommonUtils.getTodayCalendar();
		Calendar threeMonthsBackCal = (Calendar) todayCal.clone();
		threeMonthsBackCal.add(Calendar.DAY_OF_MONTH, -124);
		int boundaryYyyyMmDd = computePeriodBoundaryForCompanion(threeMonthsBackCal);
		DisplayLogger.instance().debugLog(shouldLogValues,"**** NewDatabaseUtilities", "writePeriodsForCompanion->boundaryYyyyMmDd="+boundaryYyyyMmDd);

		sb.append("\t<periods>\n");
		sb.append(Periods.getCompanionPeriodsXMLString(boundaryYyyyMmDd));
		// contains does a substring match against a localized label, so a section matches only
		// when the settings string uses the same wording as the current resources.
		if (sharedSettings.contains(CommonUtils.getCommonContext().getString(R.string.advanced_fertility_text))) {
			sb.append(Periods.getCompanionManualOvulationXMLString(CalendarViewUtils.getYyyymmddFromCalendar(threeMonthsBackCal), CalendarViewUtils.getYyyymmddFromCalendar(todayCal)));
		}
		sb.append("\t</periods>\n");
	}

	private void writePeriods(StringBuilder sb) {
		sb.append("\t<periods>\n");
		sb.append(Periods.getBackupXMLString());
		sb.append("\t</periods>\n");
	}

	private void writeSymptomsForCompanion(StringBuilder sb, String sharedSettings) {
		// Symptoms and moods share one combined label, the two texts joined by "/", so both
		// sections are exported together or neither is.
		if (sharedSettings.contains(CommonUtils.getCommonContext().getString(R.string.text_symptoms) + "/"
				+ CommonUtils.getCommonContext().getString(R.string.text_moods))) {
			writeSymptoms(sb);
		}
	}

	private void writeSymptoms(StringBuilder sb) {
		String symptomsXmlStr = Symptoms.getBackupXMLString();
		sb.append("\t<symptoms>\n");
		sb.append(symptomsXmlStr);
		sb.append("\t</symptoms>\n");
	}

	private void writeMoodsForCompanion(StringBuilder sb, String sharedSettings) {
		if (sharedSettings.contains(CommonUtils.getCommonContext().getString(R.string.text_symptoms) + "/"
				+ CommonUtils.getCommonContext().getString(R.string.text_moods))) {
			writeMoods(sb);
		}
	}

	private void writeMoods(StringBuilder sb) {
		sb.append("\t<moods>\n");
		sb.append(Moods.getBackupXMLString());
		sb.append("\t</moods>\n");
	}

	private void writePillsForCompanion(StringBuilder sb, String sharedSettings) {
		if (sharedSettings.contains(CommonUtils.getCommonContext().getString(R.string.activity_others_pills))) {
			writePills(sb);
		}
	}

	private void writePills(StringBuilder sb) {
		sb.append("\t<pills>\n");
		sb.append(Pill.getBackupXMLString());
		sb.append("\t</pills>\n");
	}

	/**
	 * The notes element is always written; the settings string goes on to Ptnotes2 together with
	 * the 124-day window, which here is not widened by computePeriodBoundaryForCompanion.
	 */
	private void writeNotesForCompanion(StringBuilder sb, String sharedSettings) {
		Calendar todayCal = CommonUtils.getTodayCalendar();
		Calendar threeMonthsBackCal = (Calendar) todayCal.clone();
		threeMonthsBackCal.add(Calendar.DAY_OF_MONTH, -124);

		sb.append("\t<notes>\n");
		sb.append(Ptnotes2.getCompanionXMLString(sharedSettings, CalendarViewUtils.getYyyymmddFromCalendar(threeMonthsBackCal), CalendarViewUtils.getYyyymmddFromCalendar(todayCal)));
		sb.append("\t</notes>\n");
	}

	private void writeNotes(StringBuilder sb) {
		sb.append("\t<notes>\n");
		sb.append(Ptnotes2.getBackupXMLString());
		sb.append("\t</notes>\n");
	}

	private void writeTTCOvulationsForCompanion(StringBuilder sb) {
		boolean ttcModeEnabled = TTCManager.isTTCModeEnabled();

		// Without TTC mode no ovulations element is written at all, unlike the backup form, which
		// always writes one.
		if (ttcModeEnabled) {
			Calendar threeMonthsBackCal = (Calendar) CommonUtils.getTodayCalendar().clone();
			threeMonthsBackCal.add(Calendar.DAY_OF_MONTH, -124);
			// Uses the same boundary computation as writePeriodsForCompanion, so the exported
			// ovulations cover the same span as the exported periods.
			int boundaryYyyyMmDd = computePeriodBoundaryForCompanion(threeMonthsBackCal);
			DisplayLogger.instance().debugLog(shouldLogValues, "**** NewDatabaseUtilities", "writePeriodsForCompanion->boundaryYyyyMmDd=" + boundaryYyyyMmDd);

			sb.append("\t<ovulations>\n");
			sb.append(TTCOvulation.getCompanionXMLStringForRelatedPeriods(boundaryYyyyMmDd));
			sb.append("\t</ovulations>\n");
		}
	}

	private void writeTTCOvulations(StringBuilder sb) {
		sb.append("\t<ovulations>\n");
		sb.append(TTCOvulation.getBackupXMLString());
		sb.append("\t</ovulations>\n");
	}

	private void writeFitbitExercisesForCompanion(StringBuilder sb, String sharedSettings) {
		// Only inclusion is filtered here; when the lifestyle label is present the full exercise
		// backup string is written, with no date window.
		if (sharedSettings.contains(CommonUtils.getCommonContext().getString(R.string.lifestyle_text))) {
			sb.append("\t<fitbit_exercises>\n");
			sb.append(FitbitExerciseDBHelper.getBackupXMLString());
			sb.append("\t</fitbit_exercises>\n");
		}
	}

	private void writeFitbitExercises(StringBuilder sb) {
		sb.append("\t<fitbit_exercises>\n");
		sb.append(FitbitExerciseDBHelper.getBackupXMLString());
		sb.append("\t</fitbit_exercises>\n");
	}

	/**
	 * Returns whichever is earlier, the window start or the date from
	 * PeriodUtils.getEarliestDateOfCycleForAverageCycleLength, as yyyymmdd. For example, with the
	 * window starting 124 days ago and that earliest date 200 days ago, the earliest date is
	 * returned; if it were 30 days ago, the window start is returned. A value of zero or less is
	 * treated as no date, and the window start is used.
	 */
	private int computePeriodBoundaryForCompanion(Calendar dateBoundary) {
		int earliestPeriodThreshold = PeriodUtils.getEarliestDateOfCycleForAverageCycleLength();
		int boundaryYyyyMmDd;

		if (earliestPeriodThreshold > 0) {
			Calendar thresholdDate = CalendarViewUtils.getCalendarFromYyyymmdd(earliestPeriodThreshold);
			thresholdDate.set(Calendar.HOUR, 0);
			thresholdDate.set(Calendar.MINUTE, 0);
			thresholdDate.set(Calendar.SECOND, 0);
			thresholdDate.set(Calendar.MILLISECOND, 0);

			// "Not before" also covers an equal day, so the window start is kept when the
			// threshold is on or after it.
			if (!thresholdDate.before(dateBoundary)) {
				boundaryYyyyMmDd = CalendarViewUtils.getYyyymmddFromCalendar(dateBoundary);
			}
			else {
				boundaryYyyyMmDd = earliestPeriodThreshold;
			}
		}
		else {
			boundaryYyyyMmDd = CalendarViewUtils.getYyyymmddFromCalendar(dateBoundary);
		}

		return boundaryYyyyMmDd;
	}

}
