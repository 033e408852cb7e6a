/*
 * Lets the user edit a trip's diary and share it as a series of microblog posts. Pictures are
 * stored inline in the diary text as "[img:path]" tags and are shown in the editor as image spans.
 * onCreate loads the trip whose id comes in the intent, rebuilds the editor text from the stored
 * diary, and wires the save, menu, insert-picture, share and help buttons. Saving and sharing run
 * on background threads and report back through one Handler, whose message codes 1 to 4 drive the
 * wait, progress and result dialogs. Those threads share succeed, progress, cancelShare and oAuth
 * with the UI thread. A picked picture and an authorised account come back through
 * onActivityResult, with request codes 1 and 2.
 */
package com.dorvotor.android.traveller.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvotor.android.traveller.R;
import com.dorvotor.android.traveller.models.Trip;
import com.dorvotor.android.traveller.services.TripService;
import com.tencent.weibo.api.TAPI;
import com.tencent.weibo.oauthv1.OAuthV1;
import com.tencent.weibo.oauthv1.OAuthV1Client;
import com.tencent.weibo.webview.OAuthV1AuthorizeWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Edit a trip diary activity
 */
public class EditDiaryActivity extends Activity
{
    /**
     * Id of the trip being edited, read from the "TripId" extra. It stays 0 when the intent
     * carries no extras, and it is the key for the diary and microblog updates.
     */
    private int tripId = 0;
    private TripService service = null;
    /**
     * Trip loaded in onCreate. When it or its diary is null, the editor starts empty. The share
     * thread reads its comma-separated microblog ids and replaces them in memory.
     */
    private Trip trip = null;
    /**
     * Title bar. Its measured height places the menu bubble just below it.
     */
    private RelativeLayout layoutTitle = null;
    private TextView btnSave = null;
    private TextView btnMore = null;
    /**
     * Editor holding the diary. Picture tags sit in it as plain text covered by ImageSpans, so
     * getText().toString() returns the tags with their full paths.
     */
    private EditText txtDiary = null;
    private Dialog bubbleDialog = null;
    private View bubbleView = null;
    private Dialog helpDialog = null;
    private View helpView = null;
    private ProgressDialog progressDialog = null;
    private Handler handler = null;
    private Dialog shareDialog = null;
    private ProgressBar progressBar = null;
    /**
     * Paths of every picture shown at load or inserted during this visit. After a successful save,
     * the file of any path no longer tagged in the saved text is deleted.
     */
    private List<String> listImage = null;
    /**
     * Save result. The save thread writes it before sending message 1, and the handler reads it
     * when that message arrives.
     */
    private Boolean succeed = false;
    /**
     * OAuth state. It passes through the request-token call, the authorize screen and the
     * access-token call, and is then used by every API call of the share thread.
     */
    private OAuthV1 oAuth;
    /**
     * Set by the share dialog's cancel button. The share thread checks it before each post and,
     * once it is set, deletes what it has already posted in that run.
     */
    private boolean cancelShare = false;
    /**
     * Percentage shown by the share progress bar. The share thread writes it just before sending
     * message 2 or 3.
     */
    private int progress = 0;
    
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle arg0)
    {
        super.onCreate(arg0);
        // The layout must be set before any findViewById call in this method can return a view.
        setContentView(R.layout.editdiary);
        layoutTitle = (RelativeLayout) findViewById(R.id.relativeLayout1);
        // get the intent
        Intent intent = getIntent();
        // Extras are null when the activity is started without any, so tripId keeps its default of
        // 0.
        Bundle b = intent.getExtras();
        if (b != null)
        {
            tripId = b.getInt("TripId");
        }
        // get the trip entity
        service = new TripService(this);
        // The same service instance is used later by the save thread and the share thread.
        trip = service.getTrip(tripId);
        listImage = new ArrayList<String>();
        txtDiary = (EditText) findViewById(R.id.txtDiary);
        // check whether trip is not null
        if (trip != null && trip.getDiary() != null)
        {
            // Walks the stored diary one character at a time. Plain characters are appended as
            // they are, and each bracketed run is either turned into a picture or appended
            // literally. For example, "Hi[img:/a.jpg]!" appends "Hi", then a span for /a.jpg, then
            // "!".
            String diary = trip.getDiary();
        	line: for (int position = 0; position < diary.length(); position ++)
        	{
        		String str = diary.substring(position, position + 1);
        		if (str.compareTo("[") == 0)
        		{
        			// i is declared outside the inner loop so the check after it can tell whether
        			// a closing bracket was found, which is when i reaches the diary length.
        			int i;
        			for (i = position + 1; i < diary.length(); i ++)
        			{
        				String tempStr = diary.substring(i, i + 1);
        				if (tempStr.compareTo("[") == 0)
        				{
        					// A second '[' before any ']' means the earlier one opens nothing. The
        					// text from it up to here is appended literally and the tag is read
        					// from the new bracket instead. For example, "a[b[img:x]" appends "[b"
        					// and then reads "img:x" as the tag.
        					txtDiary.append(diary.substring(position, i));
        					position = i;
        				}
        				else if (tempStr.compareTo("]") == 0)
        				{
        					String temp = diary.substring(position + 1, i);
        					// Only exactly two parts, with "img" first, count as a picture. A path
        					// containing another ':' splits into more parts, so that whole tag is
        					// kept as text.
        					String[] array = temp.split(":");
        					if (array != null && array.length == 2 && array[0].compareTo("img") == 0)
        					{
        						String filePath = array[1];
        						Boolean exists = true;
        		            	// if file does not exist
        		            	File f = new File(filePath);
        		            	// A stored path that no longer exists is retried under the current
        		            	// external storage root, keeping whatever followed "sdcard/". For
        		            	// example, "/mnt/sdcard/Traveller/.Files/x.jpg" gives index 5, and
        		            	// index + 7 skips the seven characters of "sdcard/". That leaves
        		            	// "Traveller/.Files/x.jpg" to append to the root.
        		            	if (!f.exists())
        		            	{
        		            		// get the start index
        		            		int index = filePath.indexOf("sdcard" + File.separator);
        		            		// get only the file name from file path
        		            		if (index >= 0)
        		            		{
        		            			// check whether sdcard is mounted
        		            		    if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) 
        		            		    {
        		            		    	// re assign file path
        		            		    	filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + filePath.substring(index + 7, filePath.length());
        		            		    	// if file still not exists
        		                        	f = new File(filePath);
        		                        	if (!f.exists())
        		                        	{
        		                        		// file not exists
        		                        		exists = false;
        		                        	}
        		                        }
        		                        else
        		                        {
        		                        	// file not exists
        		                        	exists = false;
        		                        }
        		            		}
        		            		else
        		            		{
        		            			// file not exists
                                    	exists = false;
        		            		}
        		            	}
        		            	
        		            	// A picture tag whose file is found in neither place gets nothing
        		            	// appended. It disappears from the editor, so a later save stores
        		            	// the diary without it.
        		            	if (exists)
        		            	{
        		            		DisplayMetrics dm = new DisplayMetrics();
        		                    getWindowManager().getDefaultDisplay().getMetrics(dm);
        		                    BitmapFactory.Options opts = new BitmapFactory.Options();
        		                    // This first decode reads only the picture's size; no pixels
        		                    // are loaded.
        		                    opts.inJustDecodeBounds = true;
        		                    Bitmap img = BitmapFactory.decodeFile(filePath, opts);
        		                    // The sample size shrinks the picture to about 60% of the
        		                    // screen width. A 2000-pixel-wide picture on a 720-pixel
        		                    // screen gives 2000 / 432 = 4.63, rounded up to 5. When the
        		                    // size can't be read the width is 0 or negative, and the next
        		                    // line raises the result to 1.
        		                    int r = (int)Math.ceil((double)opts.outWidth / ((double)dm.widthPixels * 0.6));
        		                    r = r > 0 ? r : 1;
        		                    opts.inSampleSize = r;
        		                    opts.inJustDecodeBounds = false;
        		                    // This second decode loads the pixels at the reduced size.
        		                    img = BitmapFactory.decodeFile(filePath, opts);
        		                    Drawable drawable = new BitmapDrawable(img);
        			        	    // The bounds are set to the decoded size, so the span draws
        			        	    // the picture at that size inside the text.
        			        	    drawable.setBounds(0, 0, img.getWidth(), img.getHeight());
        			        	    // The span covers the whole tag text. The editor shows the
        			        	    // picture while its text, and therefore the saved diary, still
        			        	    // holds "[img:path]".
        			        	    SpannableString spannable = new SpannableString("[img:" + filePath + "]");
        			        	    ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
        			        	    spannable.setSpan(span, 0, ("[img:" + filePath + "]").length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        			                txtDiary.append(spannable);
        			                // Recording the path lets a save delete this file if the user
        			                // removes the picture before saving.
        			                listImage.add(filePath);
        		            	}
        					}
        					else
        					{
        						// A bracketed run that is not a picture tag, such as "[note]", is
        						// appended with its brackets.
        						txtDiary.append(diary.substring(position, i + 1));
        					}
        					// Moving position to the ']' lets the outer loop's increment resume
        					// right after the tag.
        					position = i;
        					break;
        				}
        			}
        			// no closing bracket: the rest is plain text
        			if (i >= diary.length())
        			{
        				txtDiary.append(diary.substring(position));
        				break line;
        			}
        		}
        		else
        		{
        			// Text outside brackets is copied one character at a time.
        			txtDiary.append(str);
        		}
        	}
        }
        btnSave = (TextView) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                // The wait dialog is modal and can't be cancelled. Message 1 is what dismisses it.
                progressDialog = ProgressDialog.show(EditDiaryActivity.this, "", getString(R.string.string_pleasewaitforsave), true, false);
                new Thread()
                {
                    // Runs off the UI thread so the database write and file deletions don't block
                    // the screen.
                    public void run()
                    {
                    	// get the diary content
                    	String diaryContent = txtDiary.getText().toString().trim();
                        // save the diary to database
                        succeed = service.updateDiary(tripId, diaryContent);
                        // if save the diary to database is succeed
                        if (succeed)
                        {
                        	// Scans the saved text with the same bracket rules used at load, but
                        	// only to find picture tags. Each path it finds blanks its first
                        	// matching entry in listImage, so the entries left name pictures no
                        	// longer in the diary.
                        	line: for (int position = 0; position < diaryContent.length(); position ++)
                        	{
                        		String str = diaryContent.substring(position, position + 1);
                        		if (str.compareTo("[") == 0)
                        		{
                        			int i;
                        			for (i = position + 1; i < diaryContent.length(); i ++)
                        			{
                        				String tempStr = diaryContent.substring(i, i + 1);
                        				if (tempStr.compareTo("[") == 0)
                        				{
                        					// A nested '[' restarts the tag at the new bracket. No
                        					// text is collected here, since this pass only looks
                        					// for paths.
                        					position = i;
                        				}
                        				else if (tempStr.compareTo("]") == 0)
                        				{
                        					String temp = diaryContent.substring(position + 1, i);
                        					String[] array = temp.split(":");
                        					if (array != null && array.length == 2 && array[0].compareTo("img") == 0)
                        					{
                        						String filePath = array[1];
                        						for (int j = 0; j < listImage.size(); j ++)
                        						{
                        							if (listImage.get(j).compareTo(filePath) == 0)
                        							{
                        								// Blanking, rather than removing, leaves the list
                        								// size unchanged. A path tagged twice blanks two
                        								// matching entries, one for each tag.
                        								listImage.set(j, "");
                        								break;
                        							}
                        						}
                        					}
                        					position = i;
                        					break;
                        				}
                        			}
                        			// no closing bracket, stop parsing
                        			if (i >= diaryContent.length())
                        			{
                        				// With no closing bracket left, no more picture tags can
                        				// follow, so the scan ends.
                        				break line;
                        			}
                        		}
                        	}
                            // delete unused images
                            for (String filePath : listImage)
                            {
                            	// Blank entries are skipped, so only files of untagged pictures
                            	// are deleted. A failing delete is ignored.
                            	if (filePath != null && filePath.length() > 0)
                            	{
	                            	try
		                            {
		                            	File f = new File(filePath);
		                                if (f.exists())
		                                    f.delete();
		                            }
		                            catch (Exception e)
		                            {
		                            }
                            	}
                            }
                            
                        }
                        // Message 1 is sent whether the save succeeded or not. The handler reads
                        // succeed to choose between closing the screen and showing an error.
                        Message m = new Message();
                        m.what = 1;
                        handler.sendMessage(m);
                    }
                }.start();
            }
        });
        // The More button builds a fresh bubble menu on each click. Its views are inflated anew,
        // so the listeners below bind to new buttons every time.
        btnMore = (TextView) findViewById(R.id.btnMore);
        btnMore.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                // get bubble view
                bubbleView = getLayoutInflater().inflate(R.layout.editdiarybubblemenu, null);
                // attach event handler to insert picture button
                TextView btnInsertPicture = (TextView) bubbleView.findViewById(R.id.btnInsertPicture);
                btnInsertPicture.setOnClickListener(new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // The bubble is closed before the picker opens, so it isn't left behind
                        // when the result returns.
                        bubbleDialog.cancel();
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        // Request code 1 sends the chosen picture to the picture branch of
                        // onActivityResult.
                        startActivityForResult(intent, 1);
                    }
                });
                // attach event handler to share button
        		TextView btnShare = (TextView) bubbleView.findViewById(R.id.btnShare);
        		btnShare.setOnClickListener(new OnClickListener()
        		{
        			public void onClick(View v)
        			{
        				bubbleDialog.cancel();
        				// The share only starts after the user confirms. Choosing no leaves
        				// everything as it is.
        				new AlertDialog.Builder(EditDiaryActivity.this)
        					.setCancelable(true)
        					.setMessage(R.string.string_sharediaryconfirm)
        					.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
        						public void onClick(DialogInterface dialog, int which)  
        						{
        							// The request token is asked for off the UI thread. Only a token that
        							// came back opens the authorize page; a failed request shows the failure.
        							new Thread()
        							{
        								// requestToken does network I/O, so it runs on this
        								// thread. The returned object replaces oAuth for the later
        								// steps.
        								public void run()
        								{
        									try 
        									{
        										oAuth = OAuthV1Client.requestToken(oAuth);
        										runOnUiThread(new Runnable()
        										{
        											public void run()
        											{
        												// Request code 2 sends the authorize screen's
        												// result, with the updated oauth extra, to the share
        												// branch of onActivityResult.
        												Intent intent = new Intent(EditDiaryActivity.this, OAuthV1AuthorizeWebView.class);
        												intent.putExtra("oauth", oAuth);
        												startActivityForResult(intent, 2);
        											}
        										});
        									} 
        									catch (Exception e) 
        									{
        										e.printStackTrace();
        										runOnUiThread(new Runnable()
        										{
        											public void run()
        											{
        												new AlertDialog.Builder(EditDiaryActivity.this)
        													.setCancelable(true)
        													.setMessage(R.string.string_sharemicroblogfailed)
        													.setPositiveButton(R.string.button_ok, null)
        													.show();
        											}
        										});
        									}
        								}
        							}.start();
        						}
        					})
        					.setNegativeButton(R.string.button_no, null)
        					.show();
        			}
        		});
                // attach event handler to help button
                TextView btnHelp = (TextView) bubbleView.findViewById(R.id.btnHelp);
                btnHelp.setOnClickListener(new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // cancel the bubble dialog
                        bubbleDialog.cancel();
                        // get help view
                        helpView = getLayoutInflater().inflate(R.layout.help, null);
                        // assign txtHelp
                        TextView txtHelp = (TextView) helpView.findViewById(R.id.txtHelp);
                        // The help text comes from resources and fills the shared help layout.
                        txtHelp.setText(getString(R.string.help_editdiary));
                        // compute the width and the height of window to be 90% and 80% of screen width and screen height
                        DisplayMetrics dm = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(dm);
                        // create help dialog
                        helpDialog = new Dialog(EditDiaryActivity.this, R.style.helpdialog);
                        helpDialog.setCanceledOnTouchOutside(true);
                        helpDialog.setContentView(helpView);
                        Window win = helpDialog.getWindow();
                        WindowManager.LayoutParams params = win.getAttributes();
                        // The dialog is sized to 90% of the screen width and 80% of its height. A
                        // 1080 x 1920 screen gives a 972 x 1536 dialog.
                        params.width = (int) ((double) dm.widthPixels * 0.9);
                        params.height = (int) ((double) dm.heightPixels * 0.8);
                        win.setAttributes(params);
                        // show the help dialog
                        helpDialog.show();
                    }
                });
                // get the display metrics
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                // create bubble dialog
                bubbleDialog = new Dialog(EditDiaryActivity.this, R.style.bubbledialog);
                bubbleDialog.setCanceledOnTouchOutside(true);
                bubbleDialog.setContentView(bubbleView);
                Window win = bubbleDialog.getWindow();
                WindowManager.LayoutParams params = win.getAttributes();
                // With right-top gravity, x counts from the right edge, so the bubble sits 13 dp
                // in from the right. A y equal to the title bar's height puts it just below the
                // title.
                params.x = Utils.dip2px(EditDiaryActivity.this, 13.0F);
                params.y = layoutTitle.getHeight();
                win.setAttributes(params);
                win.setGravity(Gravity.RIGHT | Gravity.TOP);
                bubbleDialog.show();
            }
        });

        // Created on the main thread in onCreate, so every message is handled on the UI thread.
        // Code 1 is save finished, 2 is deletion progress, 3 is posting progress, and 4 is share
        // finished with the error text in obj.
        handler = new Handler()
        {
            public void handleMessage(Message msg) 
            {
                // A screen destroyed while a save or share ran (rotated or closed) takes no answer.
                if (isDestroyed())
                {
                    return;
                }
                switch (msg.what) 
                {
                case 1:
                    // The wait dialog from the save button goes away before the result is shown.
                    progressDialog.dismiss();
                    if (!succeed)
                    {
                        new AlertDialog.Builder(EditDiaryActivity.this)
                            .setCancelable(true)
                            .setMessage(R.string.string_savediaryfailed)
                            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) 
                                {  
                                }
                            })
                            .show();
                    }
                    else
                    {
                    	// A successful save closes the editor; a failed one keeps it open with the
                    	// user's text.
                    	finish();
                    }
                    break;
                case 2:
                	// Message 2 marks a deletion pass, either removing old posts or rolling back
                	// new ones. Message 3 marks a posting pass. Both show the shared progress
                	// value.
                	shareDialog.setTitle(R.string.title_deletemicroblog);
                	progressBar.setProgress(progress);
                	break;
                case 3:
                	shareDialog.setTitle(R.string.title_sharemicroblog);
                	progressBar.setProgress(progress);
                	break;
                case 4:
                	// Message 4 ends every share run, including one whose access token was
                	// refused.
                	shareDialog.dismiss();
                	// An empty error text means every post went through, unless the share was cancelled.
                	if (((String)msg.obj).length() > 0)
                	{
		        		new AlertDialog.Builder(EditDiaryActivity.this)
		        			.setCancelable(true)
		        			.setMessage((String)msg.obj)
		        			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
		        				public void onClick(DialogInterface dialog, int which) 
		        				{  
		        				}
		        			})
		        			.show();
                	}
                	else if (!cancelShare)
                	{
                		// A cancelled share with no error shows nothing, since the posts it made
                		// have already been deleted.
                		new AlertDialog.Builder(EditDiaryActivity.this)
                			.setCancelable(true)
                			.setMessage(getString(R.string.string_sharemicroblogsucceed))
                			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                				public void onClick(DialogInterface dialog, int which) 
                				{  
                				}
                			})
                			.show();
                	}
                	break;
                default:
                    break;
                }
                super.handleMessage(msg);
            }
        };
        
        // The consumer settings. The request token is asked for when a share is confirmed.
        oAuth = new OAuthV1("null");
        oAuth.setOauthConsumerKey("YOUR_CONSUMER_KEY");
        oAuth.setOauthConsumerSecret("YOUR_CONSUMER_SECRET");
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 1 comes from the picture picker in the bubble menu. A cancelled pick does
        // nothing.
        if (requestCode == 1)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                try
                {
                    Uri uri = data.getData();
                    ContentResolver cr = getContentResolver();
                    Cursor cursor = cr.query(uri, null, null, null, null);
                    // Only the first row is read; it holds the picked item's display name.
                    cursor.moveToFirst();
                    // The picked row's display name gives the extension; the file is read through
                    // the uri.
                    String oldFilePath = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
                    cursor.close();
                    // The extension is taken from the last '.' of the display name, so
                    // "IMG_01.jpg" gives ".jpg". A name without a dot makes substring(-1) throw,
                    // and the catch below then shows the choose-image error.
                    String extname = oldFilePath.substring(oldFilePath.lastIndexOf("."));
                    // get path for store file
                    String filePath = getFilesDir().getAbsolutePath();
                    // check whether sdcard is mounted
                    if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) 
                    {
                        // Copies go to the hidden "Traveller/.Files" folder on external storage
                        // when it is mounted, and otherwise to the app's private files directory.
                        filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Traveller" + File.separator + ".Files";
                    }
                    File f = new File(filePath);
                    // if directory not exist, create the directory
                    if (!f.exists())
                        f.mkdirs();
                    // A random UUID name keeps copies from colliding, even when the same picture
                    // is picked twice.
                    filePath += File.separator + UUID.randomUUID().toString() + extname;
                    // copy the chosen image
                    try (InputStream inStream = cr.openInputStream(uri); OutputStream outStream = new FileOutputStream(filePath))
                    {
                        byte[] buffer = new byte[1024];
                        int length;
                        // read returns -1 at the end of the stream, which stops the copy. Both
                        // streams are closed by the try-with-resources.
                        while ((length = inStream.read(buffer)) > 0)
                        {
                            outStream.write(buffer, 0, length);
                        }
                    }
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inJustDecodeBounds = true;
					// The picture is decoded from the copy, using the same bounds-then-sample
					// steps and 60% width rule as at load.
					Bitmap img = BitmapFactory.decodeFile(filePath, opts);
					int r = (int)Math.ceil((double)opts.outWidth / ((double)dm.widthPixels * 0.6));
					r = r > 0 ? r : 1;
					opts.inSampleSize = r;
					opts.inJustDecodeBounds = false;
					img = BitmapFactory.decodeFile(filePath, opts);
					Drawable drawable = new BitmapDrawable(img);
		    	    drawable.setBounds(0, 0, img.getWidth(), img.getHeight());
		    	    // The tag names the copied file, not the picked item, so the diary refers to a
		    	    // file this app owns.
		    	    SpannableString spannable = new SpannableString("[img:" + filePath + "]");
		    	    ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
		    	    spannable.setSpan(span, 0, ("[img:" + filePath + "]").length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		    	    // The picture goes in at the start of the current selection, so selected text
		    	    // stays in place after it.
		    	    int select = txtDiary.getSelectionStart();
		    	    Editable edit = txtDiary.getEditableText();
		    	    edit.insert(select, spannable);
		    	    txtDiary.requestFocus();
                    // Recording the copy lets a save delete it if the picture is removed again
                    // before saving.
                    listImage.add(filePath);
                }
                catch (Exception e)
                {
		    	    // Any failure, from the query through the copy to the decode, ends up here
		    	    // with the one choose-image message.
		    	    new AlertDialog.Builder(EditDiaryActivity.this)
		    	    	.setCancelable(true)
		    	    	.setMessage(R.string.string_chooseimagefailed)
		    	    	.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
		    	    		public void onClick(DialogInterface dialog, int which)  
		    	    		{
		    	    		}
		    	    	})
		    	    	.show();
                }
            }                
        }
        else if (requestCode == 2)
        {
        	// Only result code 1 from the authorize screen starts a share. Any other result leaves
        	// the posts and the diary as they were.
        	if (resultCode == 1)
            {
                // get oauth
                oAuth = (OAuthV1) data.getExtras().getSerializable("oauth");
                // create share dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
    			// The share dialog hosts the progress bar that messages 2 and 3 update.
    			builder.setTitle(R.string.title_sharemicroblog);
    			LayoutInflater inflater = LayoutInflater.from(this);
    			View v = inflater.inflate(R.layout.progressbar, null);
    			progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
    			builder.setView(v);
    			builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
    			{
					public void onClick(DialogInterface dialog, int which)
					{
						// Only the flag is set here. The dialog closes, and the thread stops at
						// its next check and then deletes what it posted.
						cancelShare = true;
					}
    			});
    			shareDialog = builder.create();
    			shareDialog.show();
    			// The flag is reset after the dialog shows and before the thread starts, so a
    			// cancel from an earlier share can't stop this one.
    			cancelShare = false;
                new Thread() 
                {
                    public void run() 
                    {
                        // The access token is asked for here, off the UI thread. If it is refused,
                        // nothing is deleted or posted and message 4 reports the failure.
                        try
                        {
                            // The access token call also does network I/O, so it runs on this
                            // thread.
                            oAuth = OAuthV1Client.accessToken(oAuth);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            Message msg = new Message();
                            msg.what = 4;
                            msg.obj = getString(R.string.string_sharemicroblogfailed);
                            handler.sendMessage(msg);
                            return;
                        }
                        // total is the expected number of posts and serves as the denominator of
                        // the posting progress. list holds the diary split, in order, into text
                        // blocks and "[img]"-prefixed picture paths.
                        int total = 0;
                        List<String> list = new ArrayList<String>();
                        String temp = "";
                        // The current editor text is read, tags included, rather than the saved
                        // diary, so unsaved edits are shared too.
                        String diary = txtDiary.getText().toString();
                    	line: for (int position = 0; position < diary.length(); position ++)
                    	{
                    		String str = diary.substring(position, position + 1);
                    		if (str.compareTo("[") == 0)
                    		{
                    			int i;
                    			for (i = position + 1; i < diary.length(); i ++)
                    			{
                    				String tempStr = diary.substring(i, i + 1);
                    				if (tempStr.compareTo("[") == 0)
                    				{
                    					// A nested '[' adds the text from the earlier bracket to
                    					// the current block, as the loader does.
                    					temp += diary.substring(position, i);
                    					position = i;
                    				}
                    				else if (tempStr.compareTo("]") == 0)
                    				{
                    					String t = diary.substring(position + 1, i);
                    					String[] array = t.split(":");
                    					if (array != null && array.length == 2 && array[0].compareTo("img") == 0)
                    					{
                    						// Text before a picture closes the current block.
                    						// total grows by length / 140 in integer division, so
                    						// 300 characters add 2.
                    						if (temp.length() > 0)
                    						{
                    							total += (temp.length() / 140);
                    							list.add(temp);
                    							temp = "";
                    						}
                    						String filePath = array[1];
                    						Boolean exists = true;
                    		            	// if file does not exist
                    		            	File f = new File(filePath);
                    		            	// A missing picture file gets the same fallback under
                    		            	// the external storage root as at load.
                    		            	if (!f.exists())
                    		            	{
                    		            		// get the start index
                    		            		int index = filePath.indexOf("sdcard" + File.separator);
                    		            		// get only the file name from file path
                    		            		if (index >= 0)
                    		            		{
                    		            			// check whether sdcard is mounted
                    		            		    if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) 
                    		            		    {
                    		            		    	// re assign file path
                    		            		    	filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + filePath.substring(index + 7, filePath.length());
                    		            		    	// if file still not exists
                    		                        	f = new File(filePath);
                    		                        	if (!f.exists())
                    		                        	{
                    		                        		// file not exists
                    		                        		exists = false;
                    		                        	}
                    		                        }
                    		                        else
                    		                        {
                    		                        	// file not exists
                    		                        	exists = false;
                    		                        }
                    		            		}
                    		            		else
                    		            		{
                    		            			// file not exists
                                                	exists = false;
                    		            		}
                    		            	}
                    		            	
                    		            	if (exists)
                    		            	{
                    		            		// Each picture found adds one to total and an
                    		            		// "[img]path" entry to the list. A picture found
                    		            		// nowhere is skipped.
                    		            		total ++;
                    		            		list.add("[img]" + filePath);
                    		            	}
                    					}
                    					else
                    					{
    	                					// A bracketed run that is not a picture stays in the
    	                					// text block with its brackets.
    	                					temp += diary.substring(position, i + 1);
                    					}
                    					position = i;
                    					break;
                    				}
                    			}
                    			// no closing bracket: the rest is plain text
                    			if (i >= diary.length())
                    			{
                    				temp += diary.substring(position);
                    				break line;
                    			}
                    		}
                    		else
                    		{
                    			temp += str;
                    		}
                    	}
                    	// keep the text after the last image
                    	if (temp.length() > 0)
                    	{
                    		// The last text block, after the last picture or in a diary with none,
                    		// is added the same way.
                    		total += (temp.length() / 140);
                    		list.add(temp);
                    	}
                    	
                        TAPI tAPI = new TAPI("1.0");
                        // if there is microblog delete it
                        if (trip.getMicroBlog() != null && trip.getMicroBlog().length() > 0)
                        {
                            // The trip's earlier posts are deleted first, using their
                            // comma-separated ids. A failed delete is ignored. Progress counts
                            // through them, so the third of four ids gives 75.
                            String[] array = trip.getMicroBlog().split(",");
                            for (int i = 0; i < array.length; i ++)
                            {
                            	try
                            	{
                            		tAPI.del(oAuth, "json", array[i]);
                                	sleep(1000);
                            	}
                            	catch (Exception e)
                            	{
                            	}
                            	progress = (int)((float)(i + 1) / (float)array.length * 100);
                            	handler.sendEmptyMessage(2);
                            }
                            // The microblog ids are cleared only in memory. The stored value
                            // changes only when new ids are saved below.
                            trip.setMicroBlog("");
                        }
                        String errorMsg = "";
                        // The same address is sent with every post of this run.
                        String ipAddress = Utils.getIpAddress();
                        List<String> listId = new ArrayList<String>();
                        // Posts follow list order until the list is done, the share is cancelled
                        // or an error is recorded. i can advance by two when a text block and the
                        // picture after it go out as one post.
                        for (int i = 0; i < list.size() && !cancelShare; i ++)
                        {
                        	String str = list.get(i);
                        	if (str.startsWith("[img]"))
                        	{
                            	// Removing the first five characters, the length of "[img]",
                            	// leaves the path.
                            	String filePath = str.substring(5);
                            	String extname = filePath.substring(filePath.lastIndexOf("."));
                            	// A picture with no text before it is resized and written as a
                            	// JPEG to a temporary UUID-named file, which is uploaded in place
                            	// of the original.
                            	Bitmap bitmap = Utils.resizeBitmap(BitmapFactory.decodeFile(filePath), 800, 600);
                            	// get path for store file
                                String path = getFilesDir().getAbsolutePath();
                                // check whether sdcard is mounted
                                if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) 
                                {
                                    path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Traveller" + File.separator + ".Files";
                                }
                                File f = new File(path);
                                // if directory not exist, create the directory
                                if (!f.exists())
                                    f.mkdirs();
                                String fileName = path + File.separator + UUID.randomUUID().toString() + extname;
                            	try
                            	{
                            		f = new File(fileName);
                                	f.createNewFile();
                                	FileOutputStream fOut = new FileOutputStream(f);
                                	bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                                	fOut.flush();
                                	fOut.close();
                            	}
                            	catch (Exception e)
                            	{
                            		// If the temporary copy can't be written, the original file is
                            		// uploaded instead. fileName then equals filePath, so the
                            		// original isn't deleted afterwards.
                            		fileName = filePath;
                            	}
                            	
                            	try
                                {
                                	// A picture with no text before it is posted with the current
                                	// time as its text.
                                	String resp = tAPI.addPic(oAuth, "json", DateFormat.format("yyyy-MM-dd hh:mm:ss", new Date()).toString(), ipAddress, fileName);
                                	if (fileName.compareTo(filePath) != 0)
                                	{
                                		f = new File(fileName);
                                		if (f.exists())
                                			f.delete();
                                	}
                                	JSONObject obj = new JSONObject(resp);
                                	// A ret of 0 means the post was created. Its id is kept both
                                	// for storing and for any rollback.
                                	if (obj.getInt("ret") == 0)
                                	{
                                		JSONObject object = obj.getJSONObject("data");
                                    	listId.add(object.getString("id"));
                                    	// Progress is posts made over total, so the second of five
                                    	// posts gives 40.
                                    	progress = (int)((float)listId.size() / (float)total * 100);
                                    	handler.sendEmptyMessage(3);
                                		sleep(1000);
                                	}
                                	else
                                	{
                                		// A nonzero ret appends the API's message to the failure
                                		// text and stops the posting.
                                		errorMsg = getString(R.string.string_sharemicroblogfailed) + obj.getString("msg");
                                		break;
                                	}
                                }
                                catch (Exception e)
                                {
                                	errorMsg = getString(R.string.string_sharemicroblogfailed);
                                	break;
                                }
                        	}
                        	else
                        	{
                            	// Text longer than 140 characters is posted in 140-character
                            	// pieces until 140 or fewer remain. For example, 300 characters
                            	// send two posts of 140 and leave 20.
                            	while (str.length() > 140 && !cancelShare)
                            	{
                            		try
                            		{
                                    	String resp = tAPI.add(oAuth, "json", str.substring(0, 140), ipAddress);
                                    	JSONObject obj = new JSONObject(resp);
                                    	if (obj.getInt("ret") == 0)
                                    	{
                                    		str = str.substring(140);
                                    		JSONObject object = obj.getJSONObject("data");
                                        	listId.add(object.getString("id"));
                                        	progress = (int)((float)listId.size() / (float)total * 100);
                                        	handler.sendEmptyMessage(3);
                                    		sleep(1000);
                                    	}
                                    	else
                                    	{
                                    		errorMsg = getString(R.string.string_sharemicroblogfailed) + obj.getString("msg");
                                    		break;
                                    	}

                            		}
                            		catch (Exception e)
                            		{
                                    	errorMsg = getString(R.string.string_sharemicroblogfailed);
                            			break;
                            		}
                            	}
                            	// A failure or cancel inside the piece loop ends the outer loop
                            	// too, so nothing further is posted.
                            	if (cancelShare || errorMsg.length() > 0)
                            		break;
                            	// The remaining text, at most 140 characters, becomes the caption
                            	// of the next picture when one follows, so the two go out as a
                            	// single post.
                            	if (i + 1 < list.size() && list.get(i + 1).startsWith("[img]"))
                            	{
                                	String filePath = list.get(i + 1).substring(5);
                                	String extname = filePath.substring(filePath.lastIndexOf("."));
                                	Bitmap bitmap = Utils.resizeBitmap(BitmapFactory.decodeFile(filePath), 800, 600);
                                	// get path for store file
                                    String path = getFilesDir().getAbsolutePath();
                                    // check whether sdcard is mounted
                                    if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) 
                                    {
                                        path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Traveller" + File.separator + ".Files";
                                    }
                                    File f = new File(path);
                                    // if directory not exist, create the directory
                                    if (!f.exists())
                                        f.mkdirs();
                                    String fileName = path + File.separator + UUID.randomUUID().toString() + extname;
                                	try
                                	{
                                		f = new File(fileName);
                                    	f.createNewFile();
                                    	FileOutputStream fOut = new FileOutputStream(f);
                                    	bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                                    	fOut.flush();
                                    	fOut.close();
                                	}
                                	catch (Exception e)
                                	{
                                		fileName = filePath;
                                	}
                                	      
                                	try
                                    {
                                    	// The text block is sent as the caption of the picture
                                    	// upload.
                                    	String resp = tAPI.addPic(oAuth, "json", str, ipAddress, fileName);
                                       	if (fileName.compareTo(filePath) != 0)
                                    	{
                                    		f = new File(fileName);
                                    		if (f.exists())
                                    			f.delete();
                                    	}
                                       	JSONObject obj = new JSONObject(resp);
                                    	if (obj.getInt("ret") == 0)
                                    	{
                                    		JSONObject object = obj.getJSONObject("data");
                                        	listId.add(object.getString("id"));
                                        	progress = (int)((float)listId.size() / (float)total * 100);
                                        	handler.sendEmptyMessage(3);
                                    		sleep(1000);
                                    	}
                                    	else
                                    	{
                                    		errorMsg = getString(R.string.string_sharemicroblogfailed) + obj.getString("msg");
                                    		break;
                                    	}
                                    }
                                    catch (Exception e)
                                    {
                                    	errorMsg = getString(R.string.string_sharemicroblogfailed);
                                    	break;
                                    }
                                    
                                	// Skips the picture entry that was just posted with this text.
                                	i ++;
                            	}
                            	else
                            	{
                                	try
                                	{
                                    	// With no picture following, the remaining text is posted
                                    	// on its own.
                                    	String resp = tAPI.add(oAuth, "json", str, ipAddress);
                                    	JSONObject obj = new JSONObject(resp);
                                    	if (obj.getInt("ret") == 0)
                                    	{
                                    		JSONObject object = obj.getJSONObject("data");
                                        	listId.add(object.getString("id"));
                                        	progress = (int)((float)listId.size() / (float)total * 100);
                                        	handler.sendEmptyMessage(3);
                                    		sleep(1000);
                                    	}
                                    	else
                                    	{
                                    		errorMsg = getString(R.string.string_sharemicroblogfailed) + obj.getString("msg");
                                    		break;
                                    	}
                                	}
                                	catch (Exception e)
                                	{
                                		errorMsg = getString(R.string.string_sharemicroblogfailed);
                                		break;
                                	}
                            	}
                        	}
                        }
                        // A cancel or error tries to delete every post made in this run. The old
                        // posts were already deleted above, so they don't return.
                        if (cancelShare || errorMsg.length() > 0)
                        {
                        	int i = 0;
                            for (String id : listId)
                            {
                                try
                                {
                                	tAPI.del(oAuth, "json", id);
                                	sleep(1000);
                                }
                                catch (Exception e)
                                {
                                }
                                i ++;
                            	// Deletion progress runs from 0 to 100 over the ids being removed,
                            	// separately from the posting count.
                            	progress = (int)((float)i / (float)listId.size() * 100);
                            	handler.sendEmptyMessage(2);
                            }
                            // Clearing the ids keeps the block below from storing posts that were
                            // just deleted.
                            listId.clear();
                        }
                        // The new ids are joined with commas, as in "11,12,13", the same form
                        // split at the start of the next share.
                        if (listId.size() > 0)
                        {
	                        String microBlog = "";
	                        for (String id : listId)
	                        {
	                            if (microBlog.length() > 0)
	                            {
	                                microBlog += ",";
	                            }
	                            microBlog += id;
	                        }
	                        // If the ids can't be stored, the new posts are deleted as well. A
	                        // later share finds earlier posts only through the stored ids.
	                        if (!service.updateMicroBlog(tripId, microBlog))
	                        {
	                        	errorMsg = getString(R.string.string_savemicroblogfailed);
	                        	int i = 0;
	                            for (String id : listId)
	                            {
	                                try
	                                {
	                                	tAPI.del(oAuth, "json", id);
	                                	sleep(1000);
	                                }
	                                catch (Exception e)
	                                {
	                                }
	                                i ++;
	                            	progress = (int)((float)i / (float)listId.size() * 100);
	                            	handler.sendEmptyMessage(2);
	                            }
	                            listId.clear();
	                        }
	                        else
	                        {
	                            // The in-memory trip is updated too, so a second share from this
	                            // screen deletes these posts first.
	                            trip.setMicroBlog(microBlog);
	                        }
                        }
                        // The connection is closed before the result goes out, whatever the
                        // outcome.
                        tAPI.shutdownConnection();
                        // Message 4 is sent at the end of every run. Its text is empty on success
                        // or on a clean cancel.
                        Message msg=new Message();
                        msg.what = 4;
                        msg.obj = errorMsg;
                        handler.sendMessage(msg);
                    }
                }.start();	
            }
        }
        // Runs for every request code after this activity's own handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Works together with the handler's isDestroyed check. Dialogs are closed here, and any later
     * messages from the worker threads are dropped there.
     */
    @Override
    protected void onDestroy()
    {
        // A save or share still running when the screen goes takes its dialog with it.
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
        if (shareDialog != null && shareDialog.isShowing())
        {
            shareDialog.dismiss();
        }
        super.onDestroy();
    }
}
