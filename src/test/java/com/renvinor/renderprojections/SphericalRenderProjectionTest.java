package com.renvinor.renderprojections;

import static org.junit.Assert.assertEquals;

import com.renvinor.components.MapPos;
import com.renvinor.components.Point3D;

import org.junit.Test;

/**
 * The sphere the spherical render surface builds (radius and visual scale as SphericalRenderer
 * gives them): objects placed by the global frame are sized as the sphere they stand on.
 */
public class SphericalRenderProjectionTest {

    @Test
    public void aMeterInTheGlobalFrameIsAMeterOfTheProjectedSphere() {
        SphericalRenderProjection projection = new SphericalRenderProjection(6.378137E06, 500000.0);
        Point3D ground = projection.project(new MapPos(-34.9, -8.05, 0));
        Point3D meterUp = projection.project(new MapPos(-34.9, -8.05, 1));
        double meter = Math.sqrt(Math.pow(meterUp.x - ground.x, 2) + Math.pow(meterUp.y - ground.y, 2) + Math.pow(meterUp.z - ground.z, 2));

        double[] frame = projection.getGlobalFrameMatrix(new MapPos(-34.9, -8.05, 0), true);
        assertEquals(meter, Math.sqrt(frame[0] * frame[0] + frame[1] * frame[1] + frame[2] * frame[2]), meter * 1e-9);
        assertEquals(meter, Math.sqrt(frame[8] * frame[8] + frame[9] * frame[9] + frame[10] * frame[10]), meter * 1e-9);
        assertEquals(ground.x, frame[12], 1e-9);
        assertEquals(ground.z, frame[14], 1e-9);
    }
}
