/*
 * Shows a summary of one action in three tabs (info, spending and evaluation), for the id passed
 * in the "ActionId" intent extra. onCreate reads that id, wires the edit and help buttons and
 * builds the tabs. onResume reloads both data panels each time the activity comes back to the
 * front, so values changed in the edit screen are read again. loadActionSummaries fills the info
 * tab from the action, trip and spending services. loadActionSpendings sums equipment, insurance
 * and trip spendings by category and redraws a bar chart. Both loaders read actionId, so onCreate
 * must set it before onResume runs.
 */
package com.dorvotor.android.traveller.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.dorvotor.android.traveller.R;
import com.dorvotor.android.traveller.models.Action;
import com.dorvotor.android.traveller.models.Equipment;
import com.dorvotor.android.traveller.models.Insurance;
import com.dorvotor.android.traveller.models.Spending;
import com.dorvotor.android.traveller.models.Trip;
import com.dorvotor.android.traveller.services.ActionService;
import com.dorvotor.android.traveller.services.EquipmentService;
import com.dorvotor.android.traveller.services.InsuranceService;
import com.dorvotor.android.traveller.services.TripService;
import com.jjoe64.graphview.BarGraphView;
import com.jjoe64.graphview.GraphView;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Display summaries for a Action.
 */
public class ActionSummariesActivity extends TabActivity {

	/**
	 * Tag passed to newTabSpec for each tab; the three tags must differ from one another.
	 */
	final private static String TAG_TAB_INFO = "tag_tab_info";
	final private static String TAG_TAB_SPENDING = "tag_tab_spending";
	final private static String TAG_TAB_EVALUATION = "tag_tab_evaluation";

	/**
	 * Id of the action on show, taken from the launching intent in onCreate and used by every
	 * service query and by the edit button.
	 */
	private int actionId = 0;
	private TextView btnEdit = null;
	private TextView btnHelp = null;
	/**
	 * The help dialog and its view are rebuilt on each help click, so these fields only hold the
	 * most recent ones.
	 */
	private Dialog helpDialog = null;
	private View helpView = null;
	private TabHost tabHost = null;
	private ProgressDialog progressDialog = null;

	/**
	 * Called when the activity is starting.
	 * 
	 * @param savedInstanceState
	 *            the data most recently supplied in onSaveInstanceState(android.os.Bundle)
	 *            . Note: Otherwise it is null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actionsummaries);

		Intent intent = getIntent();
		// The extras bundle is read without a check, so callers must always put an "ActionId" int
		// into the intent.
		this.actionId = intent.getExtras().getInt("ActionId");

		this.btnEdit = (TextView) this.findViewById(R.id.btnEdit);
		this.btnEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Passes the same action id on under the same "ActionId" key, so the edit screen
				// loads the same action.
				Bundle b = new Bundle();
				b.putInt("ActionId", ActionSummariesActivity.this.actionId);

				Intent intent = new Intent(ActionSummariesActivity.this, EditEvaluationActivity.class);
				intent.putExtras(b);

				ActionSummariesActivity.this.startActivity(intent);
			}
		});

		this.btnHelp = (TextView) this.findViewById(R.id.btnHelp);
		this.btnHelp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The layout is inflated anew on every click, so each dialog gets its own view
				// rather than one that is already attached to an earlier dialog.
				ActionSummariesActivity.this.helpView = ActionSummariesActivity.this.getLayoutInflater().inflate(
						R.layout.help, null);
				TextView txtHelp = (TextView) ActionSummariesActivity.this.helpView.findViewById(R.id.txtHelp);
				txtHelp.setText(ActionSummariesActivity.this.getString(R.string.help_actionsummaries));

				// Screen size in pixels, used below to size the dialog relative to the display.
				DisplayMetrics dm = new DisplayMetrics();
				ActionSummariesActivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);

				ActionSummariesActivity.this.helpDialog = new Dialog(ActionSummariesActivity.this, R.style.helpdialog);
				// A touch outside the dialog closes it, so the help text needs no close button.
				ActionSummariesActivity.this.helpDialog.setCanceledOnTouchOutside(true);
				ActionSummariesActivity.this.helpDialog.setContentView(ActionSummariesActivity.this.helpView);

				Window win = ActionSummariesActivity.this.helpDialog.getWindow();
				WindowManager.LayoutParams params = win.getAttributes();
				// The dialog takes 90% of the screen width and 80% of its height; for example, on
				// a 1080×1920 display it is 972×1536 pixels. The size is set on the window
				// attributes and applied by setAttributes.
				params.width = (int) (dm.widthPixels * 0.9);
				params.height = (int) (dm.heightPixels * 0.8);

				win.setAttributes(params);

				ActionSummariesActivity.this.helpDialog.show();
			}
		});

		// 取得内建的容器
		this.tabHost = this.getTabHost();

		// 建立第一個分頁
		this.tabHost.addTab(this.tabHost.newTabSpec(TAG_TAB_INFO) // a unique ID of the tabpage to be added.
				.setIndicator(this.getString(R.string.tab_info), this.getResources().getDrawable(
						R.drawable.ic_menu_info_details)) // label and icon of the tab.
				.setContent(R.id.tabInfo)); // ID of the view used as the tab content.

		// 建立第二個分頁
		this.tabHost.addTab(this.tabHost.newTabSpec(TAG_TAB_SPENDING)
				.setIndicator(this.getString(R.string.tab_spending),
						this.getResources().getDrawable(R.drawable.ic_menu_currency))
				.setContent(R.id.tabSpending));

		// 建立第三個分頁
		this.tabHost.addTab(this.tabHost.newTabSpec(TAG_TAB_EVALUATION)
				.setIndicator(this.getString(R.string.tab_evaluation),
						this.getResources().getDrawable(R.drawable.ic_menu_evaluation))
				.setContent(R.id.tabEvaluation));

		// 設置Tab標籤的字體大小
		for (int i = 0; i < this.tabHost.getTabWidget().getChildCount(); i++) {

			// Each tab indicator holds a title TextView with the standard android id, which is
			// found here to set its size.
			TextView tv = (TextView) this.tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
			// The dimension is read as a string and its "sp" suffix is removed before parsing. For
			// example, "12sp" gives 12.0, and setTextSize treats that number as sp.
			tv.setTextSize(Float.valueOf(this.getString(R.dimen.fontsize18).replaceAll("sp", "")));
		}
	}

	/**
	 * Called after {@link #onRestoreInstanceState}, {@link #onRestart}, or {@link #onPause}, for your activity
	 * to start interacting with the user. This is a good place to begin animations, open exclusive-access devices
	 * (such as the camera), etc.
	 */
	@Override
	protected void onResume() {

		super.onResume();

		// The progress dialog cannot be cancelled. Both loaders run on the UI thread between show
		// and dismiss, so the tabs are filled again each time the activity resumes.
		this.progressDialog = ProgressDialog.show(this, "", this.getString(R.string.string_pleasewaitforload), true, false);
		this.loadActionSummaries();
		this.loadActionSpendings();
		this.progressDialog.dismiss();
	}

	/**
	 * Load the details of the specified action.
	 */
	private void loadActionSummaries() {

		ActionService actionService = new ActionService(this);
		// If no action is found, the date, day and evaluation views keep whatever text they
		// already had, but mileage and spending below are still loaded.
		Action action = actionService.getAction(this.actionId);
		if (action != null) {

			// 填充行程出発日、帰着日、行程日数、評価...
			((TextView) this.findViewById(R.id.txtDepartureDate)).setText(action.getDepartureDate());
			((TextView) this.findViewById(R.id.txtBackHomeDate)).setText(action.getBackHomeDate());

			// Dates are stored as "yyyy-MM-dd" text. A null, empty or unparseable value leaves the
			// Date null, and the parse exception is dropped.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

			Date departureDate = null;
			if (action.getDepartureDate() != null && action.getDepartureDate().length() > 0) {

				try {
					departureDate = dateFormat.parse(action.getDepartureDate());
				}
				catch (Exception e) {

				}
			}

			Date backHomeDate = null;
			if (action.getBackHomeDate() != null && action.getBackHomeDate().length() > 0) {

				try {
					backHomeDate = dateFormat.parse(action.getBackHomeDate());
				}
				catch (Exception e) {

				}
			}

			// The day count is only written when both dates parse; otherwise txtDays is left as it
			// was. The difference in milliseconds goes to TimeSpan, whose getDays result is shown.
			if (departureDate != null && backHomeDate != null) {

				// 取得時間差
				TimeSpan timeSpan = new TimeSpan(backHomeDate.getTime() - departureDate.getTime());

				// 取得天數差
				((TextView) this.findViewById(R.id.txtDays)).setText(String.valueOf(timeSpan.getDays()));
			}

			((TextView) this.findViewById(R.id.txtEvaluation)).setText(action.getEvaluation());
		}

		// 取得行程走行距離
		int mileage = 0;

		TripService tripService = new TripService(this);
		List<Trip> trips = tripService.getActionTrips(this.actionId);
		// Mileage is the sum of getMileage over all trips of the action; with no trips it shows 0.
		for (Trip trip : trips) {

			mileage += trip.getMileage();
		}

		((TextView) this.findViewById(R.id.txtMileage)).setText(String.valueOf(mileage));

		// 取得行程支出總額
		BigDecimal totalSpending = BigDecimal.ZERO;

		// 取得ガソリン使用量
		BigDecimal usedGasoline = BigDecimal.ZERO;

		// This total covers trip spendings only. The spending tab's total in loadActionSpendings
		// also adds equipment and insurance.
		List<Spending> spendings = tripService.getActionSpendings(this.actionId);
		for (Spending spending : spendings) {

			// 行程支出加計
			totalSpending = totalSpending.add(spending.getAmount());

			// ガソリン使用量加計
			if (spending.getAbstract().compareTo(this.getString(R.string.option_abstract1)) == 0) {

				usedGasoline = usedGasoline.add(spending.getQuantity());
			}
		}

		// 填充ガソリン使用量
		((TextView) this.findViewById(R.id.txtUsedGasoline)).setText(String.format("%.2f", usedGasoline));

		// 填充行程支出総額
		((TextView) this.findViewById(R.id.txtSpending)).setText(String.format("%.2f", totalSpending));
	}

	/**
	 * Load the spendings of the specified action.
	 */
	private void loadActionSpendings() {

		// 合計支出
		BigDecimal totalSpending = BigDecimal.ZERO;

		// 装備費用
		BigDecimal equipmentSpending = BigDecimal.ZERO;

		EquipmentService equipmentService = new EquipmentService(this);
		List<Equipment> equipments = equipmentService.getActionEquipments(this.actionId);
		// Each equipment amount goes into both its own subtotal and the overall total, which keeps
		// running through insurance and trip spendings below.
		for (Equipment equipment : equipments) {

			equipmentSpending = equipmentSpending.add(equipment.getAmount());
			totalSpending = totalSpending.add(equipment.getAmount());
		}

		((TextView) this.findViewById(R.id.txtEquipmentSpending)).setText(String.format("%.2f", equipmentSpending));

		// 保険料支出
		BigDecimal insuranceSpending = BigDecimal.ZERO;

		InsuranceService insuranceService = new InsuranceService(this);
		List<Insurance> insurances = insuranceService.getActionInsurances(this.actionId);
		// Insurance premiums are added the same way, to their subtotal and to the running total.
		for (Insurance insurance : insurances) {

			insuranceSpending = insuranceSpending.add(insurance.getPremium());
			totalSpending = totalSpending.add(insurance.getPremium());
		}

		((TextView) this.findViewById(R.id.txtInsuranceSpending)).setText(String.format("%.2f", insuranceSpending));

		// 支出タイプ別の支出合計
		// 給油、高速料金、宿泊、食費、入場券、买物、その他
		BigDecimal gasolineSpending = BigDecimal.ZERO;
		BigDecimal tollSpending = BigDecimal.ZERO;
		BigDecimal hotelSpending = BigDecimal.ZERO;
		BigDecimal mealSpending = BigDecimal.ZERO;
		BigDecimal spotTicketSpending = BigDecimal.ZERO;
		BigDecimal shoppingSpending = BigDecimal.ZERO;
		BigDecimal otherSpending = BigDecimal.ZERO;

		TripService tripService = new TripService(this);
		List<Spending> spendings = tripService.getActionSpendings(this.actionId);
		for (Spending spending : spendings) {

			// 行程支出加計
			totalSpending = totalSpending.add(spending.getAmount());

			// Categories come from exact string matches against option_abstract1 to
			// option_abstract7, and the first match wins. The same option_abstract1 test selects
			// gasoline quantity in loadActionSummaries.
			if (spending.getAbstract().compareTo(this.getString(R.string.option_abstract1)) == 0) {

				gasolineSpending = gasolineSpending.add(spending.getAmount());
			}
			else if (spending.getAbstract().compareTo(this.getString(R.string.option_abstract2)) == 0) {

				tollSpending = tollSpending.add(spending.getAmount());
			}
			else if (spending.getAbstract().compareTo(this.getString(R.string.option_abstract3)) == 0) {

				hotelSpending = hotelSpending.add(spending.getAmount());
			}
			else if (spending.getAbstract().compareTo(this.getString(R.string.option_abstract4)) == 0) {

				mealSpending = mealSpending.add(spending.getAmount());
			}
			else if (spending.getAbstract().compareTo(this.getString(R.string.option_abstract5)) == 0) {

				spotTicketSpending = spotTicketSpending.add(spending.getAmount());
			}
			else if (spending.getAbstract().compareTo(this.getString(R.string.option_abstract6)) == 0) {

				shoppingSpending = shoppingSpending.add(spending.getAmount());
			}
			else if (spending.getAbstract().compareTo(this.getString(R.string.option_abstract7)) == 0) {

				otherSpending = otherSpending.add(spending.getAmount());
			}
		}

		// 填充每一個行程支出額
		((TextView) this.findViewById(R.id.txtGasolineSpending)).setText(String.format("%.2f", gasolineSpending));
		((TextView) this.findViewById(R.id.txtTollSpending)).setText(String.format("%.2f", tollSpending));
		((TextView) this.findViewById(R.id.txtHotelSpending)).setText(String.format("%.2f", hotelSpending));
		((TextView) this.findViewById(R.id.txtMealSpending)).setText(String.format("%.2f", mealSpending));
		((TextView) this.findViewById(R.id.txtSpotTicketSpending)).setText(String.format("%.2f", spotTicketSpending));
		((TextView) this.findViewById(R.id.txtShoppingSpending)).setText(String.format("%.2f", shoppingSpending));
		((TextView) this.findViewById(R.id.txtOtherSpending)).setText(String.format("%.2f", otherSpending));
		((TextView) this.findViewById(R.id.txtTotalSpending)).setText(String.format("%.2f", totalSpending));

		// 支出の最大値を取得
		int maxSpending = 0;

		// The largest of the nine subtotals, with intValue dropping the fraction, sets the top of
		// the chart's vertical scale. If all subtotals are zero or negative, it stays 0.
		if (equipmentSpending.intValue() > maxSpending)
			maxSpending = equipmentSpending.intValue();

		if (insuranceSpending.intValue() > maxSpending)
			maxSpending = insuranceSpending.intValue();

		if (gasolineSpending.intValue() > maxSpending)
			maxSpending = gasolineSpending.intValue();

		if (tollSpending.intValue() > maxSpending)
			maxSpending = tollSpending.intValue();

		if (hotelSpending.intValue() > maxSpending)
			maxSpending = hotelSpending.intValue();

		if (mealSpending.intValue() > maxSpending)
			maxSpending = mealSpending.intValue();

		if (spotTicketSpending.intValue() > maxSpending)
			maxSpending = spotTicketSpending.intValue();

		if (shoppingSpending.intValue() > maxSpending)
			maxSpending = shoppingSpending.intValue();

		if (otherSpending.intValue() > maxSpending)
			maxSpending = otherSpending.intValue();

		// 填充棒グラフ
		GraphView.GraphViewSeries graphViewSeries = new GraphView.GraphViewSeries(new GraphView.GraphViewData[] {

			new GraphView.GraphViewData(1, equipmentSpending.doubleValue()),
			new GraphView.GraphViewData(2, insuranceSpending.doubleValue()),
			new GraphView.GraphViewData(3, gasolineSpending.doubleValue()),
			new GraphView.GraphViewData(4, tollSpending.doubleValue()),
			new GraphView.GraphViewData(5, hotelSpending.doubleValue()),
			new GraphView.GraphViewData(6, mealSpending.doubleValue()),
			new GraphView.GraphViewData(7, spotTicketSpending.doubleValue()),
			new GraphView.GraphViewData(8, shoppingSpending.doubleValue()),
			new GraphView.GraphViewData(9, otherSpending.doubleValue())
		});

		// The empty string is passed as the graph title.
		GraphView graphView = new BarGraphView(this, "");

		graphView.setHorizontalLabels(new String[] {
			this.getString(R.string.label_equipmentspending),
			this.getString(R.string.label_insurancespending),
			this.getString(R.string.label_gasolinespending),
			this.getString(R.string.label_tollspending),
			this.getString(R.string.label_hotelspending),
			this.getString(R.string.label_mealspending),
			this.getString(R.string.label_spotticketspending),
			this.getString(R.string.label_shoppingspending),
			this.getString(R.string.label_otherspending)
		});

		// Eleven labels run from maxSpending down to "0" in steps of a tenth, using integer
		// division. For example, a maximum of 1234 gives 1234, 1107, 984 and so on down to 123 and
		// 0.
		graphView.setVerticalLabels(new String[] {
			String.valueOf(maxSpending),
			String.valueOf(maxSpending / 10 * 9),
			String.valueOf(maxSpending / 10 * 8),
			String.valueOf(maxSpending / 10 * 7),
			String.valueOf(maxSpending / 10 * 6),
			String.valueOf(maxSpending / 10 * 5),
			String.valueOf(maxSpending / 10 * 4),
			String.valueOf(maxSpending / 10 * 3),
			String.valueOf(maxSpending / 10 * 2),
			String.valueOf(maxSpending / 10),
			"0"
		});

		graphView.addSeries(graphViewSeries);

		// Each resume draws the chart anew, so the one drawn before goes first.
		((LinearLayout) this.findViewById(R.id.graph1)).removeAllViews();
		((LinearLayout) this.findViewById(R.id.graph1)).addView(graphView);
	}
}
