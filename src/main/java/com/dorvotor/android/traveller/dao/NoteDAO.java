/*
 * Reads and writes the Note table, where each row holds an id, the action it belongs to and a
 * description, mapping rows to Note objects through a database opened from SQLAgent. Each method
 * opens and closes its own connection, list reads return null on error and an empty list when
 * nothing matches, and writes commit only when the row count or row id shows success.
 */
package com.dorvotor.android.traveller.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorvotor.android.traveller.dao.database.SQLAgent;
import com.dorvotor.android.traveller.models.Note;

import java.util.ArrayList;
import java.util.List;

public class NoteDAO {
	private SQLAgent sql = null;
	
	public NoteDAO(Context context){
		sql = new SQLAgent(context);
	}
	/**
	 * Returns the notes of one action; the passed actionId is reused for each Note instead of
	 * reading the column back.
	 */
	public List<Note> getActionNotes(int actionId){
		List<Note> notes = new ArrayList<Note>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = sql.getReadableDatabase();
			cursor = db.rawQuery("SELECT * FROM Note WHERE ActionId = ?", new String[] { String.valueOf(actionId) });
			while(cursor.moveToNext()){
				int noteId = cursor.getInt(cursor.getColumnIndex("NoteId"));
				String description = cursor.getString(cursor.getColumnIndex("Description"));
				Note note = new Note(noteId, actionId, description);
				notes.add(note);
			}
			cursor.close();
			db.close();
			return notes;
		} catch (Exception e) {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			if (db != null && db.isOpen())
				db.close();
			try {
				return null;
			} catch (Exception e1) {
				return null;
			}
		}
	}
	/**
	 * Returns the note with the given id, or null when none exists or the query fails; moveToFirst
	 * is false for an empty result.
	 */
	public Note getNote(int noteId){
		Note note = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = sql.getReadableDatabase();
			cursor = db.rawQuery("SELECT * FROM Note WHERE NoteId = ?", new String[] {String.valueOf(noteId)});
			if(cursor.moveToFirst()){
				int actionId = cursor.getInt(cursor.getColumnIndex("ActionId"));
				String description = cursor.getString(cursor.getColumnIndex("Description"));
				note = new Note(noteId, actionId, description);
			}
			cursor.close();
			db.close();
		} catch (Exception e) {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			if (db != null && db.isOpen())
				db.close();
			note = null;
		}
		return note;
	}
	/**
	 * NoteId is left out of the values so the table assigns it; a negative insert result marks
	 * failure and leaves the transaction uncommitted.
	 */
	public Boolean insertNote(Note note){
		SQLiteDatabase db = null;
		try {
			db = sql.getWritableDatabase();
			db.beginTransaction();
			ContentValues contentValues = new ContentValues();
			contentValues.put("ActionId", note.getActionId());
			contentValues.put("Description", note.getDescription());
			long i = db.insert("Note", null, contentValues);
			if (i < 0) {
				db.endTransaction();
				db.close();
				return false;
			} else {
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
				return true;
			}
		} catch (Exception e) {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
			return false;
		}
	}
	/**
	 * Replaces both ActionId and Description of the note matching getNoteId(); zero updated rows
	 * returns false and nothing is committed.
	 */
	public Boolean updateNote(Note note){
		SQLiteDatabase db = null;
		try {
			db = sql.getWritableDatabase();
			db.beginTransaction();
			ContentValues contentValues = new ContentValues();
			contentValues.put("ActionId", note.getActionId());
			contentValues.put("Description", note.getDescription());
			int i = db.update("Note", contentValues, "NoteId=?",
					new String[] { String.valueOf(note.getNoteId()) });
			if (i <= 0) {
				db.endTransaction();
				db.close();
				return false;
			} else {
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
				return true;
			}
		} catch (Exception e) {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
			return false;
		}
	}
	/**
	 * Returns true only when at least one row with the id was removed and the transaction was
	 * committed.
	 */
	public Boolean deleteNote(int noteId) {
		SQLiteDatabase db = null;
		try {
			db = sql.getWritableDatabase();
			db.beginTransaction();
			long i = db.delete("Note", "NoteId=?", new String[] { String.valueOf(noteId) });
			if (i == 0) {
				db.endTransaction();
				db.close();
				return false;
			} else {
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
				return true;
			}
		} catch (Exception e) {
			if (db != null && db.isOpen()) {
				db.endTransaction();
				db.close();
			}
			return false;
		}
	}
}
