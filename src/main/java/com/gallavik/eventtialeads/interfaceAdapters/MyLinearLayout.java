package com.gallavik.eventtialeads.interfaceAdapters;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * Layout manager of the product list inside the lead form.
 */
public class MyLinearLayout extends LinearLayoutManager {

    public MyLinearLayout(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
