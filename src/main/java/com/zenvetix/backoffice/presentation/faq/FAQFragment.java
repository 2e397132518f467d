/*
 * Shows an FAQ list with a search-close control and a contact entry, and sends taps to other
 * screens. onCreateView inflates the layout, fills the list, then wires the two clickable views to
 * this fragment's onClick, which picks the action by view ID. List rows open ArticleFragment and
 * the contact view opens CreateTicketFragment, both added into the view with ID fl_container.
 * start adds this fragment without a back-stack entry, so it is the bottom screen that the other
 * two stack on.
 */
package com.zenvetix.backoffice.presentation.faq;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.playwar.backoffice.unity.R;
import com.zenvetix.backoffice.presentation.adapter.FAQListAdapter;
import com.zenvetix.backoffice.presentation.article.ArticleFragment;
import com.zenvetix.backoffice.presentation.base.BaseFragment;
import com.zenvetix.backoffice.presentation.createticket.CreateTicketFragment;
import com.zenvetix.backoffice.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Class Fragment (FAQ).
 */
public class FAQFragment extends BaseFragment implements View.OnClickListener
{
	/** TAG. */
	private static String TAG = FAQFragment.class.getName();

    /**
     * Start FAQFragment.
     *
     * @param context - Context
     * @param containerID - Container ID
     */
    public static void start(Context context, int containerID)
    {
        FAQFragment fragment = new FAQFragment();
        ((Activity) context).getFragmentManager().beginTransaction().add(containerID, fragment, TAG).commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_faq, container, false);

        setFAQList(view);

        setListeners(view);

        return view;
    }

    /**
     * Set FAQ list.
     *
     * @param view - Main View
     */
    private void setFAQList(View view)
    {
        ListView lvFAQ = view.findViewById(R.id.lvFAQ);

        // The adapter is attached before it has any data; the setFAQList call further down
        // supplies the rows.
        FAQListAdapter faqListAdapter = new FAQListAdapter(getActivity());
        lvFAQ.setAdapter(faqListAdapter);

        // TEST
        List<String> list = new ArrayList<String>();
        // Twelve hard-coded rows: the same three labels repeated four times in the same order.
        list.add("Турниры");
        list.add("Мой аккаунт");
        list.add("Устранение неполадок");
        list.add("Турниры");
        list.add("Мой аккаунт");
        list.add("Устранение неполадок");
        list.add("Турниры");
        list.add("Мой аккаунт");
        list.add("Устранение неполадок");
        list.add("Турниры");
        list.add("Мой аккаунт");
        list.add("Устранение неполадок");

        faqListAdapter.setFAQList(list);

        // TEST CLICK
        lvFAQ.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
            {
                // Every row opens the same ArticleFragment; position is only logged, and the log
                // call does nothing while Logger.DEBUG is false.
                Logger.i("TEST CLICK = " + position);

                // Start Article
                ArticleFragment.start(getActivity(), R.id.fl_container);

            }
        });
    }

    /**
     * Set listeners.
     *
     * @param view - Main View
     */
    private void setListeners(View view)
    {
        view.findViewById(R.id.rlCloseSearch).setOnClickListener(this);
        view.findViewById(R.id.llConnectUs).setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        // Hide the search bar
        if (v.getId() == R.id.rlCloseSearch)
        {
            // v is the close control itself, so only that view is hidden; once it is gone it
            // receives no further clicks.
            v.setVisibility(View.GONE);
        }
        else if (v.getId() == R.id.llConnectUs)
        {
            // Open CreateTicketFragment
            CreateTicketFragment.start(v.getContext(), R.id.fl_container);
        }
    }
}
