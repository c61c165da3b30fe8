/*
 * Turns a device list into one flat list of rows for a sectioned view. A single pass over a
 * name-sorted copy adds a section header each time the upper-cased first letter changes, then adds
 * the device's row. It sets a divider on the row before only when the new row joins the same
 * section.
 */
package com.cyrolor.e.utils;

import com.cyrolor.e.models.MonitorDevice;
import com.cyrolor.e.models.MonitorSectionOrRow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Builds the rows of the device lists (TeclaERecyclerAdapter): devices sorted by name, a section
 * title for each initial, and a divider under every row that another row of its section follows.
 */
public class TeclaAdapterUtil {

    public static boolean isValidList(List<?> list) {
        return list != null && !list.isEmpty();
    }

    public static List<MonitorSectionOrRow> constructAdapterListRow(List<MonitorDevice> devices) {
        // Sorts a copy, so the caller's list keeps its order; a null list throws
        // NullPointerException in the ArrayList constructor.
        List<MonitorDevice> sorted = new ArrayList<>(devices);
        Collections.sort(sorted, new Comparator<MonitorDevice>() {
            @Override
            public int compare(MonitorDevice a, MonitorDevice b) {
                return nameOf(a).compareToIgnoreCase(nameOf(b));
            }
        });

        List<MonitorSectionOrRow> rows = new ArrayList<>();
        String section = null;
        MonitorSectionOrRow previous = null;
        for (MonitorDevice device : sorted) {
            String name = nameOf(device);
            // Devices with an empty name go under "#". For example, names "bob", "Bea" and "" sort
            // to "", "Bea", "bob" and give: section #, row, section B, row (divider), row.
            String initial = name.isEmpty() ? "#" : name.substring(0, 1).toUpperCase();
            if (!initial.equals(section)) {
                section = initial;
                rows.add(MonitorSectionOrRow.createSection(section));
            } else if (previous != null) {
                previous.setShowDivider(true);
            }
            previous = MonitorSectionOrRow.createRow(device);
            rows.add(previous);
        }
        return rows;
    }

    private static String nameOf(MonitorDevice device) {
        String name = device.getSharedDevice() != null ? device.getSharedDevice().getName() : null;
        // Returns an empty string rather than null, so the comparator and the initial lookup need
        // no null checks.
        return name != null ? name : "";
    }
}
