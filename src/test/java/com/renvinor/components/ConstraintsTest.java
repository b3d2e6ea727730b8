/*
 * Checks that Constraints clamps each end of a zoom or tilt range into the defaults on its own
 * (zoom 0 to 24, tilt 30 to 90), without reordering the ends.
 */
package com.renvinor.components;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConstraintsTest {

    @Test
    public void rangesAreClampedEndByEndIntoTheDefaults() {
        Constraints constraints = new Constraints(null);

        // -2 is raised to 0 and 30 is lowered to 24.
        constraints.setZoomRange(new Range(-2, 30));
        assertEquals(0, constraints.getZoomRange().min, 0);
        assertEquals(24, constraints.getZoomRange().max, 0);

        // 10 is raised to 30 and 100 is lowered to 90.
        constraints.setTiltRange(new Range(10, 100));
        assertEquals(30, constraints.getTiltRange().min, 0);
        assertEquals(90, constraints.getTiltRange().max, 0);

        // Values inside the defaults are kept, even when min is above max.
        constraints.setTiltRange(new Range(80, 40));
        assertEquals(80, constraints.getTiltRange().min, 0);
        assertEquals(40, constraints.getTiltRange().max, 0);
    }
}
