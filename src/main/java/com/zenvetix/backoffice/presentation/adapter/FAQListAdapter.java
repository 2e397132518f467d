package com.zenvetix.backoffice.presentation.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Class Adapter (FAQ list): one row per topic, showing its text.
 */
public class FAQListAdapter extends ArrayAdapter<String>
{
    public FAQListAdapter(Context context)
    {
        super(context, android.R.layout.simple_list_item_1);
    }

    /**
     * Set FAQ list.
     *
     * @param list - Topics
     */
    public void setFAQList(List<String> list)
    {
        clear();
        addAll(list);
    }
}
