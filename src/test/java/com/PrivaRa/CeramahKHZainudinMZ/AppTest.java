/*
 * Robolectric tests of application start-up, the About screen, and the measuring rules of
 * AspectRatioImageView. The first test reads a private field by reflection and checks the MultiDex
 * log and the context held by AppInitializer. The second opens About from the lectures screen's
 * menu, checks its text and logo visibility, and checks that Up finishes it. The third measures
 * the about layout's logo, and views built from attributes, under different measure specs and
 * parent sizes.
 */
package com.PrivaRa.CeramahKHZainudinMZ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

/**
 * The application's start, the About screen and the about layout's image view.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void applicationStartsWithMultiDexEventBusAndContext() throws Exception {
        // Robolectric creates the application class named in the manifest, so this cast fails if
        // that class changes.
        final AndromoApplication app = (AndromoApplication) RuntimeEnvironment.getApplication();
        // Any log entry under the "MultiDex" tag shows that installation ran during start-up.
        assertFalse(ShadowLog.getLogsForTag("MultiDex").isEmpty());
        // The field is private, so reflection is used; renaming eventBus breaks this test.
        final Field eventBus = AndromoApplication.class.getDeclaredField("eventBus");
        eventBus.setAccessible(true);
        assertNotNull(eventBus.get(app));
        assertSame(app, AppInitializer.getContext());
    }

    @Test
    public void aboutOpensFromTheMenuAndUpClosesIt() {
        new ServiceHost();
        final Activity lectures = Robolectric.buildActivity(Audio203855.class).setup().get();
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(lectures).clickMenuItem(R.id.menu_about));
        // The About activity is then built from this exact intent, as the system would start it.
        final Intent opened = shadowOf(lectures).getNextStartedActivity();
        assertEquals(AndromoAboutActivity.class.getName(), opened.getComponent().getClassName());

        final AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class, opened).setup().get();
        // These expected strings come from the app's resources and build values, so changing those
        // means changing these assertions.
        assertEquals("About Lectures", about.getActionBar().getTitle().toString());
        assertEquals("Version 1.0", text(about, R.id.app_version));
        assertEquals("Developed by Developer", text(about, R.id.app_developer));
        assertEquals("Build 5.0.8/428", text(about, R.id.build_version));
        assertEquals("Copyright © 2017", text(about, R.id.copyright));
        assertEquals(View.GONE, about.findViewById(R.id.andromo_logo).getVisibility());

        // android.R.id.home is the action bar's Up item; handling it must finish the activity.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The logo of about_layout fixes its width to the ratio and is capped by half of about_panel;
     * the other rules come from attributes. The placeholder drawable is 200 x 100.
     */
    @Test
    public void aspectRatioImageViewMeasureRules() {
        // A parent is needed so that inflate can create layout params; passing false keeps the
        // panel unattached.
        final FrameLayout root = new FrameLayout(RuntimeEnvironment.getApplication());
        final ViewGroup panel = (ViewGroup) LayoutInflater.from(root.getContext()).inflate(R.layout.about_layout, root, false);
        // The logo is looked up inside the inflated panel, so its cap is taken from that panel's
        // layout params.
        final AspectRatioImageView logo = panel.findViewById(R.id.andromo_logo);

        // A spec of 0 is UNSPECIFIED. With the width fixed at 300 and the 200 x 100 drawable
        // giving a 2:1 ratio, the height is 300 / 2 = 150.
        assertMeasures(logo, MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), 0, 300, 150);
        // Giving the panel 400 x 400 params lets the cap act: the same 300 width spec now yields a
        // height of 100 rather than 150, and the width stays at 300.
        panel.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        assertMeasures(logo, MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), 0, 300, 100);

        // Fixing to height with an exact 50 derives the width from the ratio: 50 × 2 = 100.
        assertMeasures(withRatio("height"), 0, MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY), 100, 50);
        // With both directions fixed and both specs exact at 300, the width wins and the height is
        // derived as 150, overriding the exact height spec.
        assertMeasures(withRatio("width|height"), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), 300, 150);
    }

    /**
     * Built from attributes alone, with no layout or parent, so no panel cap applies; the src
     * gives the 2:1 ratio.
     */
    private static AspectRatioImageView withRatio(String fixToRatio) {
        final AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fixToRatio, fixToRatio)
                .addAttribute(android.R.attr.src, "@drawable/logo_placeholder")
                .build();
        return new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
    }

    /**
     * Measures with the given specs and compares both measured sizes.
     */
    private static void assertMeasures(View view, int widthSpec, int heightSpec, int width, int height) {
        view.measure(widthSpec, heightSpec);
        assertEquals(width, view.getMeasuredWidth());
        assertEquals(height, view.getMeasuredHeight());
    }
}
