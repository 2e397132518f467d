/*
 * Robolectric tests of BackofficeActivity: each opens a fresh activity, finds its fragments by
 * class name used as tag, and drives the FAQ list, back stack, search bar and contact button.
 * After clicks whose fragment transaction is committed rather than run at once, idle runs the main
 * looper so the transaction is applied before the check.
 */
package com.zenvetix.backoffice.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.FragmentManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.playwar.backoffice.unity.R;
import com.zenvetix.backoffice.presentation.article.ArticleFragment;
import com.zenvetix.backoffice.presentation.createticket.CreateTicketFragment;
import com.zenvetix.backoffice.presentation.faq.FAQFragment;
import com.zenvetix.backoffice.presentation.splash.SplashFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackofficeActivityTest
{
    private BackofficeActivity activity;
    private FragmentManager fragments;

    /**
     * Runs before every test, so each starts with the splash and FAQ added by onCreate and an
     * empty back stack.
     */
    @Before
    public void open()
    {
        activity = Robolectric.setupActivity(BackofficeActivity.class);
        fragments = activity.getFragmentManager();
    }

    private void idle()
    {
        // Committed fragment transactions wait on the main looper; idling applies them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void faqListShowsItsTopicsOverTheSplash()
    {
        assertNotNull(fragments.findFragmentByTag(SplashFragment.class.getName()));
        View faq = fragments.findFragmentByTag(FAQFragment.class.getName()).getView();
        ListView list = faq.findViewById(R.id.lvFAQ);
        // The FAQ adapter is expected to hold twelve topics, with the text shown here at position
        // 1.
        assertEquals(12, list.getAdapter().getCount());
        assertEquals("Мой аккаунт", list.getAdapter().getItem(1));
        assertEquals(2, ((android.view.ViewGroup) activity.findViewById(R.id.fl_container)).getChildCount());
    }

    @Test
    public void topicOpensArticleAndBackClosesIt()
    {
        ListView list = activity.findViewById(R.id.lvFAQ);
        // A null view is enough here, since only position 0 is passed on to the item click
        // listener.
        list.performItemClick(null, 0, 0);
        idle();
        assertNotNull(fragments.findFragmentByTag(ArticleFragment.class.getName()));

        // Back: on a device Activity.onBackPressed pops this back stack; Robolectric's shadow of it only finishes.
        fragments.popBackStackImmediate();
        // popBackStackImmediate applies the pop at once, so no idle is needed before checking that
        // the article is gone and FAQ remains.
        assertNull(fragments.findFragmentByTag(ArticleFragment.class.getName()));
        assertNotNull(fragments.findFragmentByTag(FAQFragment.class.getName()));
    }

    @Test
    public void closeSearchHidesTheBar()
    {
        View closeSearch = activity.findViewById(R.id.rlCloseSearch);
        closeSearch.performClick();
        assertEquals(View.GONE, closeSearch.getVisibility());
    }

    @Test
    public void contactUsOpensCreateTicket()
    {
        activity.findViewById(R.id.llConnectUs).performClick();
        idle();
        assertNotNull(fragments.findFragmentByTag(CreateTicketFragment.class.getName()));
        // One entry only: the splash and FAQ added in onCreate are not on the back stack, only the
        // create-ticket transaction.
        assertEquals(1, fragments.getBackStackEntryCount());
    }
}
