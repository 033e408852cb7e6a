/*
 * Shows the specialty products of one trip as a list with thumbnails, and lets the user add, open,
 * copy, paste and delete them. Each service call runs on a new worker thread, which posts a
 * Message to handlerProgressDialog: what 1 after a load, 2 after a delete, 3 after a paste. On the
 * UI thread the handler closes the shared progressDialog and shows any ErrorText. After a
 * successful delete or paste it reloads the list. The rows live in maps and simpleAdapter, both
 * rebuilt on every load, and a copied product's id waits in the application object until it is
 * pasted.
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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.SimpleAdapter.ViewBinder;
import android.widget.TextView;

import com.dorvotor.android.traveller.R;
import com.dorvotor.android.traveller.models.SpecialtyProduct;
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

public class TripSpecialtyProductsActivity extends Activity {

	//初始参数
	private int actionId = 0;
	/**
	 * Trip whose products are listed; pasted and newly added products are tied to it, and to
	 * actionId.
	 */
	private int tripId = 0;

	//用来调用后台服务
	private TripService service = null;

	//界面布局定义
	private RelativeLayout layoutTitle = null;
	private TextView btnAdd = null;
	private TextView btnMore = null;
	/**
	 * Built anew on each tap of the More button; the Paste and Help handlers cancel it before
	 * acting.
	 */
	private Dialog bubbleDialog = null;
	private View bubbleView = null;
	private Dialog helpDialog = null;
	private View helpView = null;
	private ListView listSpecialtyProduct = null;

	//定义进度条
	private ProgressDialog progressDialog = null;
	/**
	 * Created in onCreate on the UI thread, so handleMessage runs there even when worker threads
	 * send to it; onResume's first load comes after onCreate, so it is already set.
	 */
	private Handler handlerProgressDialog = null;

	//定义列表数据
	private List<Map<String, Object>> maps = null;

	//定义列表适配器
	private SimpleAdapter simpleAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tripspecialtyproducts);

		layoutTitle = (RelativeLayout)findViewById(R.id.relativeLayout1);

		//获取Intent的Bundle
		Intent intent = getIntent();
		// Both ids come from the launching Intent's extras; if there are no extras, b is null and
		// getInt throws a NullPointerException, and a missing key reads as 0.
		Bundle b = intent.getExtras();

		//获取传递过来的参数
		actionId = b.getInt("ActionId");
		tripId = b.getInt("TripId");

		//实例化客户端服务
		service = new TripService(this);

		btnAdd = (TextView)findViewById(R.id.btnAdd);

		// Opens the editor with only ActionId and TripId, which starts a new product, unlike a row
		// tap, which passes only ProductId.
		btnAdd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//准备需要传递的参数
				Bundle b = new Bundle();
				b.putInt("ActionId", actionId);
				b.putInt("TripId", tripId);

				Intent intent = new Intent(TripSpecialtyProductsActivity.this, EditSpecialtyProductActivity.class);
				intent.putExtras(b);

				startActivity(intent);
			}
		});

		btnMore = (TextView)findViewById(R.id.btnMore);

		btnMore.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	// Inflated fresh on each tap, so the listeners below are attached to that new view
            	// every time.
            	bubbleView = getLayoutInflater().inflate(R.layout.tripspecialtyproductsbubblemenu, null);

            	TextView btnPaste = (TextView)bubbleView.findViewById(R.id.btnPaste);

        		btnPaste.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                    	bubbleDialog.cancel();

    					final TravellerApp app = (TravellerApp)getApplication();
    					// Set by the Copy context-menu item; a value of 0 or less means nothing
    					// was copied, so the tap just closes the menu.
    					final int productId = app.getCopyProductId();

    					if(productId <= 0)
    						return;

    					//在此直接出现等待进度条，直到粘贴物产完成
    					progressDialog = ProgressDialog.show(TripSpecialtyProductsActivity.this, "", 
    							getString(R.string.string_pleasewaitforpastespecialtyproduct), true, false);

    					new Thread () {
    						public void run () {
    							// Runs off the UI thread; loads the original product so a copy of
    							// it can be inserted into this trip.
    							SpecialtyProduct specialtyProduct = service.getSpecialtyProduct(productId);

    							String sourceFileName = specialtyProduct.getImage();
    							if(sourceFileName != null && sourceFileName.length() > 0) {
    								// The image file is duplicated so the copy owns its own file;
    								// for "/a/b.jpg" the extension is ".jpg", while a name with no
    								// dot makes substring(-1) throw, which lands in the catch
    								// below.
    								try {
    									//获取源文件的扩展名
    									String ext = sourceFileName.substring(sourceFileName.lastIndexOf("."));

    									//获取将存放的目录
    									String destPath = getFilesDir().getAbsolutePath();

    									//根据外部存储介质的状态确定是否使用系统空间
    									if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    										destPath = Environment.getExternalStorageDirectory().getAbsolutePath() + 
    										File.separator + "Traveller" + File.separator + ".Files";

    									//检测存放目录是否存在
    									//如果目录不存在则自动创建
    									File file = new File(destPath);

    									// The target folder is created on first use, on external
    									// storage when it is mounted and in app-private storage
    									// otherwise.
    									if(!file.exists())
    										file.mkdirs();

    									// A random UUID name stops the copy from overwriting any
    									// existing file, e.g. "<destPath>/<uuid>.jpg".
    									String destFileName = destPath + File.separator + UUID.randomUUID().toString() + ext;

    									// try-with-resources closes both streams even when the
    									// copy fails partway.
    									try(InputStream is = new FileInputStream(sourceFileName);
    											OutputStream os = new FileOutputStream(destFileName)) {
    										byte[] bt = new byte[1024];
    										int c;

    										// Copies in chunks of up to 1024 bytes; read returns
    										// -1 at end of file, which ends the loop.
    										while((c = is.read(bt)) > 0)
    											os.write(bt, 0, c);
    									}

    									specialtyProduct.setImage(destFileName);
    								} catch(Exception ex) {
    									// Any copy failure leaves the pasted product with no
    									// image, so the list shows the noimage placeholder for it.
    									specialtyProduct.setImage("");
    								}
    							}

    							// Overwrites the source's trip and action so the insert attaches
    							// the copy to the trip shown here.
    							specialtyProduct.setActionId(actionId);
    							specialtyProduct.setTripId(tripId);

    							Boolean succeed = service.insertSpecialtyProduct(specialtyProduct);

    							// The copy id is cleared whether or not the insert worked, so each
    							// Copy can be pasted at most once.
    							app.setCopyProductId(0);

    							//生成向界面发送的数据包
    							Bundle data = new Bundle();

    							//报告错误信息
    							if(!succeed) 
        							data.putString("ErrorText", getString(R.string.string_pastespecialtyproductfailed));
    							else
    								data.putString("ErrorText", "");

    							Message msg = new Message();
    							// Code 3 selects the paste branch of handlerProgressDialog.
    							msg.what = 3;
    							msg.setData(data);

    							handlerProgressDialog.sendMessage(msg);
    						}
    					}.start();
                    }
                });

        		TextView btnHelp = (TextView)bubbleView.findViewById(R.id.btnHelp);

        		btnHelp.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                    	bubbleDialog.cancel();

                    	helpView = getLayoutInflater()
                    	.inflate(R.layout.help, null);

                    	//设置帮助信息
                    	TextView txtHelp = (TextView)helpView.findViewById(R.id.txtHelp);
                    	txtHelp.setText(getString(R.string.help_tripspecialtyproducts));

                    	//显示帮助信息
                    	DisplayMetrics dm = new DisplayMetrics();
                    	getWindowManager().getDefaultDisplay().getMetrics(dm);	//获取窗口尺寸信息

                    	helpDialog = new Dialog(TripSpecialtyProductsActivity.this, R.style.helpdialog);
                    	helpDialog.setCanceledOnTouchOutside(true);
                    	helpDialog.setContentView(helpView);

                    	Window win = helpDialog.getWindow();

                    	WindowManager.LayoutParams params = win.getAttributes();
                    	// The help dialog takes 90% of the width and 80% of the height, e.g. 972 x
                    	// 1536 px on a 1080 x 1920 screen.
                    	params.width = (int)(dm.widthPixels * 0.9);
                    	params.height = (int)(dm.heightPixels * 0.8);

                    	win.setAttributes(params);

                    	helpDialog.show();
                    }
                });

           	DisplayMetrics dm = new DisplayMetrics();
           	getWindowManager().getDefaultDisplay().getMetrics(dm);	//获取窗口尺寸信息

           	bubbleDialog = new Dialog(TripSpecialtyProductsActivity.this, R.style.bubbledialog);
           	bubbleDialog.setCanceledOnTouchOutside(true);
           	bubbleDialog.setContentView(bubbleView);

           	Window win = bubbleDialog.getWindow();

           	WindowManager.LayoutParams params = win.getAttributes();
           	//设置右边缘
           	params.x = Utils.dip2px(TripSpecialtyProductsActivity.this, 13);
           	//设置顶部
           	params.y = layoutTitle.getHeight();

           	win.setAttributes(params);
           	win.setGravity(Gravity.TOP | Gravity.RIGHT);

           	bubbleDialog.show();
            }
        });

		//实例化产品列表控件
		listSpecialtyProduct = (ListView)findViewById(R.id.listSpecialtyProduct);

		//设置事件处理器
		listSpecialtyProduct.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				//获取产品编号
				int productId = Integer.valueOf(maps.get(position).get("ProductId").toString());

				Bundle b = new Bundle();
				b.putInt("ProductId", productId);

				Intent intent = new Intent(TripSpecialtyProductsActivity.this, EditSpecialtyProductActivity.class);
				intent.putExtras(b);

				startActivity(intent);
			}
		});

		//设置上下文菜单
		listSpecialtyProduct.setOnCreateContextMenuListener(
				new OnCreateContextMenuListener() {
					@Override
					public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
						menu.setHeaderTitle(R.string.title_pleasechoose); //使用字符串资源
						// Item ids 0 (copy) and 1 (delete) are the cases matched in
						// onContextItemSelected.
						menu.add(0, 0, 0, getString(R.string.menu_copy));
						menu.add(0, 1, 0, getString(R.string.menu_delete));
					}
				}
				);

		//处理进程消息
		handlerProgressDialog = new Handler() {
			// Dispatches on msg.what. Load (1) attaches the adapter only when rows exist. Delete
			// (2) and paste (3) reload the list when ErrorText is empty. Every branch first
			// dismisses the dialog that its action opened.
			@Override
			public void handleMessage(Message msg) {
				//加载指定行程的物产产品
				if(msg.what == 1) {
					//给列表控件指定适配器
					if(!maps.isEmpty())
						listSpecialtyProduct.setAdapter(simpleAdapter);

					//关闭进度条
					progressDialog.dismiss();

					//获取后台传递来的数据包
					String errorText = msg.getData().getString("ErrorText");

					//返回错误则给出提示信息
					if(errorText != "") {
						// The OK button has an empty handler; pressing it only closes the alert.
						new AlertDialog.Builder(TripSpecialtyProductsActivity.this)
						.setCancelable(true)
						.setMessage(errorText)
						.setPositiveButton(R.string.button_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {						
									}
								}
								).show();
					}
				} else
					//删除产品
					if(msg.what == 2) {
						//关闭进度条
						progressDialog.dismiss();

						//获取后台传递来的数据包
						String errorText = msg.getData().getString("ErrorText");

						//返回错误则给出提示信息
						if(errorText != "") {
							new AlertDialog.Builder(TripSpecialtyProductsActivity.this)
							.setCancelable(true)
							.setMessage(errorText)
							.setPositiveButton(R.string.button_ok,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {						
										}
									}
									).show();
						} else
							//重新加载物产列表
							loadSpecialtyProducts();
					} else
						//粘贴产品
						if(msg.what == 3) {
							//关闭进度条
							progressDialog.dismiss();

							//获取后台传递来的数据包
							String errorText = msg.getData().getString("ErrorText");

							//返回错误则给出提示信息
							if(errorText != "") {
								new AlertDialog.Builder(TripSpecialtyProductsActivity.this)
								.setCancelable(true)
								.setMessage(errorText)
								.setPositiveButton(R.string.button_ok,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {						
											}
										}
										).show();
							} else
								//重新加载物产列表
								loadSpecialtyProducts();
						}

				super.handleMessage(msg);
			}
		};
	}

	/**
	 * Reloads every time the activity comes to the front, so products added or edited in the
	 * editor show up on return.
	 */
	@Override
	protected void onResume() {
		//加载指定行程的物产产品
		loadSpecialtyProducts();

		super.onResume();
	}

	public boolean onContextItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case 0:
			//获取当前菜单对应的产品信息
			AdapterView.AdapterContextMenuInfo menuInfo1 = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

			// SimpleAdapter reports each row's position as its id, so menuInfo1.id can index maps.
			int productId1 = Integer.valueOf(maps.get((int)menuInfo1.id).get("ProductId").toString());

			TravellerApp app = (TravellerApp)getApplication();
			// Kept in the application object rather than this activity, so the copied id outlives
			// the screen and can be pasted into another trip's list.
			app.setCopyProductId(productId1);

			return true;
		case 1:
			//获取当前菜单对应的产品信息
			AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

			int productId = Integer.valueOf(maps.get((int)menuInfo.id).get("ProductId").toString());

			//删除产品
			deleteSpecialtyProduct(productId);

			return true;
		}

		return super.onContextItemSelected(item);
	}

	public void onReceiveAd(Object arg0) {
	}

	public void onFailedToReceiveAd(Object arg0) {
	}

	public void onPlayFinish() {
	}

	/**
	 * Shows a progress dialog, then rebuilds maps and simpleAdapter on a worker thread, and
	 * reports back with message 1. The list gets the new adapter only in the handler. Until then
	 * it is detached, so it never shows the list being rebuilt.
	 */
	private void loadSpecialtyProducts() {
		//显示等待进度条
		progressDialog = ProgressDialog.show(this, "", 
				getString(R.string.string_pleasewaitforloadspecialtyproducts), true, false);

		//如果列表适配器存在则先置空
		if(simpleAdapter != null)
			listSpecialtyProduct.setAdapter(null);

		new Thread () {
			public void run () {
				//如果列表数据存在则先释放
				if(maps != null) {
					// The old rows are emptied before maps is replaced by a new list.
					maps.clear();
					maps = null;
				}

				//重新生成maps集合
				maps = new ArrayList<Map<String, Object>>();

				//获取行程的物产产品
				List<SpecialtyProduct> specialtyProducts = service.getTripSpecialtyProducts(tripId);

				// A null result means the service call failed; the list stays empty and the
				// failure text is sent below.
				if(specialtyProducts != null)
					for (SpecialtyProduct specialtyProduct : specialtyProducts) {
						//获取产品编号
						int productId = specialtyProduct.getProductId();

						//获取照片信息
						Bitmap bitmap;

						try {
							if(specialtyProduct.getImage() != null && specialtyProduct.getImage().length() > 0) {
								File file = new File(specialtyProduct.getImage());

								if(file.exists()) {
									//读取图片资源
									//需要做图片采样处理
									BitmapFactory.Options options = new BitmapFactory.Options();
									// A bounds-only decode reads the image size without loading
									// any pixels.
									options.inJustDecodeBounds = true;
									BitmapFactory.decodeFile(specialtyProduct.getImage(), options);

									float srcWidth = options.outWidth;
									float srcHeight = options.outHeight;

									// Sampling keeps roughly the 60 px scale: 2400 x 1800 gives 40
									// and 30, so sampleSize is 30; a 50 x 50 image gives 0, raised
									// to 1, which means no reduction.
									int sampleWidth = (int)(srcWidth / 60);
									int sampleHeight = (int)(srcHeight / 60);

									int sampleSize = Math.min(sampleWidth, sampleHeight);
									if(sampleSize <=0)
										sampleSize = 1;

									options.inSampleSize = sampleSize;
									options.inJustDecodeBounds = false;

									//根据采样结果读出图像数据并加载到程序中
									bitmap = BitmapFactory.decodeFile(specialtyProduct.getImage(), options);
								} else
									bitmap = BitmapFactory.decodeResource(
											getResources(), R.drawable.noimage);
							} else
								bitmap = BitmapFactory.decodeResource(
										getResources(), R.drawable.noimage);
						} catch(Exception ex) {
							// A file that is missing, a path that is empty, or any decode error
							// all fall back to the noimage drawable.
							bitmap = BitmapFactory.decodeResource(
									getResources(), R.drawable.noimage);
						}

						//获取产品名称
						String name = specialtyProduct.getName();
						//获取产品备注
						String description = specialtyProduct.getDescription();
						//获取价格
						String price = specialtyProduct.getPrice();

						//组装备注和价格
						if(description != null && description.length() > 0)
							description += "; ";
						else
							description = "";

						// Joins note and price, e.g. "Fresh tea" and "30" give "Fresh tea; 30",
						// while an empty note gives just "30".
						description += price;

						//生成列表数据包
						Map<String, Object> map = new HashMap<String, Object>();
						// ProductId is not bound to any view; it is stored in the row so taps and
						// menu items can look up the product.
						map.put("ProductId", productId);
						map.put("imgThumb", bitmap);
						map.put("txtName", name);
						map.put("txtDescription", description);

						//将数据包加入到列表集合中
						maps.add(map);
					}

				//获取列表适配器
				simpleAdapter = new SimpleAdapter(TripSpecialtyProductsActivity.this, maps, R.layout.listitem2, 
						new String[] {"imgThumb", "txtName", "txtDescription"}, 
						new int[] {R.id.imgThumb, R.id.txtName, R.id.txtDescription});

				//设置图像转换器
				simpleAdapter.setViewBinder(new ViewBinder() {
					// SimpleAdapter cannot bind a Bitmap itself, so this binder handles
					// Bitmap-into-ImageView and returns false for everything else, leaving text
					// fields to the default binding.
					@Override
					public boolean setViewValue(View view, Object data, String textRepresentation) {
						//判断是否为我们要处理的对象
						if((view instanceof ImageView) && (data instanceof Bitmap)) {
							ImageView iv = (ImageView) view;
							iv.setImageBitmap((Bitmap)data);

							return true;
						} else
							return false;
					}
				});

				//生成向界面发送的数据包
				Bundle data = new Bundle();

				//报告错误信息
				if(specialtyProducts == null) 
					data.putString("ErrorText", getString(R.string.string_loadspecialtyproductsfailed));
				else
					data.putString("ErrorText", "");

				// Code 1 selects the load branch of handlerProgressDialog.
				Message msg = new Message();
				msg.what = 1;
				msg.setData(data);

				handlerProgressDialog.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Deletes only after the user confirms; the No button has a null listener, so it only closes
	 * the dialog.
	 */
	private void deleteSpecialtyProduct(final int productId) {		
		//弹出对话框请求确认
		new AlertDialog.Builder(this)
		.setCancelable(true)
		.setMessage(R.string.string_deletespecialtyproductconfirm)
		.setPositiveButton(R.string.button_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						//在此直接出现等待进度条，直到删除产品完成
						progressDialog = ProgressDialog.show(TripSpecialtyProductsActivity.this, "", 
								getString(R.string.string_pleasewaitfordeletespecialtyproduct), true, false);

						new Thread () {
							public void run () {
								// Runs off the UI thread; the outcome goes back as message 2, and
								// a successful delete triggers a reload there.
								Boolean succeed = service.deleteSpecialtyProduct(productId); 

								//生成向界面发送的数据包
								Bundle data = new Bundle();

								//报告错误信息
								if(!succeed) 
									data.putString("ErrorText", getString(R.string.string_deletespecialtyproductfailed));
								else
									data.putString("ErrorText", "");

								Message msg = new Message();
								msg.what = 2;
								msg.setData(data);

								handlerProgressDialog.sendMessage(msg);
							}
						}.start();
					}
				}
				)
				.setNegativeButton(R.string.button_no,
						null)
						.show();
	}
}
