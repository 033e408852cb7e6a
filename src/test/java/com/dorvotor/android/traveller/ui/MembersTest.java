/*
 * Robolectric tests for a journey's member list and the member form. They seed members through
 * MemberService, start either screen with an ActionId or MemberId extra, and drive it through
 * buttons, the date picker, the image picker and the name suggestions. They then check the stored
 * Member and the files in Traveller/.Files. The tests treat the save helper as returning null on
 * success and the shown error message otherwise. The list hands work to the form only through the
 * Intent it starts, so several tests take that intent and build the form activity from it.
 */
package com.dorvotor.android.traveller.ui;

import static com.dorvotor.android.traveller.ui.TestSupport.ACTION;
import static com.dorvotor.android.traveller.ui.TestSupport.assertHelp;
import static com.dorvotor.android.traveller.ui.TestSupport.clickRow;
import static com.dorvotor.android.traveller.ui.TestSupport.deleteRow;
import static com.dorvotor.android.traveller.ui.TestSupport.launch;
import static com.dorvotor.android.traveller.ui.TestSupport.pick;
import static com.dorvotor.android.traveller.ui.TestSupport.pickBroken;
import static com.dorvotor.android.traveller.ui.TestSupport.message;
import static com.dorvotor.android.traveller.ui.TestSupport.pickDate;
import static com.dorvotor.android.traveller.ui.TestSupport.picture;
import static com.dorvotor.android.traveller.ui.TestSupport.resumeTwiceDuringLoad;
import static com.dorvotor.android.traveller.ui.TestSupport.save;
import static com.dorvotor.android.traveller.ui.TestSupport.setUpStorage;
import static com.dorvotor.android.traveller.ui.TestSupport.settle;
import static com.dorvotor.android.traveller.ui.TestSupport.start;
import static com.dorvotor.android.traveller.ui.TestSupport.text;
import static com.dorvotor.android.traveller.ui.TestSupport.type;
import static com.dorvotor.android.traveller.ui.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.dorvotor.android.traveller.R;
import com.dorvotor.android.traveller.models.Member;
import com.dorvotor.android.traveller.services.MemberService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MembersTest {
    /**
     * A 240 by 180 source image; its size lets the list test tell a scaled thumbnail from both the
     * source and the no-image picture.
     */
    private File photo;
    private MemberService service;

    @Before
    public void setUp() throws Exception {
        setUpStorage();
        photo = picture("photo.png", 240, 180);
        service = new MemberService(RuntimeEnvironment.getApplication());
    }

    /**
     * Inserts a member with the fixed birthday 1990-01-01, identity card X1 and health info
     * Asthma, then returns the id of the last member listed for that journey. This relies on the
     * new member being listed last.
     */
    private int add(int actionId, String name, String sex, String image) {
        service.insertMember(new Member(0, actionId, name, sex, "1990-01-01", "X1", "Asthma", image));
        List<Member> members = service.getActionMembers(actionId);
        return members.get(members.size() - 1).getMemberId();
    }

    /**
     * Sex is stored as the female option text from resources; the edit test shows that such a
     * member opens with the Female button checked.
     */
    private String female() {
        return RuntimeEnvironment.getApplication().getString(R.string.option_female);
    }

    @Test
    public void listShowsThePhotoThumbnailAndSexAgeIdentityCard() throws Exception {
        add(ACTION, "Ann", female(), photo.getAbsolutePath());
        add(ACTION, "Bob", "Male", null);
        ActionMembersActivity activity = start(ActionMembersActivity.class, "ActionId", ACTION);
        ListView list = activity.findViewById(R.id.listMember);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Ann", text(row, R.id.txtName));
        // Age is the current year minus the birth year 1990, and the description joins sex, age
        // and identity card with bare commas.
        int age = Calendar.getInstance().get(Calendar.YEAR) - 1990;
        assertEquals("Female," + age + ",X1", text(row, R.id.txtDescription));
        Bitmap thumb = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.imgThumb)).getDrawable()).getBitmap();
        // The photo thumbnail is scaled down: wider than 60 pixels but narrower than the 240-pixel
        // source.
        assertTrue(thumb.getWidth() > 60 && thumb.getWidth() < 240);
        row = list.getAdapter().getView(1, null, list);
        Bitmap none = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.imgThumb)).getDrawable()).getBitmap();
        // A member with no image shows the noimage drawable at that drawable's own width.
        assertEquals(BitmapFactory.decodeResource(activity.getResources(), R.drawable.noimage).getWidth(), none.getWidth());
    }

    @Test
    public void addMemberThroughTheFormWithBirthdayPickerAndPhoto() throws Exception {
        ActionMembersActivity list = start(ActionMembersActivity.class, "ActionId", ACTION);
        list.findViewById(R.id.btnAdd).performClick();
        // The Add button starts the form with the journey's id as the ActionId extra, and the form
        // is built from that same intent.
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(ACTION, intent.getIntExtra("ActionId", 0));
        EditMemberActivity activity = Robolectric.buildActivity(EditMemberActivity.class, intent).setup().get();
        type(activity, R.id.txtFullName, "Carl");
        activity.findViewById(R.id.btnMale).performClick();
        // The month passed to the picker is zero-based, so 1985, 2, 7 is saved as 1985-03-07
        // below.
        pickDate(activity, R.id.txtBirthday, 1985, 2, 7);
        type(activity, R.id.txtIdentityCardNumber, "ID-42");
        type(activity, R.id.txtHealthInfo, "None");
        pick(activity, photo);
        assertNull(save(activity));

        Member member = service.getActionMembers(ACTION).get(0);
        assertEquals("Carl", member.getName());
        assertEquals(activity.getString(R.string.option_male), member.getSex());
        assertEquals("1985-03-07", member.getBirthday());
        assertEquals("ID-42", member.getIdentityCardNumber());
        assertEquals("None", member.getHealthInfo());
        // The chosen photo is not stored in place: a copy of equal length is made under
        // Traveller/.Files, and the copy's path is what the member keeps.
        assertNotEquals(photo.getAbsolutePath(), member.getImage());
        assertTrue(member.getImage().startsWith(new File(Environment.getExternalStorageDirectory(), "Traveller/.Files").getPath()));
        assertEquals(photo.length(), new File(member.getImage()).length());
    }

    @Test
    public void editMemberFromItsRow() throws Exception {
        int memberId = add(ACTION, "Ann", female(), null);
        ActionMembersActivity list = start(ActionMembersActivity.class, "ActionId", ACTION);
        // Tapping a row starts the form with that member's id as the MemberId extra.
        Intent intent = clickRow(list, list.findViewById(R.id.listMember), 0);
        assertEquals(memberId, intent.getIntExtra("MemberId", 0));
        EditMemberActivity activity = Robolectric.buildActivity(EditMemberActivity.class, intent).setup().get();
        assertEquals("Ann", text(activity, R.id.txtFullName));
        assertTrue(((RadioButton) activity.findViewById(R.id.btnFemale)).isChecked());
        type(activity, R.id.txtHealthInfo, "Fine");
        assertNull(save(activity));
        assertEquals("Fine", service.getMember(memberId).getHealthInfo());
        // Saving an existing member updates it rather than adding another, so the journey still
        // holds one member.
        assertEquals(1, service.getActionMembers(ACTION).size());
    }

    @Test
    public void deleteMemberAfterConfirmWithItsPhoto() throws Exception {
        File image = picture("member.png", 240, 180);
        add(ACTION, "Ann", female(), image.getAbsolutePath());
        int keep = add(ACTION, "Bob", "Male", null);
        ActionMembersActivity activity = start(ActionMembersActivity.class, "ActionId", ACTION);
        // Deleting the first row after confirmation removes Ann and her photo file and leaves Bob.
        deleteRow(activity, 0);
        ListView list = activity.findViewById(R.id.listMember);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(keep, service.getActionMembers(ACTION).get(0).getMemberId());
        assertFalse(image.exists());
    }

    @Test
    public void typingANameOffersEarlierMembersAndPickingOneFillsTheFormAndCopiesThePhoto() throws Exception {
        // Ann is stored under journey 3 while the form is opened with ACTION; typing 'An' must
        // offer her as name, sex, birthday and identity card joined by commas.
        add(3, "Ann", female(), photo.getAbsolutePath());
        EditMemberActivity activity = start(EditMemberActivity.class, "ActionId", ACTION);
        assertEquals("Ann,Female,1990-01-01,X1", chooseSuggestion(activity, "An"));

        View form = activity.getWindow().getDecorView();
        assertEquals("Ann", text(form, R.id.txtFullName));
        // Picking the suggestion fills every field, including health info, which is not part of
        // the suggestion text.
        assertTrue(((RadioButton) activity.findViewById(R.id.btnFemale)).isChecked());
        assertEquals("1990-01-01", text(form, R.id.txtBirthday));
        assertEquals("X1", text(form, R.id.txtIdentityCardNumber));
        assertEquals("Asthma", text(form, R.id.txtHealthInfo));
        assertNull(save(activity));
        // After the save, the member's photo is a new copy with the source's length, and the
        // source file stays in place.
        String copy = service.getActionMembers(ACTION).get(0).getImage();
        assertNotEquals(photo.getAbsolutePath(), copy);
        assertEquals(photo.length(), new File(copy).length());
        assertTrue(photo.exists());
    }

    /** Types start into the name, waits for the one suggestion and taps it; returns its text. */
    private static String chooseSuggestion(EditMemberActivity activity, String start) throws Exception {
        // The main looper is idled for 600 ms before the text is set, and the wait then requires
        // exactly one suggestion before the drop-down is opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        AutoCompleteTextView name = activity.findViewById(R.id.txtFullName);
        name.setText(start);
        waitUntil(() -> name.getAdapter().getCount() == 1);
        // The host never reports the window as visible, so the drop-down is opened here; the row is tapped as a user would.
        name.showDropDown();
        ListView rows = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        // Clicking the first row of the popup list goes through the same item-click path as a tap;
        // the returned string is that item's text.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        return name.getAdapter().getItem(0).toString();
    }

    @Test
    public void aSuggestionOrPickWhosePhotoCannotBeCopiedKeepsTheStoredPhoto() throws Exception {
        File stored = picture("carl.png", 240, 180);
        int memberId = add(ACTION, "Carl", "Male", stored.getAbsolutePath());
        // folder.png is created as a directory, so Ann's image path names something that is not a
        // picture file.
        File unreadable = new File(stored.getParentFile(), "folder.png");
        assertTrue(unreadable.mkdir());
        add(3, "Ann", female(), unreadable.getAbsolutePath());
        // The form edits Carl, who already has a stored photo; then the suggestion's photo and a
        // broken picked file are both offered in turn.
        EditMemberActivity activity = start(EditMemberActivity.class, "MemberId", memberId);
        chooseSuggestion(activity, "An");
        pickBroken(activity, "broken.png");
        // The failed pick shows the choose-image-failed message.
        assertEquals(activity.getString(R.string.string_chooseimagefailed), message());
        assertNull(save(activity));
        // The name taken from the suggestion is saved, but the image stays the stored path and the
        // stored file is not deleted.
        assertEquals("Ann", service.getMember(memberId).getName());
        assertEquals(stored.getAbsolutePath(), service.getMember(memberId).getImage());
        assertTrue(stored.exists());
    }

    @Test
    public void emptyNameBirthdayAndIdentityCardEachHaveTheirMessage() throws Exception {
        EditMemberActivity activity = start(EditMemberActivity.class, "ActionId", ACTION);
        // Fields are checked in a fixed order: name, then birthday, then identity card. Each save
        // reports only the first one still empty, and nothing is stored.
        assertEquals(activity.getString(R.string.string_notenterfullname), save(activity));
        type(activity, R.id.txtFullName, "Carl");
        assertEquals(activity.getString(R.string.string_notenterbirthday), save(activity));
        type(activity, R.id.txtBirthday, "1985-03-07");
        assertEquals(activity.getString(R.string.string_notenteridentitycardnumber), save(activity));
        assertTrue(service.getActionMembers(ACTION).isEmpty());
    }

    @Test
    public void aFailedSaveShowsItsMessageAndTheUnsavedPhotoCopyIsRemoved() throws Exception {
        // No member is added by this test, so the form opened for MemberId 99 is expected to fail
        // on save.
        ActivityController<EditMemberActivity> controller = launch(EditMemberActivity.class, "MemberId", 99);
        EditMemberActivity activity = controller.get();
        type(activity, R.id.txtFullName, "Carl");
        type(activity, R.id.txtBirthday, "1985-03-07");
        type(activity, R.id.txtIdentityCardNumber, "ID-42");
        pick(activity, photo);
        File copies = new File(Environment.getExternalStorageDirectory(), "Traveller/.Files");
        // Picking the photo already puts one copy into .Files, before any save.
        assertEquals(1, copies.list().length);
        assertEquals(activity.getString(R.string.string_savememberfailed), save(activity));
        // Ending the activity's life cycle after the failed save removes that unsaved copy, while
        // the source photo survives.
        controller.pause().stop().destroy();
        assertEquals(0, copies.list().length);
        assertTrue(photo.exists());
    }

    @Test
    public void helpOnBothMemberScreens() throws Exception {
        // Each member screen shows its own help string.
        assertHelp(start(ActionMembersActivity.class, "ActionId", ACTION), R.string.help_actionmembers);
        assertHelp(start(EditMemberActivity.class, "ActionId", ACTION), R.string.help_editmember);
    }

    @Test
    public void aSecondResumeDuringTheLoadLeavesNoProgressDialogAndNoDoubleRows() throws Exception {
        add(ACTION, "Ann", female(), null);
        // A second resume during loading must still give one row for the one stored member.
        ActionMembersActivity activity = resumeTwiceDuringLoad(ActionMembersActivity.class, ACTION);
        assertEquals(1, ((ListView) activity.findViewById(R.id.listMember)).getAdapter().getCount());
    }
}
