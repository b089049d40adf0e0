package com.fenvidex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

// SKELETON: to be written (issue 3)
public class CircularProgressBar extends View {
    public CircularProgressBar(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setProgress(int progress) { }

    public void setTitle(String title) { }

    public void setSubTitle(String subTitle) { }
}
