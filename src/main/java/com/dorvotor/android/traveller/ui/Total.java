/*
 * Holds the text for a closing total row together with the SimpleAdapter whose rows come before
 * it; TotalAdapter reads both to list those rows followed by the total.
 */
package com.dorvotor.android.traveller.ui;

import android.widget.SimpleAdapter;

public class Total
{
    private String value = null;
    private SimpleAdapter simpleAdapter = null;
    
    public Total(String value, SimpleAdapter simpleAdapter)
    {
        this.value = value;
        this.simpleAdapter = simpleAdapter;
    }
    
    public void setValue(String value)
    {
        this.value = value;
    }
    
    public String getValue()
    {
        return value;
    }
    
    public void setAdapter(SimpleAdapter simpleAdapter)
    {
        this.simpleAdapter = simpleAdapter;
    }
    
    public SimpleAdapter getAdapter()
    {
        return simpleAdapter;
    }
}
