/*
 * Wraps the SimpleAdapter held by a Total and adds one row after its rows for the total text,
 * which the subclass draws in getTotalView. View type 0 is reserved for that row and every wrapped
 * type is shifted up by one, so recycled views never mix. With three wrapped rows the count is 4,
 * and position 3 is the total, which getItem returns as the Total itself.
 */
package com.dorvotor.android.traveller.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class TotalAdapter extends BaseAdapter
{
    private Total total = null;
    
    public void setTotal(Total total)
    {
        this.total = total;
    }
    
    @Override
    public int getCount()
    {
        return (total != null) ? (total.getAdapter().getCount() + 1) : 0;
    }

    @Override
    public Object getItem(int position)
    {
        return (total != null) ? ((position < total.getAdapter().getCount()) ? total.getAdapter().getItem(position) : total) : null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public int getViewTypeCount()
    {
        return (total != null) ? (total.getAdapter().getViewTypeCount() + 1) : 1;
    }
    
    @Override
    public int getItemViewType(int position)
    {
        return (total != null) ? ((position < total.getAdapter().getCount()) ? (total.getAdapter().getItemViewType(position) + 1) : 0) : IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        return (total != null) ? ((position < total.getAdapter().getCount()) ? total.getAdapter().getView(position, convertView, parent) : getTotalView(total.getValue(),
                convertView, parent)) : null;
    }
    
    @Override
    public boolean isEnabled(int position)
    {
        // Only the total row, type 0, is disabled; without a Total, every position is enabled.
        return getItemViewType(position) != 0;
    }
    
    protected abstract View getTotalView(String total, View convertView, ViewGroup parent);
}
