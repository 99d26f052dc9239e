/*
 * Uses a bare Button, built from the container's context, as its whole view, so it needs a
 * non-null container.
 */
package com.peltevo.carpool.driver.frag;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class TestFrag extends BaseFrag {

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        return new Button(container.getContext());
    }
}
