/*
 * Shows one action's name above a six-row list that summarises its trips, members, equipment,
 * insurances, notes and evaluation, where each row opens its own screen. onCreate reads the action
 * id from the launching intent and wires the edit, help and list click handlers. onResume reloads
 * the action and rebuilds the list every time the screen comes back to the foreground, so changes
 * made in the child screens appear on return. The row order built in loadMoreListItems must match
 * the positions handled by the item click switch. Every child screen receives the id under the
 * same "ActionId" key it arrived with.
 */
package com.dorvotor.android.traveller.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dorvotor.android.traveller.R;
import com.dorvotor.android.traveller.models.Action;
import com.dorvotor.android.traveller.models.Equipment;
import com.dorvotor.android.traveller.models.Insurance;
import com.dorvotor.android.traveller.models.Member;
import com.dorvotor.android.traveller.models.Note;
import com.dorvotor.android.traveller.models.Trip;
import com.dorvotor.android.traveller.services.ActionService;
import com.dorvotor.android.traveller.services.EquipmentService;
import com.dorvotor.android.traveller.services.InsuranceService;
import com.dorvotor.android.traveller.services.MemberService;
import com.dorvotor.android.traveller.services.NoteService;
import com.dorvotor.android.traveller.services.TripService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActionDetailsActivity extends Activity {
	
	/**
	 * Id of the action on show, set once in onCreate from the "ActionId" extra and shared by every
	 * handler and loader below.
	 */
	private int actionId = 0;
	private ActionService service = null;
	/**
	 * Reloaded in each onResume; when the service returns null the title keeps its previous text
	 * and the summary row falls back to the not-entered text.
	 */
	private Action action = null;
	
	private TextView btnEdit = null;
	private TextView txtTitle = null;
	private TextView btnHelp = null;
	private ListView listMore = null;
	private Dialog helpDialog = null;
	private View helpView = null;
	/**
	 * Row data for listMore, one map per row keyed "txtName" and "txtDescription"; a new list
	 * replaces it on every reload.
	 */
	private List<Map<String,Object>> mapsMore = null;
	private SimpleAdapter simpleAdapterMore = null;
	
	


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);	
		
		setContentView(R.layout.actiondetails);
		Intent intent = getIntent();
		// getInt yields 0 when the bundle has no "ActionId" entry.
		actionId = intent.getExtras().getInt("ActionId");
		service = new ActionService(this);
		
		btnEdit = (TextView)findViewById(R.id.btnEdit);
		btnEdit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The edit screen gets the same id under the same key.
				Bundle b = new Bundle();
				b.putInt("ActionId", actionId);
				Intent intent = new Intent(ActionDetailsActivity.this, EditActionActivity.class);
				intent.putExtras(b);
				ActionDetailsActivity.this.startActivity(intent);
			}
		});
		
		txtTitle = (TextView)findViewById(R.id.txtTitle);
		
		btnHelp = (TextView)findViewById(R.id.btnHelp);
		btnHelp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A fresh view and dialog are built on every tap rather than reused.
				helpView = getLayoutInflater().inflate(R.layout.help, null);
				TextView txtHelp = (TextView)helpView.findViewById(R.id.txtHelp);
				txtHelp.setText(getString(R.string.help_actiondetails));
				
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				helpDialog = new Dialog(ActionDetailsActivity.this, R.style.helpdialog);
				// Lets a tap outside the dialog close it.
				helpDialog.setCanceledOnTouchOutside(true);
				helpDialog.setContentView(helpView);
				Window win = helpDialog.getWindow();	
				WindowManager.LayoutParams params = win.getAttributes();		
				// The dialog takes 90% of the screen width and 80% of its height, truncated by the
				// casts; a 1080x1920 screen gives 972x1536 pixels.
				params.width = (int)(dm.widthPixels * 0.9);
				params.height = (int)(dm.heightPixels * 0.8);
				win.setAttributes(params);	
				helpDialog.show();
			}
		});
		
		listMore = (ListView)findViewById(R.id.listMore);
		listMore.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Bundle b = new Bundle();
				b.putInt("ActionId", actionId);
				// Positions follow the row order from loadMoreListItems: 0 trips, 1 members, 2
				// equipment, 3 insurances, 4 notes. The default branch takes position 5, the
				// summary row, and so a new row added there would also land in it unless a case is
				// added.
				switch(position){
				case(0):
				{
					Intent intent = new Intent(ActionDetailsActivity.this, ActionTripsActivity.class);
					intent.putExtras(b);
					ActionDetailsActivity.this.startActivity(intent);
					break;
				}
				case(1):
				{
					Intent intent = new Intent(ActionDetailsActivity.this, ActionMembersActivity.class);
					intent.putExtras(b);
					ActionDetailsActivity.this.startActivity(intent);
					break;
				}
				case(2):
				{
					Intent intent = new Intent(ActionDetailsActivity.this, ActionEquipmentsActivity.class);
					intent.putExtras(b);
					ActionDetailsActivity.this.startActivity(intent);
					break;
				}
				case(3):
				{
					Intent intent = new Intent(ActionDetailsActivity.this, ActionInsurancesActivity.class);
					intent.putExtras(b);
					ActionDetailsActivity.this.startActivity(intent);
					break;
				}
				case(4):
				{
					Intent intent = new Intent(ActionDetailsActivity.this, ActionNotesActivity.class);
					intent.putExtras(b);
					ActionDetailsActivity.this.startActivity(intent);
					break;
				}
				default:
				{
					Intent intent = new Intent(ActionDetailsActivity.this, ActionSummariesActivity.class);
					intent.putExtras(b);
					ActionDetailsActivity.this.startActivity(intent);
				}
				}
			}
		});
	}

	@Override
	protected void onResume() {
		
		// Must run before loadMoreListItems, because the summary row reads its evaluation from
		// this field.
		action = service.getAction(actionId);
		if(action != null){
		    txtTitle.setText(action.getName());
		}
		
		// Rebuilt on each resume rather than once in onCreate, so the descriptions reflect edits
		// made in the screens opened from this list.
		loadMoreListItems();
		
		super.onResume();
	}  
	
	public void onFailedToReceiveAd(Object ad) {
			
	}

	public void onPlayFinish() {
		
	}

	public void onReceiveAd(Object ad) {		
				
	}
	
	/*
	 * Function to load list items for "More" menu.
	 */
	private void loadMoreListItems(){
		// Detaches the previous adapter before a new list and adapter replace it.
		if(simpleAdapterMore != null){
			listMore.setAdapter(null);
		}	
		mapsMore = new ArrayList<Map<String, Object>>();
		Map<String,Object> mapMore = null;
		List<Trip> trips  = null;
		TripService tripService = null;
		List<Member> members  = null;
		MemberService memberService = null;
		List<Equipment> equipments  = null;
		EquipmentService equipmentService = null;
		List<Insurance> insurances  = null;
		InsuranceService insuranceService = null;
		List<Note> notes  = null;
		NoteService noteService = null;
		
		String description = "";
		tripService = new TripService(this);
		trips  = tripService.getActionTrips(actionId);
		// Builds a route: the first trip gives "start->destination" and each later trip appends
		// only "->destination", so trips A->B and B->C give "A->B->C"; later starting points are
		// ignored.
		if(trips != null){
			for(int i = 0; i < trips.size(); i++){
				if(i == 0){
					description = trips.get(0).getStarting() + "->" + trips.get(0).getDestination();
				   
				}
				else{
					description = description + "->" + trips.get(i).getDestination();
				}
			}
		}
		// A null or empty trip list leaves the description empty, which falls back to the
		// not-entered string; the rows below repeat this rule.
		if(description.length() == 0){
			description = getString(R.string.string_notenter);
		}
		mapMore = new HashMap<String,Object>();
		mapMore.put("txtName", getString(R.string.menu_trip));
		mapMore.put("txtDescription", description);
		mapsMore.add(mapMore);
			
		description = "";
		memberService = new MemberService(this);
		members = memberService.getActionMembers(actionId);
		if(members != null){
			for(Member member: members){
			    // A comma is added only between names, so "Ann" then "Bob" gives "Ann,Bob" with no
			    // leading or trailing comma.
			    if(description.length() > 0){
			    	description = description + ",";
			    }
			    description = description + member.getName();
			}
		}
		if(description.length() == 0){
			description = getString(R.string.string_notenter);
		}
		mapMore = new HashMap<String,Object>();
		mapMore.put("txtName", getString(R.string.menu_member));
		mapMore.put("txtDescription", description);
		mapsMore.add(mapMore);
		
		description = "";
		equipmentService = new EquipmentService(this);
		equipments = equipmentService.getActionEquipments(actionId);
		if(equipments != null){
			for(Equipment equipment: equipments){
			    if(description.length() > 0){
			    	description = description + ",";
			    }
			    description = description + equipment.getName();
			}
		}
		if(description.length() == 0){
			description = getString(R.string.string_notenter);
		}
		mapMore = new HashMap<String,Object>();
		mapMore.put("txtName", getString(R.string.menu_equipment));
		mapMore.put("txtDescription", description);
		mapsMore.add(mapMore);
				
		description = "";
		insuranceService = new InsuranceService(this);
		insurances = insuranceService.getActionInsurances(actionId);
		if(insurances != null){
			for(Insurance insurance: insurances){
			    if(description.length() > 0){
			    	description = description + ",";
			    }
			    description = description + insurance.getName();
			}
		}
		if(description.length() == 0){
			description = getString(R.string.string_notenter);
		}
		mapMore = new HashMap<String,Object>();
		mapMore.put("txtName", getString(R.string.menu_insurance));
		mapMore.put("txtDescription", description);
		mapsMore.add(mapMore);
			
		description = "";
		noteService = new NoteService(this);
		notes = noteService.getActionNotes(actionId);
		if(notes != null){
			// Notes are numbered from 1 in list order, each formatted through the
			// string_notedescription resource with its number and text, and the pieces are joined
			// with no separator of their own.
			int count = 1;
			for(Note note: notes){
				description += String.format(getString(R.string.string_notedescription), count, note.getDescription());
				count++;
			}
		}
		if(description.length() == 0){
			description = getString(R.string.string_notenter);
		}
		mapMore = new HashMap<String,Object>();
		mapMore.put("txtName", getString(R.string.menu_note));
		mapMore.put("txtDescription", description);
		mapsMore.add(mapMore);
				
		description = "";
		if(action != null){
			description = action.getEvaluation();
		}
		// Checks null as well as empty, since the evaluation comes straight from the action rather
		// than from a string built here.
		if(description == null || description.length() == 0){
			description = getString(R.string.string_notenter);
		}
		mapMore = new HashMap<String,Object>();
		mapMore.put("txtName", getString(R.string.menu_summary));
		mapMore.put("txtDescription", description);
		mapsMore.add(mapMore);
			
		// Each map's "txtName" and "txtDescription" values are bound by position to the views with
		// the same ids in the listitem1 row layout.
		simpleAdapterMore = new SimpleAdapter(this, mapsMore,
				R.layout.listitem1, new String[] { "txtName","txtDescription" }, new int[] {
                R.id.txtName, R.id.txtDescription});
		listMore.setAdapter(simpleAdapterMore);
	}
}
