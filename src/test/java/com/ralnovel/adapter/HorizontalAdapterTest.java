/*
 * Checks an incident's picture strip built on a horizontal RecyclerView. The add placeholder gets
 * a click listener only while the incident is unsent. A synced incident's delete icon has neither
 * a listener nor an image. Clicking delete on an unsent incident removes the picture both from
 * that object and from storage, and shows the placeholder again.
 */
package com.ralnovel.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import com.ralnovel.activity.R;
import com.ralnovel.datatype.DisciplineRecords;
import com.ralnovel.datatype.Image;
import com.ralnovel.datatype.Incident;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** An incident's picture strip: pictures can be added and deleted only while the incident is not yet uploaded. */
@RunWith(RobolectricTestRunner.class)
public class HorizontalAdapterTest {

    /**
     * Builds a new strip for the given incident each time, so every check sees views made from
     * that incident's current in-sync flag and pictures.
     */
    private static View strip(Activity activity, Incident incident) {
        RecyclerView strip = new RecyclerView(activity, null);
        strip.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        strip.setAdapter(new HorizontalAdapter(activity, incident));
        return strip;
    }

    /**
     * Depth-first search for the first view whose content description is "Delete", in child order.
     * It returns null when none is found, and a later call on that null throws.
     */
    private static View delete(View v) {
        if ("Delete".contentEquals(String.valueOf(v.getContentDescription()))) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = delete(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Incident unsent() {
        return Incident.getIncidentsNotInSync(DisciplineRecords.context(), DisciplineRecords.SCHOOL).get(0);
    }

    @Test
    public void onlyAnUnsentIncidentsPicturesCanBeAddedOrDeleted() throws Exception {
        // Sets school 1 as current and saves the code tables. recorded then stores incident MHB1
        // for student S-1, not yet in sync.
        DisciplineRecords.codes();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DisciplineRecords.recorded("MHB1", "S-1", "01 December,2026");

        Incident empty = unsent();
        assertTrue(strip(activity, empty).findViewById(R.id.ivPictureDefault).hasOnClickListeners());
        empty.setInSync(true);
        // The same empty incident, once marked in sync, gets a placeholder with no listener.
        assertFalse(strip(activity, empty).findViewById(R.id.ivPictureDefault).hasOnClickListeners());

        // One picture for MHB1, so the strips below show a delete icon.
        new Image("MHB1", new byte[] {1, 2, 3}).save(DisciplineRecords.context());
        Incident synced = unsent();
        synced.setInSync(true);
        View icon = delete(strip(activity, synced));
        assertFalse(icon.hasOnClickListeners());
        assertNull(((android.widget.ImageView) icon).getDrawable());

        Incident incident = unsent();
        View view = strip(activity, incident);
        delete(view).performClick();
        // Both the clicked incident and a fresh read from storage have zero pictures.
        assertEquals(0, incident.getPictures().size());
        assertEquals(0, unsent().getPictures().size());
        assertTrue(view.findViewById(R.id.ivPictureDefault).hasOnClickListeners());   // back to the "add" placeholder
    }
}
