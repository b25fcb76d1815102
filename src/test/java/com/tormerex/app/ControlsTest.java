/*
 * Robolectric tests for two widgets. One checks that a two-column grid raises its span count on a
 * tablet-sized configuration and keeps it on a phone. The other checks that binding the checkbox
 * preference lets its title wrap. Each test first resets the shared host state through Host.reset.
 */
package com.tormerex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    /**
     * A grid of two columns, laid out 1600 pixels wide in an activity's window.
     */
    private static ColumnGridLayoutManager layOutGrid() {
        // setup() takes the activity through its lifecycle to the resumed state, so it has a
        // window that the RecyclerView can be laid out in.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        // The 2 is the span count the grid starts with, and it is the value the phone test expects
        // to survive layout.
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        // The fixed 1600-pixel width is what the tablet test divides into columns; MATCH_PARENT
        // leaves the height to the window.
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(1600, ViewGroup.LayoutParams.MATCH_PARENT));
        // Runs the layout work queued on the main looper, so getSpanCount reflects a finished
        // layout pass and not the constructor value.
        Host.idle();
        return layoutManager;
    }

    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp-mdpi")
    public void onATabletTheSpanCountIsWorkedOutFromTheWidth() {
        // Columns of 800 / 2 pixels fit four times into 1600.
        assertEquals(4, layOutGrid().getSpanCount());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void onAPhoneTheSpanCountStays() {
        // At w360dp the configuration is narrower than the tablet one, and the span count stays at
        // the 2 passed to the constructor.
        assertEquals(2, layOutGrid().getSpanCount());
    }

    @Test
    public void theBoundTitleMaySpanSeveralLines() {
        Context context = RuntimeEnvironment.getApplication();
        TextView title = new TextView(context);
        // The view is given the framework title id, and the title is only seen to change if the
        // preference finds this view by that id.
        title.setId(android.R.id.title);
        // Starting single-line makes the two assertions below meaningful: binding must undo this
        // setting.
        title.setSingleLine(true);
        FrameLayout item = new FrameLayout(context);
        item.addView(title);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to wrap");

        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(item));

        assertEquals("A title long enough to wrap", title.getText().toString());
        assertFalse(title.isSingleLine());
        assertTrue(title.getMaxLines() > 1);
    }
}
