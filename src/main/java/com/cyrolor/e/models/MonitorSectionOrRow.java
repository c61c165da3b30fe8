/*
 * Holds one list entry of one of three kinds, made through the three static factories. Each
 * factory fills only its own field, so the getters for the other kinds return null. The two flags
 * decide the kind; an instance built with plain new has neither flag set and so counts as a
 * section.
 */
package com.cyrolor.e.models;

/**
 * One entry of a device list: a device row, a section title or an empty-list message.
 */
public class MonitorSectionOrRow {

    private MonitorDevice row;
    private String section;
    private String emptyMessage;
    private boolean isRow;
    private boolean isEmptyRow;
    /**
     * Every factory leaves this false; only setShowDivider changes it, after the entry is built.
     */
    private boolean showDivider;

    public static MonitorSectionOrRow createRow(MonitorDevice row) {
        MonitorSectionOrRow ret = new MonitorSectionOrRow();
        ret.row = row;
        ret.isRow = true;
        return ret;
    }

    public static MonitorSectionOrRow createSection(String section) {
        MonitorSectionOrRow ret = new MonitorSectionOrRow();
        ret.section = section;
        return ret;
    }

    public static MonitorSectionOrRow createEmptyRow(String emptyMessage) {
        MonitorSectionOrRow ret = new MonitorSectionOrRow();
        ret.emptyMessage = emptyMessage;
        ret.isEmptyRow = true;
        return ret;
    }

    public MonitorDevice getRow() {
        return row;
    }

    public String getSection() {
        return section;
    }

    public String getEmptyMessage() {
        return emptyMessage;
    }

    public boolean isRow() {
        return isRow;
    }

    /**
     * Derived rather than stored: createSection sets neither flag, so this is true for a section.
     */
    public boolean isSection() {
        return !isRow && !isEmptyRow;
    }

    public boolean isEmptyRow() {
        return isEmptyRow;
    }

    public boolean showDivider() {
        return showDivider;
    }

    public void setShowDivider(boolean showDivider) {
        this.showDivider = showDivider;
    }
}
