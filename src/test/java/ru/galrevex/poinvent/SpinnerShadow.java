package ru.galrevex.poinvent;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;

/**
 * Lets AbsSpinner run as on a device: Robolectric's own shadow calls the listener inside
 * setSelection, where Android calls it on the next layout, after the caller has finished.
 */
@Implements(AbsSpinner.class)
public class SpinnerShadow extends ShadowAdapterView {
}
