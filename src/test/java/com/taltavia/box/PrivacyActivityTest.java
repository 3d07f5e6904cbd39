/*
 * Tests the screen the manifest launches, driving it as a user would. launch starts that activity
 * from the package's launch intent. texts and find walk the view tree below contentContainer, and
 * tap clicks the nearest ancestor of a text that listens for clicks. Start reuses these static
 * helpers. The tests cover the first-launch guide, the link overlay, agreeing, which stores
 * agreed_privacy in cook_app and starts MainActivity, disagreeing, and a launch that skips the
 * guide once agreement is saved.
 */
package com.taltavia.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Launches the manifest's launcher activity as Android does. */
    static PrivacyActivity launch(Context app) throws Exception {
        // The cast to PrivacyActivity throws ClassCastException if the manifest names a different
        // launcher activity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (PrivacyActivity) Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Depth-first, parents before children, so the indexes in firstLaunchShowsTheGuide follow
     * layout order: the two buttons come first at 0 and 1, then the title at 2.
     */
    static List<String> texts(View view, List<String> into) {
        if (view instanceof TextView) {
            into.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    /**
     * Returns the first match in depth-first order. With text null, any view of the given type
     * matches; with a text, the type must be TextView or a subclass, since the view is cast to
     * read it.
     */
    static View find(View view, Class<?> type, String text) {
        if (type.isInstance(view) && (text == null || ((TextView) view).getText().toString().equals(text))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the text as a user does: the tap lands on the nearest view that listens for it. */
    static void tap(PrivacyActivity activity, String text) {
        // The text must be on screen and some ancestor must listen for clicks; otherwise view
        // becomes null or getParent leaves the view tree.
        View view = find(activity.findViewById(R.id.contentContainer), TextView.class, text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private void assertStartsMain() {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The flags are compared for equality, so any flag beyond these two fails the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started.getFlags());
    }

    @Test
    public void firstLaunchShowsTheGuide() throws Exception {
        // At index 2 is the title, at 3 the intro, at 4 to 6 the two links and the word between
        // them, and at 7 the next paragraph.
        List<String> shown = texts(launch(app).findViewById(R.id.contentContainer), new ArrayList<>());
        assertEquals("个人信息保护指引", shown.get(2));
        assertTrue(shown.get(3).startsWith("感谢您信任并使用自选魔盒！"));
        assertEquals(List.of("《隐私政策》", "以及", "《用户服务协议》"), shown.subList(4, 7));
        assertTrue(shown.get(7).startsWith("我们将在上述协议中向您重点说明下述内容："));
        assertEquals(List.of("同意", "不同意"), shown.subList(0, 2));
    }

    @Test
    public void eachLinkOpensTheOverlayOnItsAddressAndOkClosesIt() throws Exception {
        PrivacyActivity activity = launch(app);
        FrameLayout container = activity.findViewById(R.id.contentContainer);
        String[][] links = {
            {"《用户服务协议》", "https://legal.demo-vendor.example/user_protocol"},
            {"《隐私政策》", "https://legal.demo-vendor.example/privacy_protocol"},
        };
        // Tapping a link adds its overlay as the container's second child, whose WebView loads
        // that link's address; tapping OK removes it, leaving one child before the next link.
        for (String[] link : links) {
            tap(activity, link[0]);
            assertEquals(2, container.getChildCount());
            WebView web = (WebView) find(container.getChildAt(1), WebView.class, null);
            assertEquals(link[1], shadowOf(web).getLastLoadedUrl());
            tap(activity, "确定");
            assertEquals(1, container.getChildCount());
        }
    }

    @Test
    public void agreeSavesTheAgreementAndStartsMain() throws Exception {
        PrivacyActivity activity = launch(app);
        tap(activity, "同意");
        // The agreement is kept in the private preferences file "cook_app" under "agreed_privacy",
        // which is read here with false as the default.
        assertTrue(app.getSharedPreferences("cook_app", Context.MODE_PRIVATE).getBoolean("agreed_privacy", false));
        assertStartsMain();
    }

    @Test
    public void disagreeClosesTheScreen() throws Exception {
        PrivacyActivity activity = launch(app);
        tap(activity, "不同意");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savedAgreementGoesStraightToMain() throws Exception {
        // commit writes synchronously, so the launch below already sees the agreement; the missing
        // contentContainer shows the guide was never laid out.
        app.getSharedPreferences("cook_app", Context.MODE_PRIVATE).edit().putBoolean("agreed_privacy", true).commit();
        assertNull(launch(app).findViewById(R.id.contentContainer));
        assertStartsMain();
    }
}
