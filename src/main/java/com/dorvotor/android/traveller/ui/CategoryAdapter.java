/*
 * Joins several categories into one scrolling list: each category adds a header row followed by
 * its adapter's rows, and one grand-total row closes the list. Each position lookup walks the
 * categories in order, subtracting each section's size until the position falls inside one.
 * Subclasses supply the header and total views.
 */
package com.dorvotor.android.traveller.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class CategoryAdapter extends BaseAdapter 
{
    private List<Category> categories = new ArrayList<Category>();

    public void addCategory(String title, String subTotalValue, SimpleAdapter adapter) 
    {
    	categories.add(new Category(title, subTotalValue, adapter));
    }

	@Override
	public int getCount() 
	{
		// Example: sections of 3 and 2 rows give (3+1)+(2+1)+1 = 8; with no categories the count
		// is 0, so there is no total row either.
		int total = 0;
		
		if (categories.size() > 0)
		{
			for (Category c : categories)
			{
				total += c.getAdapter().getCount() + 1; // Add one for the title of each section
			}
			total++; // 加一总计分类
		}
		
		return total; 
	}

	@Override
	public Object getItem(int position) 
	{
		// A header position returns the Category, an item position returns the section adapter's
		// item, and the total row falls through to null. With a first section of 3 rows, position
		// 4 lands on the second Category.
		for (Category c : categories) 
		{
		    if (position == 0) 
		    {
		      return c;
		    }
	
		    int size = c.getAdapter().getCount() + 1;
	
		    if (position < size) return c.getAdapter().getItem(position - 1);
	
		    position -= size;
		}
	
		return null;
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}
	
	@Override
	public int getViewTypeCount() 
	{
	    // One type for headers plus the item types of every section
	    int total = 1;
	    for (Category c : categories) 
	    {
	      total += c.getAdapter().getViewTypeCount();
	    }
	    return total;
	}
	
	@Override
	public int getItemViewType(int position) 
	{
	    // Headers are type 0; each section's item types are shifted past 0 and past earlier
	    // sections' types so they never collide, and the total row gets IGNORE_ITEM_VIEW_TYPE.
	    int typeOffset = 1;
	    for (Category c : categories) 
	    {
	      if (position == 0) return 0;
	
	      int size = c.getAdapter().getCount() + 1;
	
	      if (position < size) return typeOffset + c.getAdapter().getItemViewType(position - 1);
	
	      // otherwise jump into next section
	      position -= size;
	      typeOffset += c.getAdapter().getViewTypeCount();
	    }
	    return IGNORE_ITEM_VIEW_TYPE;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
	    int categoryNumber = 0;

	    // 汇总
	    Double totalAmount = 0.0; 
	    // Each section passed adds its subtotal; only the total row, past every section, uses the
	    // sum, formatted to two decimals, so 12.5 and 3 give 15.50.
	    for (Category c : categories) 
	    {
	      if (position == 0) 
	      {
	    	    // 分类视图
		        return getDividerView(c.getTitle(), c.getSubTotalValue(), categoryNumber, convertView, parent);
	      }
	
	      int size = c.getAdapter().getCount() + 1;
	
	      if (position < size) 
	      {
	    	    // 项目视图
	            return c.getAdapter().getView(position - 1, convertView, parent);
	      }
	
	      // otherwise jump into next category
	      position -= size;
	      categoryNumber++;
	      
	      totalAmount += Double.valueOf(c.getSubTotalValue()); 
	    }

	    // 总计视图
	    String s = String.format("%.2f", totalAmount);
	    return getTotalView(s, convertView, parent);
	}

	@Override
	public boolean isEnabled(int position) 
	{
	    // Headers (type 0) and the total row (negative type) are disabled, so only section items
	    // can be clicked.
	    return (getItemViewType(position) > 0);
	}
	
	protected abstract View getDividerView(String title, String subTotalValue, int categoryIndex, View convertView, ViewGroup parent);

	protected abstract View getTotalView(String totalValue, View convertView, ViewGroup parent);

}
