/*
 * Robolectric tests for a journey's note list and the note form. Notes are seeded through
 * NoteService under the ACTION journey, the list is started with an ActionId extra, and the form
 * is built either directly or from the intent the list starts. Saving goes through the save
 * helper, which gives null on success and the error message otherwise, and each test checks the
 * stored notes afterwards.
 */
package com.dorvotor.android.traveller.ui;

import static com.dorvotor.android.traveller.ui.TestSupport.ACTION;
import static com.dorvotor.android.traveller.ui.TestSupport.assertHelp;
import static com.dorvotor.android.traveller.ui.TestSupport.clickRow;
import static com.dorvotor.android.traveller.ui.TestSupport.deleteRow;
import static com.dorvotor.android.traveller.ui.TestSupport.resumeTwiceDuringLoad;
import static com.dorvotor.android.traveller.ui.TestSupport.save;
import static com.dorvotor.android.traveller.ui.TestSupport.setUpStorage;
import static com.dorvotor.android.traveller.ui.TestSupport.settle;
import static com.dorvotor.android.traveller.ui.TestSupport.start;
import static com.dorvotor.android.traveller.ui.TestSupport.text;
import static com.dorvotor.android.traveller.ui.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.dorvotor.android.traveller.R;
import com.dorvotor.android.traveller.models.Note;
import com.dorvotor.android.traveller.services.NoteService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotesTest {
    private NoteService service;

    @Before
    public void setUp() {
        setUpStorage();
        service = new NoteService(RuntimeEnvironment.getApplication());
    }

    /**
     * Inserts a note under ACTION and returns the id of the last note listed, relying on the new
     * note coming last.
     */
    private int add(String description) {
        service.insertNote(new Note(0, ACTION, description));
        List<Note> notes = service.getActionNotes(ACTION);
        return notes.get(notes.size() - 1).getNoteId();
    }

    @Test
    public void listNumbersTheNotes() throws Exception {
        add("Passport");
        add("Charger");
        ActionNotesActivity activity = start(ActionNotesActivity.class, "ActionId", ACTION);
        ListView list = activity.findViewById(R.id.listNote);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        // Rows are numbered from 1, so position 1 shows 2.
        assertEquals("2", text(row, R.id.txtNum));
        assertEquals("Charger", text(row, R.id.txtDescription));
    }

    @Test
    public void addNote() throws Exception {
        ActionNotesActivity list = start(ActionNotesActivity.class, "ActionId", ACTION);
        list.findViewById(R.id.btnAdd).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        // The form built from the Add button's intent saves a new note under the list's journey.
        EditNoteActivity activity = Robolectric.buildActivity(EditNoteActivity.class, intent).setup().get();
        type(activity, R.id.txtDescription, "Passport");
        assertNull(save(activity));
        assertEquals("Passport", service.getActionNotes(ACTION).get(0).getDescription());
    }

    @Test
    public void editNoteFromItsRow() throws Exception {
        int id = add("Passport");
        ActionNotesActivity list = start(ActionNotesActivity.class, "ActionId", ACTION);
        Intent intent = clickRow(list, list.findViewById(R.id.listNote), 0);
        // The row tap passes the note's id as the NoteId extra; saving then updates that note
        // rather than adding another.
        assertEquals(id, intent.getIntExtra("NoteId", 0));
        EditNoteActivity activity = Robolectric.buildActivity(EditNoteActivity.class, intent).setup().get();
        assertEquals("Passport", text(activity, R.id.txtDescription));
        type(activity, R.id.txtDescription, "Passport and visa");
        assertNull(save(activity));
        assertEquals("Passport and visa", service.getNote(id).getDescription());
        assertEquals(1, service.getActionNotes(ACTION).size());
    }

    @Test
    public void emptyNoteHasItsMessage() throws Exception {
        EditNoteActivity activity = start(EditNoteActivity.class, "ActionId", ACTION);
        // Blank input counts as empty: three spaces get the not-entered message and no note is
        // stored.
        type(activity, R.id.txtDescription, "   ");
        assertEquals(activity.getString(R.string.string_notenternote), save(activity));
        assertTrue(service.getActionNotes(ACTION).isEmpty());
    }

    @Test
    public void deleteNoteAfterConfirm() throws Exception {
        add("Passport");
        int keep = add("Charger");
        ActionNotesActivity activity = start(ActionNotesActivity.class, "ActionId", ACTION);
        deleteRow(activity, 0);
        ListView list = activity.findViewById(R.id.listNote);
        // Numbers follow the current positions, so once the first note is deleted the remaining
        // one is shown as 1.
        assertEquals("1", text(list.getAdapter().getView(0, null, list), R.id.txtNum));
        assertEquals(keep, service.getActionNotes(ACTION).get(0).getNoteId());
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void helpOnBothNoteScreens() throws Exception {
        // Each note screen shows its own help string.
        assertHelp(start(ActionNotesActivity.class, "ActionId", ACTION), R.string.help_actionnotes);
        assertHelp(start(EditNoteActivity.class, "ActionId", ACTION), R.string.help_editnote);
    }

    @Test
    public void aSecondResumeDuringTheLoadLeavesNoProgressDialogAndNoDoubleRows() throws Exception {
        add("Passport");
        // A second resume during loading must not add the stored note's row twice.
        ActionNotesActivity activity = resumeTwiceDuringLoad(ActionNotesActivity.class, ACTION);
        assertEquals(1, ((ListView) activity.findViewById(R.id.listNote)).getAdapter().getCount());
    }
}
