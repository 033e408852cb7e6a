/*
 * Edits one spending record of a trip, creating it when the lookup by the passed id finds nothing.
 * onCreate reads the action, trip and spending ids from the intent, loads or builds the Spending,
 * and then wires up a spinner of seven abstract options, the text fields, a save button and a help
 * button. Saving first validates the fields on the main thread and writes them into the shared
 * Spending. It then hands the insert or update to a worker thread, whose result comes back through
 * the handler, which either closes the screen or shows a failure message. A non-cancelable
 * progress dialog covers the screen between those two steps.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorvotor.android.traveller.R;
import com.dorvotor.android.traveller.models.FineFood;
import com.dorvotor.android.traveller.models.Hotel;
import com.dorvotor.android.traveller.models.ScenicSpot;
import com.dorvotor.android.traveller.models.SpecialtyProduct;
import com.dorvotor.android.traveller.models.Spending;
import com.dorvotor.android.traveller.services.TripService;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

public class EditSpendingActivity extends Activity
{
    /**
     * Each id comes from the intent extras and is 0 when absent; a spendingId of 0 later selects
     * insert rather than update.
     */
    private int actionId = 0;
    private int tripId = 0;
    private int spendingId = 0;
    
    /**
     * Created in onCreate and used both on the main thread and by the save worker thread.
     */
    private TripService service = null;
    /**
     * The record being edited. The save handler fills it field by field, so a later validation
     * failure can leave earlier fields changed on this object without anything being stored.
     */
    private Spending spending = null;
    
    private TextView btnSave = null;
    private TextView btnHelp = null;
    private ProgressDialog progressDialog = null;
    private Handler handler = null;
    
    private Spinner spinnerAbstract = null;
    /**
     * The seven localized option texts. A spending stores the chosen text itself, and the code
     * compares against these strings to decide what each selection does.
     */
    private String[] abstracts = null;
    private ArrayAdapter<String> adapterAbstract = null;
    private EditText txtDescription = null;
    private TextView labelQuantity = null;
    private EditText txtQuantity = null;
    private EditText txtAmount = null;
    private Dialog helpDialog = null;
    private View helpView = null;
    
    /**
     * Written by the save worker before it posts its message, and read by the handler when that
     * message arrives.
     */
    private Boolean succeed = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.editspending);
        
        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        if (b != null)
        {
            actionId = b.getInt("ActionId");
            tripId = b.getInt("TripId");
            spendingId = b.getInt("SpendingId");
        }
        
        service = new TripService(this);
        
        // A lookup that yields null produces a fresh record tied to the passed action and trip;
        // that is the create path.
        spending = service.getSpending(spendingId);
        if (spending == null)
        {
            spending = new Spending();
            spending.setActionId(actionId);
            spending.setTripId(tripId);
        }
        
        // Created on the main thread, so its messages are handled there, where dialogs may be
        // shown and finish() called.
        handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // A screen destroyed while saving (rotated or closed) takes no answer.
                if (isDestroyed())
                {
                    return;
                }
                // The handler acts only on what == 1, the code the save worker posts.
                if (msg.what == 1)
                {
                    // The dialog is always dismissed first. On failure the screen stays open with
                    // the user's input intact; on success it closes.
                    progressDialog.dismiss();
                    
                    if (!succeed)
                    {
                        new AlertDialog.Builder(EditSpendingActivity.this).setCancelable(true).setMessage(R.string.string_savespendingfailed)
                                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                    }
                                }).show();
                    }
                    else
                    {
                        finish();
                    }
                }
                
                super.handleMessage(msg);
            } 
        };
        
        // This order fixes spinner positions 0 to 6, which onItemSelected uses to index this
        // array.
        abstracts = new String[] {getString(R.string.option_abstract1), getString(R.string.option_abstract2), getString(R.string.option_abstract3),
                                    getString(R.string.option_abstract4), getString(R.string.option_abstract5), getString(R.string.option_abstract6),
                                    getString(R.string.option_abstract7)};
        adapterAbstract = new ArrayAdapter<String>(EditSpendingActivity.this, android.R.layout.simple_spinner_item, abstracts);
        adapterAbstract.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        spinnerAbstract = (Spinner)findViewById(R.id.spinnerAbstract);
        spinnerAbstract.setAdapter(adapterAbstract);
        // Each selection can fill the description and also toggles the quantity field, so the form
        // matches what save will check.
        spinnerAbstract.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                String selectedAbstract = abstracts[position];
                
                // Options 3 to 6 each pull the matching names for this trip into the description.
                // Names are appended, never replaced, with a ';' added only when the field already
                // holds non-blank text: with "Lunch" and hotels A and B, the field becomes
                // "Lunch;", "Lunch;A", "Lunch;A;" and then "Lunch;A;B".
                if (selectedAbstract.compareTo(getString(R.string.option_abstract3)) == 0)
                {
                    // A null list leaves the description unchanged.
                    List<Hotel> hotels = service.getTripHotels(tripId);
                    if (hotels != null)
                    {
                        for (Hotel hotel : hotels)
                        {
                            if (txtDescription.getText().toString().trim().length() > 0)
                            {
                                txtDescription.setText(txtDescription.getText().toString() + ";");
                            }
                            txtDescription.setText(txtDescription.getText().toString() + hotel.getName());
                        }
                    }
                }
                else if (selectedAbstract.compareTo(getString(R.string.option_abstract4)) == 0)
                {
                    List<FineFood> fineFoods = service.getTripFineFoods(tripId);
                    if (fineFoods != null)
                    {
                        for (FineFood fineFood : fineFoods)
                        {
                            if (txtDescription.getText().toString().trim().length() > 0)
                            {
                                txtDescription.setText(txtDescription.getText().toString() + ";");
                            }
                            txtDescription.setText(txtDescription.getText().toString() + fineFood.getName());
                        }
                    }
                }
                else if (selectedAbstract.compareTo(getString(R.string.option_abstract5)) == 0)
                {
                    List<ScenicSpot> scenicSpots = service.getTripScenicSpots(tripId);
                    if (scenicSpots != null)
                    {
                        for (ScenicSpot scenicSpot : scenicSpots)
                        {
                            if (txtDescription.getText().toString().trim().length() > 0)
                            {
                                txtDescription.setText(txtDescription.getText().toString() + ";");
                            }
                            txtDescription.setText(txtDescription.getText().toString() + scenicSpot.getName());
                        }
                    }
                }
                else if (selectedAbstract.compareTo(getString(R.string.option_abstract6)) == 0)
                {
                    List<SpecialtyProduct> specialtyProducts = service.getTripSpecialtyProducts(tripId);
                    if (specialtyProducts != null)
                    {
                        for (SpecialtyProduct specialtyProduct : specialtyProducts)
                        {
                            if (txtDescription.getText().toString().trim().length() > 0)
                            {
                                txtDescription.setText(txtDescription.getText().toString() + ";");
                            }
                            txtDescription.setText(txtDescription.getText().toString() + specialtyProduct.getName());
                        }
                    }
                }
                
                // Only option 1 has a quantity. The field is hidden for every other option, and
                // save stores zero for those.
                if (selectedAbstract.compareTo(getString(R.string.option_abstract1)) == 0)
                {
                    labelQuantity.setVisibility(View.VISIBLE);
                    txtQuantity.setVisibility(View.VISIBLE);
                }
                else
                {
                    labelQuantity.setVisibility(View.GONE);
                    txtQuantity.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
        txtDescription = (EditText)findViewById(R.id.txtDescription);
        txtDescription.setText(spending.getDescription());
        
        labelQuantity = (TextView)findViewById(R.id.labelQuantity);
        txtQuantity = (EditText)findViewById(R.id.txtQuantity);
        if (spending.getQuantity() != null)
        {
            // Stored values are shown with two decimals and a point in every locale, e.g. 12.5
            // becomes "12.50", so that saving can read them back.
            txtQuantity.setText(String.format(Locale.US, "%.2f", spending.getQuantity()));
        }
        
        txtAmount = (EditText)findViewById(R.id.txtAmount);
        if (spending.getAmount() != null)
        {
            txtAmount.setText(String.format(Locale.US, "%.2f", spending.getAmount()));
        }
        
        // A null or empty abstract keeps the spinner's first option. Otherwise the position comes
        // from an exact text match through ArrayAdapter.getPosition.
        if (spending.getAbstract() != null)
        {
            if (spending.getAbstract().length() > 0)
            {
                spinnerAbstract.setSelection(adapterAbstract.getPosition(spending.getAbstract()));
            }
        }
        
        btnSave = (TextView)findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The checks run in form order, and each failure shows one message and returns, so
                // the user sees only the first problem. The abstract is copied before any check
                // runs.
                spending.setAbstract((String)spinnerAbstract.getSelectedItem());
                
                // Input made only of whitespace counts as empty after trim.
                String description = txtDescription.getText().toString().trim();
                if (description == null || description.length() == 0)
                {
                    new AlertDialog.Builder(EditSpendingActivity.this).setCancelable(true).setMessage(R.string.string_notenterdescription)
                            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                }
                            }).show();
                    
                    return;
                }
                
                spending.setDescription(description);
                
                // Quantity is checked and kept only for option 1; any other option stores zero,
                // whatever the hidden field holds.
                if (spending.getAbstract().compareTo(getString(R.string.option_abstract1)) == 0)
                {
                    if (txtQuantity.getText().toString().trim().length() == 0)
                    {
                        new AlertDialog.Builder(EditSpendingActivity.this).setCancelable(true).setMessage(R.string.string_notenterquantity)
                                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                    }
                                }).show();
                        
                        return;
                    }
                    
                    // The quantity must be a number and strictly positive: ".", 0 and -1 are all
                    // rejected.
                    BigDecimal quantity = null;
                    try
                    {
                        // BigDecimal accepts plain and exponent forms such as "2" or "1e1" but not
                        // a decimal comma, so "2,5" is rejected.
                        quantity = new BigDecimal(txtQuantity.getText().toString().trim());
                    }
                    catch (NumberFormatException e)
                    {
                    }
                    // compareTo ignores scale, so "0.00" counts as zero and is rejected just like
                    // "0".
                    if (quantity == null || quantity.compareTo(BigDecimal.ZERO) <= 0)
                    {
                        new AlertDialog.Builder(EditSpendingActivity.this).setCancelable(true).setMessage(R.string.string_quantitynotgreaterthenzero)
                                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                    }
                                }).show();
                        
                        return;
                    }
                    
                    spending.setQuantity(quantity);
                }
                else
                {
                    spending.setQuantity(BigDecimal.ZERO);
                }
                
                if (txtAmount.getText().toString().trim().length() == 0)
                {
                    new AlertDialog.Builder(EditSpendingActivity.this).setCancelable(true).setMessage(R.string.string_notenteramount)
                            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                }
                            }).show();
                    
                    return;
                }
                
                // Like quantity, the amount must be a number greater than zero.
                BigDecimal amount = null;
                try
                {
                    // Parsing keeps the scale of the text: "12.5" becomes 12.5 with scale 1, not
                    // 12.50.
                    amount = new BigDecimal(txtAmount.getText().toString().trim());
                }
                catch (NumberFormatException e)
                {
                }
                if (amount == null || amount.compareTo(BigDecimal.ZERO) <= 0)
                {
                    new AlertDialog.Builder(EditSpendingActivity.this).setCancelable(true).setMessage(R.string.string_amountnotgreaterthenzero)
                            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                }
                            }).show();
                    
                    return;
                }
                
                spending.setAmount(amount);
                
                // The dialog is indeterminate and not cancelable, so the user cannot dismiss it;
                // it closes only when the handler dismisses it or onDestroy does.
                progressDialog = ProgressDialog.show(EditSpendingActivity.this, "", getString(R.string.string_pleasewaitforsave), true, false);
                // The service write runs off the main thread. spendingId, not whether the record
                // was found, decides between insert and update.
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        if (spendingId == 0)
                        {
                            succeed = service.insertSpending(spending);
                        }
                        else
                        {
                            succeed = service.updateSpending(spending);
                        }
                        
                        // The message is sent whether or not the write succeeded; the handler
                        // reads succeed to tell the two cases apart.
                        Message msg = new Message();
                        msg.what = 1;
                        handler.sendMessage(msg);
                    }
                }.start();
            }
        });
        
        btnHelp = (TextView)findViewById(R.id.btnHelp);
        btnHelp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each tap builds a new view and dialog, replacing the references the fields held
                // before.
                helpView = getLayoutInflater().inflate(R.layout.help, null);
                
                TextView txtHelp = (TextView)helpView.findViewById(R.id.txtHelp);
                txtHelp.setText(getString(R.string.help_editspending));
                
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                
                helpDialog = new Dialog(EditSpendingActivity.this, R.style.helpdialog);
                helpDialog.setCanceledOnTouchOutside(true);
                helpDialog.setContentView(helpView);
                
                Window win = helpDialog.getWindow();
                WindowManager.LayoutParams params = win.getAttributes();
                // The dialog takes 90% of the screen width and 80% of its height. On a 1080 by
                // 1920 display that is 972 by 1536 pixels, and the casts truncate any fraction.
                params.width = (int)(dm.widthPixels * 0.9);
                params.height = (int)(dm.heightPixels * 0.8);
                win.setAttributes(params);
                
                helpDialog.show();
            }
        });
    }
    
    @Override
    protected void onDestroy()
    {
        // A save still running when the screen goes takes its dialog with it.
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
}
