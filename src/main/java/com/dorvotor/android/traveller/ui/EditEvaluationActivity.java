/*
 * Edits the evaluation text of one trip plan. onCreate loads the Action by the id in the intent
 * extras, shows its evaluation, and wires the save and help buttons. Save requires text that is
 * not blank, stores it on the Action and runs updateAction on a background thread. That thread
 * posts message 1, and the handler on the UI thread closes the progress box, then finishes on
 * success or shows an error. The succeed field carries the result from the thread to the handler.
 */
package com.dorvotor.android.traveller.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvotor.android.traveller.R;
import com.dorvotor.android.traveller.models.Action;
import com.dorvotor.android.traveller.services.ActionService;

/**
 * 
 * 出行评价编辑活动
 *
 */
public class EditEvaluationActivity extends Activity {
	
	/**
	 * Stays 0 when no extras are passed.
	 */
	private int actionId = 0;	//出行计划编号
	
	private ActionService service = null;	//活动服务
	private Action action = null;			//出行计划
	
	private TextView btnSave = null;	//保存按钮
	private TextView btnHelp = null;	//帮助按钮
	
	private ProgressDialog progressDialog = null; //保存进度框
	private Handler handler = null;	//处理器
	
	//评价文本框
	private EditText txtEvaluation = null;
	
	private Dialog helpDialog = null;	//帮助对话框
	private View helpView = null;		//帮助视图
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editevaluation);
		
		//试图获取传递的参数
		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		if (b!=null) {
			actionId = b.getInt("ActionId");
		}
		service = new ActionService(this);
		// The loaded Action is later changed and passed whole to updateAction, so its other fields
		// are written back as they were loaded.
		action = service.getAction(actionId);
		
		//创建处理器
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				//如果正好是保存消息
				if (msg.what==1) {
					// Not null here, since message 1 is sent only by the save thread, which starts
					// after the progress box is created.
					progressDialog.dismiss(); //关闭进度条
					//如果操作失败
					if (!succeed) {
						//弹出提示对话框
						new AlertDialog.Builder(EditEvaluationActivity.this).setCancelable(true).setMessage(R.string.string_saveactionfailed).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								//什么也不做
							}
						}).show();
					}else {
						//关闭当前活动
						EditEvaluationActivity.this.finish();
					}
					
				}
				super.handleMessage(msg);
			}
			
		};
		
		//获取活动评价
		txtEvaluation = (EditText)findViewById(R.id.txtEvaluation);
		txtEvaluation.setText(action.getEvaluation());
		
		//获取保存按钮
		btnSave = (TextView)findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Evaluation is required, and text of spaces only counts as empty.
				String evaluation = txtEvaluation.getText().toString().trim();
				//如果活动评价不为空
				if (evaluation!=null&&evaluation.length()!=0) {
					//活动评价
					action.setEvaluation(evaluation);
					//创建进度条
					progressDialog = ProgressDialog.show(EditEvaluationActivity.this, "", getString(R.string.string_pleasewaitforsave), true, false);
					
					new Thread() {

						@Override
						public void run() {
							// Runs off the UI thread, and its result reaches the handler only
							// through the succeed field.
							succeed = service.updateAction(action);
							//发送完成消息
							Message msg = new Message();
							msg.what = 1;
							handler.sendMessage(msg);
							
						}
						
					}.start();
					
				}else {
					//提示用户输入评价
					new AlertDialog.Builder(EditEvaluationActivity.this).setCancelable(true).setMessage(R.string.string_notenterevaluation).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						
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
				txtHelp.setText(getString(R.string.help_editevaluation));
				//获取屏幕尺寸
				DisplayMetrics dm =new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				//创建对话框
				helpDialog = new Dialog(EditEvaluationActivity.this, R.style.helpdialog);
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
	
	//保存是否成功
	private Boolean succeed = false;
	
}
