package com.britezo.alphashow.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import app.model.ByteGrid;

import java.util.List;

public class SimulationLED extends View {
    public static List<ByteGrid> frameList;
    public static int dotCount = 56;
    public static float dotSpacingX = 1f;
    public static float dotSpacingY = 1f;
    public static float dotRadius = 4f;
    public static float curveDivisor = 8f;
    public static int scrollDelay = 240;
    public static String ledColor = "#990000";

    public SimulationLED(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
