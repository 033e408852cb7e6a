/*
 * Holds one section of CategoryAdapter's list: a header title, a subtotal kept as text, and the
 * SimpleAdapter that supplies the section's rows.
 */
package com.dorvotor.android.traveller.ui;

import android.widget.SimpleAdapter;

public class Category 
{
    private String title;
    /**
     * Must parse with Double.valueOf, because CategoryAdapter.getView adds it into the grand
     * total.
     */
    private String subTotalValue;
    private SimpleAdapter simpleAdapter;
    
    public Category(String title, String subTotalValue, SimpleAdapter adapter) 
    {
        this.title = title;
        this.subTotalValue = subTotalValue;
        this.simpleAdapter = adapter;
    }

    public String getTitle() 
    {
        return title;
    }

    public void setTile(String title) 
    {
        this.title = title;
    }

    public String getSubTotalValue() 
    {
        return subTotalValue;
    }

    public void setSubTotalValue(String subTotalValue) 
    {
        this.subTotalValue = subTotalValue;
    }
    
    public SimpleAdapter getAdapter() 
    {
    	return simpleAdapter;
    }

    public void setAdapter(SimpleAdapter adapter) 
    {
    	this.simpleAdapter = adapter;
    }
}
