/*
 * Robolectric tests of SupportActivity with a SupportJSLogic on a file URL. They check that the
 * page loads with JavaScript on, that its WebView ends up in the activity's window, that pause and
 * resume call the page's screenPause and screenResume, and that JSON actions posted by the page
 * are obeyed, logged when unknown, or close the window.
 */
package play.war.backoffice.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SupportActivityTest
{
    private static final String PAGE = "file:///data/support/index.html";

    private final SupportJSLogic logic = new SupportJSLogic(RuntimeEnvironment.getApplication(), PAGE);

    private String lastScript()
    {
        // The shadow keeps the last script given to evaluateJavascript; invokeJS appends "()", so
        // invokeJS("screenPause") shows as "screenPause()".
        return shadowOf(logic.getWebView()).getLastEvaluatedJavascript();
    }

    private void pagePosts(String json)
    {
        // postMessage only posts to the main handler, so the listener runs once the looper is
        // idled.
        logic.postMessage(json);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsThePageAndTellsItOfPauseAndResume()
    {
        ActivityController<SupportActivity> controller = Robolectric.buildActivity(SupportActivity.class);
        // The logic is handed over before setup runs the lifecycle through onResume; the asserts
        // expect its WebView in the window afterwards.
        controller.get().setSupportJSLogic(logic);
        controller.setup();

        assertEquals(PAGE, shadowOf(logic.getWebView()).getLastLoadedUrl());
        assertTrue(logic.getWebView().getSettings().getJavaScriptEnabled());
        assertSame(controller.get().getWindow().getDecorView(), logic.getWebView().getRootView());
        // Null: the first resume inside setup is expected not to call into the page, only the
        // later pause and resume.
        assertNull(lastScript());

        controller.pause();
        assertEquals("screenPause()", lastScript());
        controller.resume();
        assertEquals("screenResume()", lastScript());
    }

    @Test
    public void pageActionsAreObeyedOrLogged()
    {
        SupportActivity activity = Robolectric.setupActivity(SupportActivity.class);
        // Set after setup this time, yet the WebView is still expected in the running activity's
        // window.
        activity.setSupportJSLogic(logic);
        assertSame(activity.getWindow().getDecorView(), logic.getWebView().getRootView());

        pagePosts("{\"page\":\"faq\"}");
        pagePosts("{\"operation\":\"contactUs\"}");
        assertFalse(activity.isFinishing());

        pagePosts("{\"operation\":\"rate\"}");
        // An unknown operation is expected to be logged with this exact text under the backoffice
        // tag, without closing the activity.
        assertTrue(ShadowLog.getLogsForTag("backoffice").stream().anyMatch(log -> log.msg.equals("Unsupport operation: rate")));
        assertFalse(activity.isFinishing());

        pagePosts("{\"operation\":\"closeWindow\"}");
        assertTrue(activity.isFinishing());
    }
}
