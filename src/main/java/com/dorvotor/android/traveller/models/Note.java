/*
 * Holds a note's free-text description with its own id and the id of the action it belongs to. It
 * has no logic beyond getters and setters.
 */
package com.dorvotor.android.traveller.models;

/**
 * Note
 */
public class Note {
	private int NoteId;//Note ID
	private int ActionId;//Action ID
	private String Description;//Note details
	
	public Note(){};
	public Note(int noteId, int actionId, String description) {
		this.NoteId = noteId;
		this.ActionId = actionId;
		this.Description = description;
	}
	
	public int getNoteId() {
		return NoteId;
	}
	public void setNoteId(int noteId) {
		NoteId = noteId;
	}
	public int getActionId() {
		return ActionId;
	}
	public void setActionId(int actionId) {
		ActionId = actionId;
	}
	public String getDescription() {
		return Description;
	}
	public void setDescription(String description) {
		Description = description;
	}
}
