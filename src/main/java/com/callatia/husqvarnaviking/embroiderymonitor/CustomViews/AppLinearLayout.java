/*
 * A vertical LinearLayout that fills its parent and, on construction, holds exactly one child: the
 * view inflated from the action_bar layout. Children declared inside it in XML are added only
 * after the constructor runs, so they follow the action bar.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.CustomViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.callatia.husqvarnaviking.embroiderymonitor.R;

public class AppLinearLayout extends LinearLayout {

    public AppLinearLayout(Context context) {
        super(context);

        initLayout();

        addActionBar();
    }

    public AppLinearLayout(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public AppLinearLayout(Context context, AttributeSet attrs, int defStyle){
        super(context,attrs,defStyle);

        initLayout();

        addActionBar();
    }

    private void initLayout(){
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setOrientation(VERTICAL);
    }

    private void addActionBar(){

        final LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated with no parent, so layout_ attributes on the action bar's root are not applied
        // and addView gives it default params.
        final View rowLayout = inflater.inflate(R.layout.action_bar, null);

        // Clears any existing children so the action bar is always the first and only child at
        // this point.
        removeAllViews();
        addView(rowLayout);

    }
}
