/*
 * Common fields of a template row, whether header or op, and the modes that row may cycle through.
 */
package com.weltania.appops2;

/**
 * A row of the template: an app op, or a header.
 */
public abstract class OpListItem {

    public final int id;
    public final String name;
    public final String label;
    public final String summary;
    public final String category;
    public final long time;

    public OpListItem(int id, String name, String label, String summary, String category, long time) {
        this.id = id;
        this.name = name;
        this.label = label;
        this.summary = summary;
        this.category = category;
        this.time = time;
    }

    /**
     * The order of the returned modes is the order TemplateManager.nextMode steps through.
     */
    public abstract int[] getSupportModes();

}
