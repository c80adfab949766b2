/*
 * A list entry that carries only a label, with a zero id and null fields. getSupportModes returns
 * null, so code that walks a list must test isSticky or check for null before using the modes.
 */
package com.weltania.appops2.bean;

import com.weltania.appops2.OpListItem;

public class OpSticky extends OpListItem {

    public OpSticky(String label) {
        super(0, null, label, null, null, 0L);
    }

    public static boolean isSticky(OpListItem op) {
        return op instanceof OpSticky;
    }

    @Override
    public int[] getSupportModes() {
        return null;
    }

}
