/*
 * Lists the fine foods stored for one trip and lets the user add, open, copy, paste and delete
 * them through TripService. The trip and action ids come from the starting intent and are passed
 * on to the edit screen and onto pasted records. Each slow step (loading, deleting, pasting) shows
 * a blocking progress dialog, runs on a new thread, and reports back through handlerProgressDialog
 * with a message code and an ErrorText string that is empty on success. The handler dismisses the
 * dialog on the UI thread and then either shows the error or reloads the list. Copy and paste
 * share state through the application object's copy food id.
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
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dorvotor.android.traveller.R;
import com.dorvotor.android.traveller.models.FineFood;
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

public class TripFineFoodsActivity extends Activity {

	/**
	 * Both ids are read from the "ActionId" and "TripId" extras in onCreate. tripId selects which
	 * records load, and both ids are stamped onto any pasted record and passed to the add screen.
	 */
	private int actionId = 0;
	private int tripId = 0;
	private TripService service = null;
	private RelativeLayout layoutTitle = null;
	private TextView btnAdd = null;
	private TextView btnMore = null;
	private Dialog bubbleDialog = null;
	private View bubbleView = null;
	private Dialog helpDialog = null;
	private View helpView = null;
	private ListView listFineFood = null;
	/**
	 * Only one progress dialog is held at a time. Each background task shows a new one, and the
	 * handler dismisses whichever is current when the task reports back.
	 */
	private ProgressDialog progressDialog = null;
	private Handler handlerProgressDialog = null;
	/**
	 * Holds one row per record, with keys FoodId, imgThumb, txtName and txtDescription. It is
	 * rebuilt from scratch on every loadFineFoods call and read by position for clicks and the
	 * context menu.
	 */
	private List<Map<String, Object>> maps = null;
	private SimpleAdapter simpleAdapter = null;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tripfinefoods);
		layoutTitle = (RelativeLayout) this.findViewById(R.id.relativeLayout1);

		// 加载开始启动时激活的活动的ID
		Intent intent = this.getIntent();
		// The extras are read without a null check, so this screen expects to be started with a
		// bundle holding both ids.
		Bundle b = intent.getExtras();
		actionId = b.getInt("ActionId");
		tripId = b.getInt("TripId");

		// 初始化服务
		service = new TripService(this);

		// 添加信息
		btnAdd = (TextView) this.findViewById(R.id.btnAdd);
		btnAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 打开添加信息窗口
				Bundle b = new Bundle();
				b.putInt("ActionId", actionId);
				b.putInt("TripId", tripId);
				Intent intent = new Intent(TripFineFoodsActivity.this,
						EditFineFoodActivity.class);
				intent.putExtras(b);
				TripFineFoodsActivity.this.startActivity(intent);
			}
		});

		// 更多信息
		btnMore = (TextView) this.findViewById(R.id.btnMore);
		btnMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 弹出菜单
				bubbleView = getLayoutInflater().inflate(
						R.layout.tripfinefoodsbubblemenu, null);

				TextView btnPaste = (TextView) bubbleView
						.findViewById(R.id.btnPaste);
				btnPaste.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						bubbleDialog.cancel();
						TravellerApp app = (TravellerApp) TripFineFoodsActivity.this
								.getApplication();
						// The copy id is set by the Copy context menu item and kept on the
						// application object. Zero means nothing has been copied, so the paste
						// does nothing.
						final int foodId = app.getCopyFoodId();
						if (foodId > 0) {
							// 等待...
							progressDialog = ProgressDialog
									.show(TripFineFoodsActivity.this,
											"",
											getString(R.string.string_pleasewaitforpastefinefood),
											true, false);
							// Pasting runs off the UI thread. It reads the copied record,
							// duplicates its image file, inserts the record under this trip, then
							// posts code 3.
							new Thread() {
								public void run() {
									FineFood fineFood = service
											.getFineFood(foodId);
									String source = fineFood.getImage();
									if ((source != null)
											&& (source.length() > 0)) {
										try {
											// The extension keeps everything from the last dot, so
											// "/x/a.jpg" gives ".jpg". A path with no dot makes
											// substring(-1) throw, and the catch below then clears
											// the image.
											String ext = source
													.substring(source
															.lastIndexOf("."));
											String path = getFilesDir()
													.getAbsolutePath();
											// Copies go to Traveller/.Files on external storage
											// when it is mounted, and otherwise to the app's
											// internal files directory.
											String state = Environment
													.getExternalStorageState();
											if (Environment.MEDIA_MOUNTED
													.equals(state)) {
												path = Environment
														.getExternalStorageDirectory()
														.getAbsolutePath()
														+ File.separator
														+ "Traveller"
														+ File.separator
														+ ".Files";
											}
											File file = new File(path);
											if (!file.exists()) {
												file.mkdirs();
											}
											// A random UUID name means the pasted record points at
											// a file separate from the source record's file.
											String dest = path
													+ File.separator
													+ UUID.randomUUID()
															.toString() + ext;
											try (InputStream is = new FileInputStream(
													source);
													OutputStream os = new FileOutputStream(
															dest)) {
												byte[] bt = new byte[1024];
												// read returns -1 at end of stream. Both streams are
												// closed however the copy ends, and the new path is
												// stored only when the copy reaches the end.
												while (true) {
													int c = is.read(bt);
													if (c > 0) {
														os.write(bt, 0, c);
													} else {
														fineFood.setImage(dest);
														break;
													}
												}
											}
										} catch (Exception e) {
											// On any failure, such as a missing source file, the
											// pasted record is left with no image rather than the
											// source path or a partly written copy.
											fineFood.setImage("");
										}
									}
									fineFood.setActionId(actionId);
									fineFood.setTripId(tripId);
									Boolean succeed = service
											.insertFineFood(fineFood);
									// The copy id is cleared whether or not the insert succeeded,
									// so a second paste needs a new Copy.
									app.setCopyFoodId(0);

									Bundle data = new Bundle();
									if (!succeed) {
										data.putString(
												"ErrorText",
												getString(R.string.string_pastefinefoodfailed));
									} else {
										data.putString("ErrorText", "");
									}
									Message msg = new Message();
									msg.what = 3;
									msg.setData(data);
									handlerProgressDialog.sendMessage(msg);
								}
							}.start();
						}
					}
				});

				TextView btnHelp = (TextView) bubbleView
						.findViewById(R.id.btnHelp);
				btnHelp.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						bubbleDialog.cancel();
						helpView = getLayoutInflater().inflate(R.layout.help,
								null);
						TextView txtHelp = (TextView) helpView
								.findViewById(R.id.txtHelp);
						txtHelp.setText(getString(R.string.help_tripfinefoods));
						DisplayMetrics dm = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(dm);
						helpDialog = new Dialog(TripFineFoodsActivity.this,
								R.style.helpdialog);
						helpDialog.setCanceledOnTouchOutside(true);
						helpDialog.setContentView(helpView);
						Window win = helpDialog.getWindow();
						WindowManager.LayoutParams params = win.getAttributes();
						// The help dialog is sized to 90% of the screen width and 80% of its
						// height; a 1080 by 1920 pixel screen gives 972 by 1536.
						params.width = (int) (dm.widthPixels * 0.9);
						params.height = (int) (dm.heightPixels * 0.8);
						win.setAttributes(params);
						helpDialog.show();
					}
				});

				// 屏幕尺寸
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);

				bubbleDialog = new Dialog(TripFineFoodsActivity.this,
						R.style.bubbledialog);
				bubbleDialog.setCanceledOnTouchOutside(true);
				bubbleDialog.setContentView(bubbleView);

				Window win = bubbleDialog.getWindow();
				WindowManager.LayoutParams params = win.getAttributes();
				// With TOP|RIGHT gravity, x is the offset in from the right edge (13 dp converted
				// to pixels). y places the bubble just below the title layout, whose height is
				// read at press time, after layout.
				params.x = Utils.dip2px(TripFineFoodsActivity.this, 13);
				params.y = layoutTitle.getHeight();
				win.setAttributes(params);
				win.setGravity(Gravity.TOP | Gravity.RIGHT);

				bubbleDialog.show();
			}
		});

		// 初始化列表
		listFineFood = (ListView) findViewById(R.id.listFineFood);

		// 添加列表项点击事件
		listFineFood.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 打开编辑窗口
				int foodId = Integer.valueOf(maps.get(position).get("FoodId")
						.toString());
				Bundle b = new Bundle();
				b.putInt("FoodId", foodId);
				Intent intent = new Intent(TripFineFoodsActivity.this,
						EditFineFoodActivity.class);
				intent.putExtras(b);
				TripFineFoodsActivity.this.startActivity(intent);
			}
		});

		// 添加列表项上下文菜单
		listFineFood.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				// Item ids 0 (copy) and 1 (delete) are the cases handled in onContextItemSelected.
				menu.setHeaderTitle(R.string.title_pleasechoose);
				menu.add(0, 0, 0,
						getString(R.string.menu_copy));
				menu.add(0, 1, 0,
						getString(R.string.menu_delete));
			}
		});

		// 创建处理
		handlerProgressDialog = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					// 添加列表内容
					if (!(maps.isEmpty())) {
						listFineFood.setAdapter(simpleAdapter);
					}
					// 取消等待
					progressDialog.dismiss();

					// 获取错误消息
					String errorText = msg.getData().getString("ErrorText");
					// A non-empty ErrorText carries the failure message set by the worker; success
					// sends an empty string.
					if (errorText != "") {
						// 弹出加载列表失败信息
						new AlertDialog.Builder(TripFineFoodsActivity.this)
								.setCancelable(true)
								.setMessage(errorText)
								.setPositiveButton(R.string.button_ok,
										new DialogInterface.OnClickListener() {

											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										}).show();
					}
				} else if (msg.what == 2) {
					// 取消等待
					progressDialog.dismiss();

					// 获取错误消息
					String errorText = msg.getData().getString("ErrorText");
					// After a successful delete, the list is rebuilt from storage rather than the
					// row being removed locally.
					if (errorText != "") {
						// 弹出删除信息失败信息
						new AlertDialog.Builder(TripFineFoodsActivity.this)
								.setCancelable(true)
								.setMessage(errorText)
								.setPositiveButton(R.string.button_ok,
										new DialogInterface.OnClickListener() {

											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										}).show();
					} else {
						// 重新加载列表内容
						loadFineFoods();
					}
				} else if (msg.what == 3) {
					// 取消等待
					progressDialog.dismiss();

					// 获取错误消息
					String errorText = msg.getData().getString("ErrorText");
					if (errorText != "") {
						// 弹出粘贴信息失败信息
						new AlertDialog.Builder(TripFineFoodsActivity.this)
								.setCancelable(true)
								.setMessage(errorText)
								.setPositiveButton(R.string.button_ok,
										new DialogInterface.OnClickListener() {

											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										}).show();
					} else {
						// 重新加载列表内容
						loadFineFoods();
					}
				}
				super.handleMessage(msg);
			}
		};
	}

	@Override
	protected void onResume() {
		// 加载特产信息
		loadFineFoods();
		super.onResume();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case 0: {
			// For SimpleAdapter the row id equals the position, so info.id indexes maps directly.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			int foodId = Integer.valueOf(maps.get((int) info.id).get("FoodId")
					.toString());
			TravellerApp app = (TravellerApp) TripFineFoodsActivity.this
					.getApplication();
			// Copy only records the id on the application object; the record itself is read when
			// Paste is chosen.
			app.setCopyFoodId(foodId);
		}
			break;
		case 1: {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			int foodId = Integer.valueOf(maps.get((int) info.id).get("FoodId")
					.toString());
			deleteFineFood(foodId);
		}
			break;
		default:
			result = super.onContextItemSelected(item);
			break;
		}
		return result;
	}

	private void loadFineFoods() {
		// 等待...
		progressDialog = ProgressDialog.show(this, "",
				getString(R.string.string_pleasewaitforloadfinefoods), true,
				false);
		// The old adapter is detached before the background thread clears and replaces maps, so
		// the list does not draw from a list that is being emptied.
		if (simpleAdapter != null) {
			listFineFood.setAdapter(null);
		}
		new Thread() {
			public void run() {
				// 创建新的列表内容
				if (maps != null) {
					maps.clear();
					maps = null;
				}
				maps = new ArrayList<Map<String, Object>>();
				List<FineFood> fineFoods = service.getTripFineFoods(tripId);
				if (fineFoods != null) {
					for (FineFood fineFood : fineFoods) {
						int foodId = fineFood.getFoodId();
						Bitmap bitmap = null;
						try {
							if ((fineFood.getImage() != null)
									&& (fineFood.getImage().length() > 0)) {
								File file = new File(fineFood.getImage());
								if (file.exists()) {
									BitmapFactory.Options options = new BitmapFactory.Options();
									// This first decode only reads the image size into options,
									// without allocating pixels.
									options.inJustDecodeBounds = true;
									BitmapFactory.decodeFile(
											fineFood.getImage(), options);
									// Sampling aims at thumbnails of about 60 pixels by taking the
									// smaller of width/60 and height/60 as the sample size. A 1200
									// by 900 image gives 20 and 15, so 15. A 50 by 40 image gives
									// 0, which is raised to 1, meaning no reduction.
									int biWidth = (int) ((float) options.outWidth / 60.0F);
									int biHeight = (int) ((float) options.outHeight / 60.0F);
									int bi = (biWidth > biHeight) ? biHeight
											: biWidth;
									options.inSampleSize = (bi > 0) ? bi : 1;
									options.inJustDecodeBounds = false;
									bitmap = BitmapFactory.decodeFile(
											fineFood.getImage(), options);
								} else {
									// A missing file, an empty path or any decode error all fall
									// back to the bundled noimage drawable.
									bitmap = BitmapFactory.decodeResource(
											getResources(), R.drawable.noimage);
								}
							} else {
								bitmap = BitmapFactory
										.decodeResource(getResources(),
												R.drawable.noimage);
							}
						} catch (Exception e) {
							bitmap = BitmapFactory.decodeResource(getResources(),
									R.drawable.noimage);
						}
						String name = fineFood.getName();
						String description = fineFood.getDescription();
						String price = fineFood.getPrice();
						// The second line joins description and price, so "Spicy" and "12" give
						// "Spicy; 12". With no description, the line shows the price alone.
						if ((description != null) && (description.length() > 0)) {
							description = description + "; ";
						} else {
							description = "";
						}
						description = description + price;

						Map<String, Object> map = new HashMap<String, Object>();
						map.put("FoodId", foodId);
						map.put("imgThumb", bitmap);
						map.put("txtName", name);
						map.put("txtDescription", description);
						maps.add(map);
					}
				}
				simpleAdapter = new SimpleAdapter(TripFineFoodsActivity.this,
						maps, R.layout.listitem2, new String[] { "imgThumb",
								"txtName", "txtDescription" }, new int[] {
								R.id.imgThumb, R.id.txtName,
								R.id.txtDescription });
				// SimpleAdapter's own binding puts only resource ids or text into an ImageView.
				// This binder therefore sets Bitmap values itself, and returns false for the text
				// fields to keep the default binding.
				simpleAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {

					public boolean setViewValue(View view, Object data,
							String textRepresentation) {
						if ((view instanceof ImageView)
								& (data instanceof Bitmap)) {
							ImageView iv = (ImageView) view;
							Bitmap bm = (Bitmap) data;
							iv.setImageBitmap(bm);
							return true;
						} else {
							return false;
						}
					}
				});

				Bundle data = new Bundle();
				// Only a null result from the service counts as a failure; a trip with no records
				// loads as an empty list with no error.
				if (fineFoods == null) {
					data.putString("ErrorText",
							getString(R.string.string_loadfinefoodsfailed));
				} else {
					data.putString("ErrorText", "");
				}
				Message msg = new Message();
				msg.what = 1;
				msg.setData(data);
				handlerProgressDialog.sendMessage(msg);
			}
		}.start();
	}

	private void deleteFineFood(final int foodId) {
		// Deletion waits for Yes in a confirmation dialog; No just closes it.
		new AlertDialog.Builder(this)
				.setCancelable(true)
				.setMessage(R.string.string_deletefinefoodconfirm)
				.setPositiveButton(R.string.button_yes,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								// 等待...
								progressDialog = ProgressDialog
										.show(TripFineFoodsActivity.this,
												"",
												getString(R.string.string_pleasewaitfordeletefinefood),
												true, false);
								new Thread() {
									public void run() {
										// The delete runs off the UI thread and reports with code
										// 2; on success the handler reloads the list.
										Boolean succeed = service
												.deleteFineFood(foodId);
										Bundle data = new Bundle();
										if (!succeed) {
											data.putString(
													"ErrorText",
													getString(R.string.string_deletefinefoodfailed));
										} else {
											data.putString("ErrorText", "");
										}
										Message msg = new Message();
										msg.what = 2;
										msg.setData(data);
										handlerProgressDialog.sendMessage(msg);
									}
								}.start();
							}
						}).setNegativeButton(R.string.button_no, null).show();
	}

	public void onReceiveAd(Object ad) {
	}

	public void onFailedToReceiveAd(Object ad) {
	}

	public void onPlayFinish() {
	}

}
