/*
 * Shows the scenic spots of one trip in a list and lets the user open, add, copy, paste or delete
 * them. Loading, pasting and deleting each run on a worker thread that shows a ProgressDialog
 * first, then reports back through handlerProgressDialog with a code: 1 for load, 2 for delete, 3
 * for paste. The handler dismisses the dialog and either shows the error text or reloads the list.
 * Copy and paste are linked only through a spot id kept on the application object. That id is set
 * by the context menu's copy item and read and cleared by the paste button.
 */
package com.dorvotor.android.traveller.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dorvotor.android.traveller.R;
import com.dorvotor.android.traveller.models.ScenicSpot;
import com.dorvotor.android.traveller.services.TripService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TripScenicSpotsActivity extends Activity {

	/**
	 * Filled from the launching intent's extras and passed on to the add screen and to pasted
	 * spots; a missing extra reads as 0.
	 */
	private int ActionId = 0;

	private int TripId = 0;
	private TripService service = null;

	private RelativeLayout layoutTitle = null;
	private TextView btnAdd = null;
	private TextView btnMore = null;

	private Dialog bubbleDialog = null;
	private View bubbleView = null;

	private Dialog helpDialog = null;
	private View helpView = null;

	private ListView listScenicSpot = null;
	private ProgressDialog progressDialog = null;
	private Handler handlerProgressDialog = null;

	/**
	 * Rows for the list, keyed by the SimpleAdapter column names plus "SpotId"; rebuilt by the
	 * load worker and read by the item click and context menu handlers.
	 */
	private List<Map<String, Object>> maps = null;
	private SimpleAdapter simpleAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tripscenicspots);

		layoutTitle = (RelativeLayout)findViewById(R.id.relativeLayout1);

		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		ActionId = b.getInt("ActionId");
		TripId = b.getInt("TripId");

		service = new TripService(this);

		btnAdd = (TextView)findViewById(R.id.btnAdd);
		// The add screen gets ActionId and TripId but no SpotId, while an item click passes only
		// SpotId, so EditScenicSpotActivity can tell a new spot from an edit.
		btnAdd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle b = new Bundle();
				b.putInt("ActionId", ActionId);
				b.putInt("TripId", TripId);

				Intent intent = new Intent(TripScenicSpotsActivity.this, EditScenicSpotActivity.class);
				intent.putExtras(b);
				TripScenicSpotsActivity.this.startActivity(intent);
			}
		});

		btnMore = (TextView)findViewById(R.id.btnMore);
		btnMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The bubble menu view is inflated anew on every tap, so its button listeners are
				// attached again each time.
				bubbleView = getLayoutInflater().inflate(R.layout.tripscenicspotsbubblemenu, null);

				TextView btnPaste = (TextView)bubbleView.findViewById(R.id.btnPaste);
				btnPaste.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						bubbleDialog.cancel();

						// The copied spot id lives on the application object so it outlasts this
						// activity and can be pasted into another trip; 0 or less means nothing
						// has been copied.
						final TravellerApp app = (TravellerApp)getApplication();
						final int spotId = app.getCopySpotId();
						if(spotId > 0)
						{
							progressDialog = ProgressDialog.show(TripScenicSpotsActivity.this, "", getString(R.string.string_pleasewaitforpastescenicspot), true, false);
							new Thread() {
								@Override
								public void run() {
									ScenicSpot scenicSpot = service.getScenicSpot(spotId);
									// 复制图片文件
									String source = scenicSpot.getImage();
									if(source != null && source.length() > 0)
									{
										try {
											// 记录新文件名
											String ext = source.substring(source.lastIndexOf("."));
											String dest = getFilesDir().getAbsolutePath();
											// External storage under Traveller/.Files is used when
											// it is mounted; otherwise the file goes into the
											// app's private files directory.
											if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
												dest = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Traveller" + File.separator + ".Files";
											File dir = new File(dest);
											if(!dir.exists())
												dir.mkdirs();
											dest = dest + File.separator + UUID.randomUUID().toString() + ext;
											// 复制
											try (InputStream is = new FileInputStream(source); OutputStream os = new FileOutputStream(dest)) {
												byte[] bt = new byte[1024];
												// Copies in 1 KB chunks until read returns 0 or
												// less, which includes -1 at end of file.
												while(true)
												{
													int c = is.read(bt);
													if(c > 0)
														os.write(bt, 0, c);
													else
														break;
												}
											}
											// 替换新文件名
											scenicSpot.setImage(dest);
										}
										catch(Exception e) {
											// When the copy fails, the spot is still inserted, but
											// with no image rather than a path it does not own.
											scenicSpot.setImage("");
										}
									}

									// Reassigning the action and trip ids is what moves the copy
									// into the trip shown here; the other fields stay those of the
									// source spot.
									scenicSpot.setActionId(ActionId);
									scenicSpot.setTripId(TripId);
									Boolean succeed = service.insertScenicSpot(scenicSpot);
									// The copy id is cleared whatever the insert result, so each
									// copy can be pasted only once.
									app.setCopySpotId(0);

									Bundle data = new Bundle();
									if(!succeed)
										data.putString("ErrorText", getString(R.string.string_pastescenicspotfailed));
									else
										data.putString("ErrorText", "");
									Message msg = new Message();
									msg.what = 3;
									msg.setData(data);
									handlerProgressDialog.sendMessage(msg);
								}
							}.start();
						}
					}
				});

				TextView btnHelp = (TextView)bubbleView.findViewById(R.id.btnHelp);
				btnHelp.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						bubbleDialog.cancel();

						helpView = getLayoutInflater().inflate(R.layout.help, null);
						TextView txtHelp = (TextView)helpView.findViewById(R.id.txtHelp);
						txtHelp.setText(getString(R.string.help_tripscenicspots));

						DisplayMetrics dm = new DisplayMetrics();
					    getWindowManager().getDefaultDisplay().getMetrics(dm);

						helpDialog = new Dialog(TripScenicSpotsActivity.this, R.style.helpdialog);
						helpDialog.setCanceledOnTouchOutside(true);
						helpDialog.setContentView(helpView);
						Window win = helpDialog.getWindow();
						LayoutParams params = win.getAttributes();
					    // On a 1080 x 1920 screen this sizes the help dialog to 972 x 1536 pixels,
					    // which is 90% of the width and 80% of the height.
					    params.width = (int)(dm.widthPixels * 0.9);
					    params.height = (int)(dm.heightPixels * 0.8);
					    win.setAttributes(params);
					    helpDialog.show();
					}
				});

				DisplayMetrics dm = new DisplayMetrics();
			    getWindowManager().getDefaultDisplay().getMetrics(dm);

			    bubbleDialog = new Dialog(TripScenicSpotsActivity.this, R.style.bubbledialog);
			    bubbleDialog.setCanceledOnTouchOutside(true);
			    bubbleDialog.setContentView(bubbleView);
			    Window win = bubbleDialog.getWindow();
			    LayoutParams params = win.getAttributes();
			    // The window gravity set below is TOP | RIGHT, so x is an inset of 13 dp from the
			    // right edge and y drops the bubble just under the title bar.
			    params.x = Utils.dip2px(TripScenicSpotsActivity.this, 13);
			    params.y = layoutTitle.getHeight();
			    win.setAttributes(params);
			    win.setGravity(Gravity.TOP | Gravity.RIGHT);
			    bubbleDialog.show();
			}
		});

		listScenicSpot = (ListView)findViewById(R.id.listScenicSpot);
		listScenicSpot.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The clicked position indexes maps directly, which matches the row order the
				// adapter was built from.
				int spotId = Integer.valueOf(maps.get(arg2).get("SpotId").toString());

				Bundle b = new Bundle();
				b.putInt("SpotId", spotId);

				Intent intent = new Intent(TripScenicSpotsActivity.this, EditScenicSpotActivity.class);
				intent.putExtras(b);
				TripScenicSpotsActivity.this.startActivity(intent);
			}
		});
		listScenicSpot.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
				menu.setHeaderTitle(R.string.title_pleasechoose);
				// The item ids 0 and 1 set here are the cases switched on in
				// onContextItemSelected.
				menu.add(0, 0, 0, getString(R.string.menu_copy));
				menu.add(0, 1, 0, getString(R.string.menu_delete));
			}
		});

		// Created on the UI thread, so the handler runs there and may touch views and dialogs that
		// the worker threads must not.
		handlerProgressDialog = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == 1)
				{
					// When maps is empty, the adapter stays detached, because loadScenicSpots
					// cleared it before the reload.
					if(!maps.isEmpty())
						listScenicSpot.setAdapter(simpleAdapter);
					// Each worker shares the single progressDialog field, which is dismissed here
					// once its code arrives.
					progressDialog.dismiss();
					final String errorText = msg.getData().getString("ErrorText");
					if(errorText != "")
					{
						new AlertDialog.Builder(TripScenicSpotsActivity.this).setCancelable(true).setMessage(errorText)
							.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
					}
				}
				else if(msg.what == 2)
				{
					progressDialog.dismiss();
					final String errorText = msg.getData().getString("ErrorText");
					// After a successful delete (code 2) or paste (code 3), loadScenicSpots runs
					// again so the list shows the change; a failure only shows the message.
					if(errorText != "")
					{
						new AlertDialog.Builder(TripScenicSpotsActivity.this).setCancelable(true).setMessage(errorText)
							.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
					}
					else
						loadScenicSpots();
				}
				else if(msg.what == 3)
				{
					progressDialog.dismiss();
					final String errorText = msg.getData().getString("ErrorText");
					if(errorText != "")
					{
						new AlertDialog.Builder(TripScenicSpotsActivity.this).setCancelable(true).setMessage(errorText)
							.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
					}
					else
						loadScenicSpots();
				}

				super.handleMessage(msg);
			}
		};
	}

	@Override
	protected void onResume() {
		// Reloading on every resume refreshes the list after returning from
		// EditScenicSpotActivity.
		loadScenicSpots();
		super.onResume();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch(item.getItemId())
		{
		case 0:
			{
				AdapterContextMenuInfo info = (AdapterContextMenuInfo)item.getMenuInfo();
				// For a SimpleAdapter the row id equals its position, so info.id can index maps.
				int spotId = Integer.valueOf(maps.get((int)info.id).get("SpotId").toString());
				TravellerApp app = (TravellerApp)getApplication();
				app.setCopySpotId(spotId);
			}
			return true;
		case 1:
			{
				AdapterContextMenuInfo info = (AdapterContextMenuInfo)item.getMenuInfo();
				int spotId = Integer.valueOf(maps.get((int)info.id).get("SpotId").toString());
				deleteScenicSpot(spotId);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	public void onPlayFinish() {
	}

	public void onReceiveAd(Object arg0) {
	}

	public void onFailedToReceiveAd(Object arg0) {
	}

	private void loadScenicSpots() {
		// The dialog is shown and the adapter detached on the UI thread, before the worker
		// rebuilds maps, so the list never reads rows that are being replaced.
		progressDialog = ProgressDialog.show(TripScenicSpotsActivity.this, "", getString(R.string.string_pleasewaitforloadscenicspots), true, false);
		if(simpleAdapter != null)
			listScenicSpot.setAdapter(null);
		new Thread() {
			@Override
			public void run() {
				if(maps != null) {
					maps.clear();
					maps = null;
				}
				// Replaces the previous row list entirely; the adapter built below wraps this new
				// list.
				maps = new ArrayList<Map<String, Object>>();
				List<ScenicSpot> scenicSpots = service.getTripScenicSpots(TripId);
				if(scenicSpots != null) {
					for(ScenicSpot scenicSpot : scenicSpots) {
						int spotId = scenicSpot.getSpotId();
						Bitmap bitmap;
						try {
							if(scenicSpot.getImage() != null && scenicSpot.getImage().length() > 0) {
								if(new File(scenicSpot.getImage()).exists()) {
									BitmapFactory.Options options = new BitmapFactory.Options();
									options.inJustDecodeBounds = true;
									BitmapFactory.decodeFile(scenicSpot.getImage(), options);
									// The sample size shrinks the thumbnail to about 60 pixels on
									// its shorter side. For example, a 1200 x 900 image gives
									// min(20, 15) = 15, so it decodes at about 80 x 60.
									int bi = Math.min((int)(options.outWidth / 60.0f), (int)(options.outHeight / 60.0f));
									// Images under 60 pixels on a side give 0, which is raised to
									// 1, meaning no down-sampling.
									if(bi <= 0)
										bi = 1;
									options.inSampleSize = bi;
									options.inJustDecodeBounds = false;
									bitmap = BitmapFactory.decodeFile(scenicSpot.getImage(), options);
								}
								else
									bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.noimage);
							}
							else
								bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.noimage);
						}
						catch(Exception e) {
							// A spot with no image path, a missing file or a decode error shows
							// the noimage drawable instead.
							bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.noimage);
						}
						String name = scenicSpot.getName();
						String description = scenicSpot.getDescription();
						String charge = scenicSpot.getCharge();
						// The description line joins the description and the charge with "; ".
						// "Old town" and "20" give "Old town; 20", and an empty description leaves
						// just "20".
						if(description != null && description.length() > 0)
							description += "; ";
						else
							description = "";
						description += charge;

						Map<String, Object> map = new HashMap<String, Object>();
						map.put("SpotId", spotId);
						map.put("imgThumb", bitmap);
						map.put("txtName", name);
						map.put("txtDescription", description);

						maps.add(map);
					}
				}
				simpleAdapter = new SimpleAdapter(TripScenicSpotsActivity.this, maps, R.layout.listitem2,
						new String[] {"imgThumb", "txtName", "txtDescription"},
						new int[] {R.id.imgThumb, R.id.txtName, R.id.txtDescription});
				// Only Bitmap values going into ImageViews are bound here. Returning false hands
				// every other column to SimpleAdapter's default text binding.
				simpleAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
					public boolean setViewValue(View view, Object data, String textRepresentation) {
						boolean ret = false;
						if(view instanceof ImageView && data instanceof Bitmap) {
							ImageView iv = (ImageView)view;
							iv.setImageBitmap((Bitmap)data);
							ret = true;
						}
						return ret;
					}
				});
				Bundle data = new Bundle();
				// A null list from the service is reported as a load failure, while an empty list
				// is a normal result with no rows.
				if(scenicSpots == null)
					data.putString("ErrorText", getString(R.string.string_loadscenicspotsfailed));
				else
					data.putString("ErrorText", "");
				Message msg = new Message();
				msg.what = 1;
				msg.setData(data);
				handlerProgressDialog.sendMessage(msg);
			}
		}.start();
	}

	private void deleteScenicSpot(int spotId) {
		final int _spotId = spotId;
		// Deletion is confirmed first; the worker thread and progress dialog start only after the
		// yes button.
		new AlertDialog.Builder(this).setCancelable(true).setMessage(R.string.string_deletescenicspotconfirm)
			.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					progressDialog = ProgressDialog.show(TripScenicSpotsActivity.this, "", getString(R.string.string_pleasewaitfordeletescenicspot), true, false);
					new Thread() {
						@Override
						public void run() {
							Boolean succeed = service.deleteScenicSpot(_spotId);
							Bundle data = new Bundle();
							if(!succeed)
								data.putString("ErrorText", getString(R.string.string_deletescenicspotfailed));
							else
								data.putString("ErrorText", "");
							Message msg = new Message();
							// Code 2 makes the handler reload the list when the delete succeeded.
							msg.what = 2;
							msg.setData(data);
							handlerProgressDialog.sendMessage(msg);
						}
					}.start();
				}
			}).setNegativeButton(R.string.button_no, null).show();
	}
}
