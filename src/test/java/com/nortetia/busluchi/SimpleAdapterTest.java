/*
 * Checks that tapping the footer row of NoteList's list starts no activity.
 */
package com.nortetia.busluchi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SimpleAdapterTest extends AppTest {

	@Test
	public void tapOnFooterPastLastRowOpensNothing() throws Exception {
		NoteList nl = Robolectric.buildActivity(NoteList.class).setup().get();
		final ListView lv = nl.findViewById(R.id.note_list);
		waitFor(() -> lv.getCount() == 11);
		assertEquals(1, lv.getFooterViewsCount());
		// Position 10 is the footer: 11 rows with one footer leave data rows 0 to 9, so this click
		// lands past them.
		lv.performItemClick(lv.getAdapter().getView(10, null, lv), 10, 10);
		assertNull(shadowOf(nl).getNextStartedActivity());
	}
}
