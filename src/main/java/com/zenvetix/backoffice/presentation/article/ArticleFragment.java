/*
 * Shows the article screen as a fragment that only inflates its layout. The static start method
 * creates an instance, adds it over the given container and pushes the transaction onto the back
 * stack under TAG, so pressing Back removes it and shows what was underneath.
 */
package com.zenvetix.backoffice.presentation.article;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.playwar.backoffice.unity.R;
import com.zenvetix.backoffice.presentation.base.BaseFragment;

/**
 * Class Fragment (Article).
 */
public class ArticleFragment extends BaseFragment
{
	/** TAG. */
	private static String TAG = ArticleFragment.class.getName();

    /**
     * Start ArticleFragment.
     *
     * @param context - Context
     * @param containerID - Container ID
     */
    public static void start(Context context, int containerID)
    {
        // The context is cast to Activity, so passing any other kind of Context throws
        // ClassCastException.
        ArticleFragment fragment = new ArticleFragment();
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
        View view = inflater.inflate(R.layout.fragment_article, container, false);


        return view;
    }
}
