package com.weldaza.fma.views.fragments.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.weldaza.fma.R;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.Staff;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ClassArrayAdapterTest {

    private static Date day(int daysAhead) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, daysAhead);
        c.set(Calendar.HOUR_OF_DAY, 10);
        return c.getTime();
    }

    private static ClassData classOn(Date start, long staffId) {
        ClassData data = new ClassData();
        data.setStartDateTime(start);
        // 3600000 ms is one hour, so every class ends the same day it starts at 10:00.
        data.setEndDateTime(new Date(start.getTime() + 3600000));
        Staff staff = new Staff();
        staff.setId(staffId);
        data.setStaff(staff);
        return data;
    }

    /**
     * Days are added as sections the way the class list provider names them (not upper-cased, as
     * the adapter's sectionizer does); classes go under their day, a day without classes shows
     * "no classes", and the staff filter keeps the days but drops the other teachers' classes.
     */
    @Test
    public void groupsClassesByDayAndFiltersByStaff() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        ClassData a = classOn(day(1), 1);
        ClassData b = classOn(day(1), 2);
        ClassData c = classOn(day(2), 2);
        ClassArrayAdapter adapter = new ClassArrayAdapter(context, new ArrayList<ClassData>(), new GymSettings(), false);
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE / MMMM dd");
        // The third day gets no classes, so it gets the empty-section row.
        adapter.addSections(new String[] { dayFormat.format(day(1)), dayFormat.format(day(2)), dayFormat.format(day(3)) });
        adapter.addAllItems(new ArrayList<ClassData>(Arrays.asList(a, b, c)));

        // day 1, a, b, day 2, c, day 3, "no classes"
        assertEquals(7, adapter.getCount());
        assertEquals(SectionArrayAdapter.VIEW_TYPE_HEADER, adapter.getItemViewType(0));
        assertSame(a, adapter.getItem(1));
        assertSame(b, adapter.getItem(2));
        assertSame(c, adapter.getItem(4));
        // The empty-section row has no item and cannot be selected.
        assertNull(adapter.getItem(6));
        assertFalse(adapter.isEnabled(6));
        assertEquals(context.getString(R.string.no_classes), adapter.getEmptySectionText());

        Staff teacher = new Staff();
        teacher.setId(1);
        adapter.filter(Collections.singletonList(teacher), null);
        // The filter runs on its own thread and publishes on the main thread.
        for (int i = 0; i < 200 && adapter.getCount() == 7; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // day 1, a, day 2, "no classes", day 3, "no classes"
        assertEquals(6, adapter.getCount());
        assertSame(a, adapter.getItem(1));
        // Day 2 lost its only class, which belongs to teacher 2, so it now shows the empty-section
        // row.
        assertNull(adapter.getItem(3));
        assertFalse(adapter.isEnabled(3));
    }
}
