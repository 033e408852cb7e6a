package com.dorvotor.android.traveller.services;

import android.content.Context;

import com.dorvotor.android.traveller.dao.NoteDAO;
import com.dorvotor.android.traveller.models.Note;

import java.util.List;

/**
 * Thin wrapper: every method forwards to a NoteDAO created from the given Context, and deleting a
 * note removes no files.
 */
public class NoteService {

	private NoteDAO dao=null;
	
	public NoteService(Context con){
		dao=new NoteDAO(con);
	}
	
	/**
	 * 得到一个行动所有的备注
	 * @param actionId
	 * @return
	 */
	public List<Note> getActionNotes(int actionId){
		return dao.getActionNotes(actionId);
	}
	
	/**
	 * 获得一个备注
	 * @param noteId
	 * @return
	 */
	public Note getNote(int noteId){
		return dao.getNote(noteId);
	}
	/**
	 * 插入一个备注
	 * @param note
	 * @return
	 */
	public Boolean insertNote(Note note){
		return dao.insertNote(note);
	}
	
	/**
	 * 更新一个备注
	 * @param note
	 * @return
	 */
	public Boolean updateNote(Note note){
		return dao.updateNote(note);
	}
	
	/**
	 * 删除一个备注
	 * @param noteId
	 * @return
	 */
	public Boolean deleteNote(int noteId){
		return dao.deleteNote(noteId);
	}
	
}
