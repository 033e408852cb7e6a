/*
 * Edits one equipment record of a trip plan. onCreate loads the record by the ids in the intent
 * extras, or starts a new one for the plan when none is found, then fills the form and wires the
 * quantity, image, save and help handlers. A picked image is copied into storage under a random
 * name and held in `image` until save. Save copies the form into the Equipment, runs insert or
 * update on a background thread, and posts message 1 to the handler, which closes the progress box
 * and then finishes or shows an error. The fields image, oldImage and succeed are shared by the
 * picker, the save thread, the handler and onDestroy, which between them decide which copied file
 * is deleted.
 */
package com.dorvotor.android.traveller.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvotor.android.traveller.R;
import com.dorvotor.android.traveller.models.Equipment;
import com.dorvotor.android.traveller.services.EquipmentService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Locale;
import java.util.UUID;

/**
 * 
 * 装备编辑活动
 *
 */
public class EditEquipmentActivity extends Activity {
	
	/**
	 * Both ids stay 0 when the extras lack them, and equipmentId 0 is what makes save call insert
	 * instead of update.
	 */
	private int actionId = 0;			//出行计划编号
	private int equipmentId = 0;		//装备编号
	
	private EquipmentService service = null;	//装备服务
	/**
	 * Loaded in onCreate, changed by the save button, then handed whole to the service on the
	 * worker thread.
	 */
	private Equipment equipment = null;			//装备
	
	private TextView btnSave = null;	//保存按钮
	private TextView btnHelp = null;	//帮助按钮
	
	/**
	 * Created only when a save starts; onDestroy reads whether it is still showing to tell whether
	 * a save is in progress.
	 */
	private ProgressDialog progressDialog = null; //保存进度框
	/**
	 * Built in onCreate on the main thread, so message 1 from the save thread is handled on the UI
	 * thread, where dialogs and finish may be called.
	 */
	private Handler handler = null;	//处理器
	
	//各部分文本框
	private EditText txtName = null;
	private EditText txtSpecModel = null;
	private EditText txtBrand = null;
	private EditText txtPrice = null;
	private EditText txtQuantity = null;
	//数量改变事件监听器
	private TextWatcher textWatcherQuantity = null;
	private EditText txtAmount = null;
	private EditText txtPurchaseLocation = null;
	
	private Button btnBrowseImages = null;//浏览图片按钮
	private ImageView imgThumb = null;	//缩略图控件
	
	private Dialog helpDialog = null;	//帮助对话框
	private View helpView = null;		//帮助视图
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editequipment);
		
		//试图获取传递的参数
		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		// With no extras both ids stay 0 and a new record for plan 0 is prepared.
		if (b!=null) {
			actionId = b.getInt("ActionId");
			equipmentId = b.getInt("EquipmentId");
		}
		service = new EquipmentService(this);
		equipment = service.getEquipment(equipmentId);	//获取装备
		//如果没有相应的装备
		if (equipment==null) {
			// A new record is tied to the plan from the extras, so the insert stores it under that
			// plan.
			equipment = new Equipment();
			equipment.setActionId(actionId);
		}
		
		//创建处理器
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// A screen destroyed while its save ran (rotated or left) shows nothing. onDestroy
				// left the picked copy to that save, so a failed save deletes it here.
				if (isDestroyed()) {
					if (!succeed && image != null) {
						new File(image).delete();
					}
					return;
				}
				//如果正好是保存消息
				if (msg.what==1) {
					// Not null here, because message 1 is sent only by the save thread, which
					// starts after the progress box is created.
					progressDialog.dismiss(); //关闭进度条
					//如果操作失败
					if (!succeed) {
						//弹出提示对话框
						new AlertDialog.Builder(EditEquipmentActivity.this).setCancelable(true).setMessage(R.string.string_saveequipmentfailed).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								//什么也不做
							}
						}).show();
					}else {
						//关闭当前活动
						EditEquipmentActivity.this.finish();
					}
					
				}
				super.handleMessage(msg);
			}
			
		};
		
		//获取各部分文本框
		txtName = (EditText)findViewById(R.id.txtName);
		txtName.setText(equipment.getName());
		txtSpecModel = (EditText)findViewById(R.id.txtSpecModel);
		txtSpecModel.setText(equipment.getSpecModel());
		txtBrand = (EditText)findViewById(R.id.txtBrand);
		txtBrand.setText(equipment.getBrand());
		txtPrice = (EditText)findViewById(R.id.txtPrice);
		if (equipment.getPrice()!=null) {
			// Locale.US keeps "." as the decimal mark so the same text parses back on save; for
			// example 12.5 shows as 12.50.
			txtPrice.setText(String.format(Locale.US, "%.2f", equipment.getPrice()));
		}
		txtQuantity = (EditText)findViewById(R.id.txtQuantity);
		// A quantity of 0 or less leaves the box empty rather than showing 0.
		if (equipment.getQuantity()>0) {
			txtQuantity.setText(String.valueOf(equipment.getQuantity()));
		}
		textWatcherQuantity = new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				//计算数量和价格
				double price = 0;
				int quantity = 0;
				// Only quantity edits recompute the amount; price edits do not. Example: price
				// 12.50 and quantity 3 give 37.50. Text that is no number leaves the amount as it is.
				try {
					// An empty box counts as 0, so the product is 0 and the amount box is left
					// unchanged.
					if (txtPrice.getText().toString().trim().length()>0) {
						price = Double.valueOf(txtPrice.getText().toString().trim());
					}
					if (txtQuantity.getText().toString().trim().length()>0) {
						quantity = Integer.valueOf(txtQuantity.getText().toString().trim());
					}
				} catch (NumberFormatException e) {
					return;
				}
				double amount = price*quantity;
				// A zero product leaves whatever amount is already in the box, so a typed amount
				// survives clearing the quantity.
				if (amount>0){
					txtAmount.setText(String.format(Locale.US, "%.2f",amount));
				}
			}
			
		};
		//添加到文本控件
		txtQuantity.addTextChangedListener(textWatcherQuantity);
		txtAmount = (EditText)findViewById(R.id.txtAmount);
		if (equipment.getAmount()!=null) {
			txtAmount.setText(String.format(Locale.US, "%.2f", equipment.getAmount()));
		}
		txtPurchaseLocation = (EditText)findViewById(R.id.txtPurchaseLocation);
		txtPurchaseLocation.setText(equipment.getPurchaseLocation());
		//获取浏览图片按钮
		btnBrowseImages = (Button)findViewById(R.id.btnBrowseImages);
		//添加事件监听器
		btnBrowseImages.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//创建浏览图片的意图
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// Request code 1 is the one onActivityResult matches.
				startActivityForResult(intent,1);//打开浏览图片意图
			}
		});
		imgThumb = (ImageView)findViewById(R.id.imgThumb);
		//尝试显示图片
		if (equipment.getImage()!=null&&equipment.getImage().length()>0) {
			try {
				// If the stored image cannot be shown, the thumbnail stays empty and editing goes
				// on.
				Bitmap bitmap = BitmapFactory.decodeFile(equipment.getImage());
				imgThumb.setImageBitmap(bitmap);
			} catch (Exception e) {
				
			}
		}
		//图片点击事件
		imgThumb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//首先由还没保存的图片放大
				if (image!=null&&image.length()>0) {
					//创建参数和意图
					Bundle b = new Bundle();
					b.putString("Image", image);
					Intent intent = new Intent(EditEquipmentActivity.this, ImageZoomActivity.class);
					intent.putExtras(b);
					//打开意图
					startActivity(intent);
				}else
				//再由保存的图片放大
				if (equipment.getImage()!=null&&equipment.getImage().length()>0) {
					//创建参数和意图
					Bundle b = new Bundle();
					b.putString("Image", equipment.getImage());
					Intent intent = new Intent(EditEquipmentActivity.this, ImageZoomActivity.class);
					intent.putExtras(b);
					//打开意图
					startActivity(intent);
				}
				
			}
		});
		
		//获取保存按钮
		btnSave = (TextView)findViewById(R.id.btnSave);
		//添加事件监听器
		btnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Name is the only required field, and a name of spaces only counts as empty.
				String name = txtName.getText().toString().trim();
				//如果名称不为空
				if (name!=null&&name.length()!=0) {
					//各部分赋值
					equipment.setName(name);
					equipment.setSpecModel(txtSpecModel.getText().toString().trim());
					equipment.setBrand(txtBrand.getText().toString().trim());
					// Empty boxes become zero. If a parse fails, nothing is saved, although the
					// name, spec and brand already set stay on the in-memory record.
					try {
						BigDecimal price = BigDecimal.ZERO;
						if (txtPrice.getText().toString().trim().length()>0) {
							price = new BigDecimal(txtPrice.getText().toString().trim());
						}
						equipment.setPrice(price);
						int quantity = 0;
						if (txtQuantity.getText().toString().trim().length()>0) {
							quantity = Integer.valueOf(txtQuantity.getText().toString().trim());
						}
						equipment.setQuantity(quantity);
						BigDecimal amount = BigDecimal.ZERO;
						if (txtAmount.getText().toString().trim().length()>0) {
							amount = new BigDecimal(txtAmount.getText().toString().trim());
						}
						equipment.setAmount(amount);
					} catch (NumberFormatException e) {
						//不是数字（如只有"."或"12,5"）时提示用户输入金额
						new AlertDialog.Builder(EditEquipmentActivity.this).setCancelable(true).setMessage(R.string.string_notenteramount).setPositiveButton(R.string.button_ok, null).show();
						return;
					}
					equipment.setPurchaseLocation(txtPurchaseLocation.getText().toString().trim());
					
					//记录旧照片位置
					oldImage = equipment.getImage();
					//如果照片有更改
					if (image!=null&&image.length()>0) {
						//保存新照片位置
						equipment.setImage(image);
					}
					
					//创建进度条
					progressDialog = ProgressDialog.show(EditEquipmentActivity.this, "", getString(R.string.string_pleasewaitforsave), true, false);
					
					// The service call runs off the UI thread. It writes succeed and oldImage,
					// which the handler and onDestroy read afterwards.
					new Thread() {

						@Override
						public void run() {
							//如果是新装备
							if (equipmentId==0) {
								// The equipmentId from the extras, not the record's own id,
								// chooses between insert and update.
								succeed = service.insertEquipment(equipment);
							}else {	//更新装备
								succeed = service.updateEquipment(equipment);
							}
							//如果失败
							if (!succeed) {
								// Restoring keeps the in-memory record matching the stored one,
								// while the new copy stays in `image` for a retry or for onDestroy
								// to delete.
								equipment.setImage(oldImage);//恢复旧图片
								oldImage = null;
							}else {
								//如果更新了照片，则删除旧照片
								if (image!=null&&image.length()>0&&oldImage!=null&&oldImage.length()>0) {
									try {
										File file = new File(oldImage);
										if (file.exists()) {
											file.delete();
										}
									} catch (Exception e) {
										
									}
									oldImage = null;
								}
							}
							//发送完成消息
							Message msg = new Message();
							msg.what = 1;
							// Message 1 is the only value of what that the handler acts on.
							handler.sendMessage(msg);
							
						}
						
					}.start();
					
				}else {
					//提示用户输入名称
					new AlertDialog.Builder(EditEquipmentActivity.this).setCancelable(true).setMessage(R.string.string_notentername).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//什么都不做
						}
					}).show();
				}
				
			}

		});
		//获取帮助按钮
		btnHelp = (TextView)findViewById(R.id.btnHelp);
		//添加事件监听器
		btnHelp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//填装对话框视图
				helpView = getLayoutInflater().inflate(R.layout.help,null);
				//添加帮助信息
				TextView txtHelp = (TextView)helpView.findViewById(R.id.txtHelp);
				txtHelp.setText(getString(R.string.help_editequipment));
				//获取屏幕尺寸
				DisplayMetrics dm =new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				//创建对话框
				helpDialog = new Dialog(EditEquipmentActivity.this, R.style.helpdialog);
				helpDialog.setCanceledOnTouchOutside(true);
				helpDialog.setContentView(helpView);
				Window win = helpDialog.getWindow();
				WindowManager.LayoutParams params = win.getAttributes();
				// The help dialog takes 90% of the screen width and 80% of its height; for example
				// 1080x1920 gives 972x1536.
				params.width = (int)(dm.widthPixels*0.9);
				params.height = (int)(dm.heightPixels*0.8);
				win.setAttributes(params);
				helpDialog.show();	//显示对话框
			}
	    });
		
     }
	
	//旧照片路径
	private String oldImage = null;
	/**
	 * Path of the copied pick not yet saved; it stays null until a pick succeeds.
	 */
	private String image = null;	//照片路径
	
	//保存是否成功
	private Boolean succeed = false;
	
	//响应活动结果
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//如果正好是浏览图片意图
		if (resultCode==RESULT_OK&&requestCode==1) {
			try {
				//获取照片的Uri地址
				Uri uri = data.getData();
				//获取图片
				Bitmap bitmap;
				// Decoding uses up this stream, so the copy below opens the URI a second time.
				try (InputStream in = getContentResolver().openInputStream(uri)) {
					bitmap = BitmapFactory.decodeStream(in);
				}
				//查询照片文件名（扩展名取自显示名，文件本身经由Uri读取）
				Cursor cursor = getContentResolver().query(uri, null, null, null, null);
				cursor.moveToFirst();
				String source = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
				cursor.close();
				// The extension comes from the display name, so "IMG_1.jpg" gives ".jpg". A name
				// with no dot makes substring throw, and the pick then fails with the dialog
				// below.
				String ext = source.substring(source.lastIndexOf("."));
				//定义目标文件夹
				String path = getFilesDir().getAbsolutePath();
				// External storage is used when it is mounted; otherwise the copy goes to the
				// app's internal files directory.
				if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
					path = Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"Traveller"+File.separator+".Files";
				}
				//如果目标文件夹不存在
				File file = new File(path);
				if (!file.exists()) {
					file.mkdirs();
				}
				//定义目标文件
				String target = path+File.separator+UUID.randomUUID().toString()+ext;
				//复制源文件到目标文件
				try (InputStream is = getContentResolver().openInputStream(uri); OutputStream os = new FileOutputStream(target)) {
					byte[] bt = new byte[1024];
					int c = 0;
					// Copies in 1024-byte chunks until read returns -1 at end of stream.
					while ((c = is.read(bt))>0) {
						os.write(bt, 0, c);
					}
				}
				//复制成功后才删除已保存的图片并改用新图片
				if (image!=null&&image.length()>0) {
					File old = new File(image);
					if (old.exists()) {
						old.delete();
					}
				}
				image = target;
				//设置新图片
				imgThumb.setImageBitmap(bitmap);
				
			} catch (Exception e) {
				//弹出消息对话框
				new AlertDialog.Builder(this).setCancelable(true).setMessage(R.string.string_chooseimagefailed).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						//什么都不做
					}
				}).show();
			}
				
		}
		// Called for every result, including cancelled picks and other request codes.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		//如果保存不成功则删除新图片；仍在保存时只关闭进度框，由处理器在保存失败时删除
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		} else if (!succeed){
			if (image!=null&&image.length()>0) {
				try {
					File file = new File(image);
					if (file.exists()) {
						file.delete();
					}
				} catch (Exception e) {
					
				}
			}
		}
		super.onDestroy();
	}
	
}
