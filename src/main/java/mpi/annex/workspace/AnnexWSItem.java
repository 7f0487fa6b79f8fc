/*
 * Holds one workspace entry as a serializable record: the id of the resource it comes from, its
 * transcription, free-text comment, notes and scr_info, creation and last-modified times, a type
 * code, a version number and an optional file. All state sits in public fields, which are also
 * reachable through plain getters and setters. The two constructors fill the text fields with
 * empty strings and stamp both times with the current time. The time setters that take
 * milliseconds replace the stored Calendar rather than changing it.
 */
package mpi.annex.workspace;

import java.io.File;
import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;

import mpi.annex.data.AnnexTranscription;

import org.apache.log4j.Logger;

public class AnnexWSItem implements Serializable
{
	private static Logger logger = Logger.getLogger("ANNEX.WSItem");

	// members:
	public String     nodeid;
	public String     urid;    // id of ressource the AnnexData comes from
	public AnnexTranscription at;
	public String comment;
	public String notes;
	public Calendar cal_added;
	public Calendar cal_lastmodified;
	public int type;
	public int version;
	public File file;
	public String scr_info;

	/**
	 * Starts with empty comment, notes and scr_info rather than null, and type and version at 0;
	 * nodeid, at and file stay null until set.
	 */
	public AnnexWSItem(String urid)
	{
		this.urid = urid;
		comment = "";
		notes = "";
		cal_added = Calendar.getInstance();
		cal_lastmodified = Calendar.getInstance();
		type = 0;
		version = 0;
		scr_info = "";

		logger.info("AnnexWSItem (" + urid + ") initialised.");
	}

	/**
	 * Copy constructor; the copy gets new dates and the next version number.
	 */
	public AnnexWSItem(AnnexWSItem item)
	{
		// nodeid, at and file are not copied, so the copy starts with those null.
		urid = item.urid;
		comment = item.comment;
		notes = item.notes;
		cal_added = Calendar.getInstance();
		cal_lastmodified = Calendar.getInstance();
		type = item.type;
		// Example: copying an item at version 3 gives a copy at version 4.
		version = item.version + 1;
		scr_info = item.scr_info;

		logger.info("AnnexWSItem (" + urid + ") initialised.");
	}

	public String getURID()
	{
		return urid;
	}

	public void setURID(String id)
	{
		urid = id;
	}

	public String getNodeID()
	{
		return nodeid;
	}

	public void setNodeID(String nodeid)
	{
		this.nodeid = nodeid;
	}

	public AnnexTranscription getAnnexTranscription()
	{
		return at;
	}

	public void setAnnexTranscription(AnnexTranscription at)
	{
		this.at = at;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public Calendar getAdded() {
		return cal_added;
	}

	/**
	 * Builds a fresh GregorianCalendar in the default time zone and swaps it in, so a Calendar
	 * obtained earlier from getAdded keeps its old value.
	 */
	public void setAddedInMillis(long millis) {
		Calendar tmpcal = new GregorianCalendar();
		tmpcal.setTimeInMillis(millis);
		cal_added = tmpcal;
	}

	public Calendar getLastModified() {
		return cal_lastmodified;
	}

	/**
	 * Stamps the current time.
	 */
	public void setLastModified() {
		cal_lastmodified = Calendar.getInstance();
	}

	public void setLastModifiedInMillis(long millis) {
		Calendar tmpcal = new GregorianCalendar();
		tmpcal.setTimeInMillis(millis);
		cal_lastmodified = tmpcal;
	}


	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public String getScrInfo() {
		return scr_info;
	}

	public void setScrInfo(String scr_info) {
		this.scr_info = scr_info;
	}
	
}
