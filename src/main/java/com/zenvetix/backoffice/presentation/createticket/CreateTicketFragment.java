/*
 * Shows the ticket-creation screen as a fragment that only inflates its layout. start adds a new
 * instance over the given container and records the transaction on the back stack under TAG, so
 * pressing Back pops it off again.
 */
package com.zenvetix.backoffice.presentation.createticket;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.playwar.backoffice.unity.R;
import com.zenvetix.backoffice.presentation.base.BaseFragment;

/**
 * Class Fragment (CreateTicket).
 */
public class CreateTicketFragment extends BaseFragment
{
	/** TAG. */
	private static String TAG = CreateTicketFragment.class.getName();

    /**
     * Start CreateTicketFragment.
     *
     * @param context - Context
     * @param containerID - Container ID
     */
    public static void start(Context context, int containerID)
    {
        CreateTicketFragment fragment = new CreateTicketFragment();
        ((Activity) context).getFragmentManager().beginTransaction().add(containerID, fragment, TAG).addToBackStack(TAG).commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself; attaching it here as well would add it twice.
        View view = inflater.inflate(R.layout.fragment_create_ticket, container, false);

        return view;
    }
}
