/*
 * Shows the splash screen as a fragment that only inflates its layout. Unlike the article and
 * ticket fragments, start adds it without a back-stack entry, so Back cannot pop this transaction.
 */
package com.zenvetix.backoffice.presentation.splash;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.playwar.backoffice.unity.R;
import com.zenvetix.backoffice.presentation.base.BaseFragment;

/**
 * Class Fragment (Splash).
 */
public class SplashFragment extends BaseFragment
{
	/** TAG. */
	private static String TAG = SplashFragment.class.getName();

    /**
     * Start SplashFragment.
     *
     * @param context - Context
     * @param containerID - Container ID
     */
    public static void start(Context context, int containerID)
    {
        // Requires context to be an Activity, since it is cast before reaching the fragment
        // manager; commit schedules the add rather than performing it at once.
        SplashFragment fragment = new SplashFragment();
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
        View view = inflater.inflate(R.layout.fragment_splash, container, false);


        return view;
    }
}
