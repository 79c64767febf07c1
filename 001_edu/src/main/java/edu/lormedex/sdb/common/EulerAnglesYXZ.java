package edu.lormedex.sdb.common;

import javax.vecmath.Vector3d;

/**
 * Euler angles applied as heading about y, then pitch about x, then bank about z.
 */
public class EulerAnglesYXZ extends EulerAngles {

    public EulerAnglesYXZ(double heading, double pitch, double bank) {
        super(heading, pitch, bank);
    }

    public EulerAngles create(double heading, double pitch, double bank) {
        return new EulerAnglesYXZ(heading, pitch, bank);
    }

    /**
     * R_y(heading) R_x(pitch) applied to the z axis: (sin h cos p, -sin p, cos h cos p). The bank
     * turns about that vector and leaves it unchanged.
     */
    public Vector3d vectorFromHeadingPitch() {
        double h = Math.toRadians(heading);
        double p = Math.toRadians(pitch);
        return new Vector3d(Math.sin(h) * Math.cos(p), -Math.sin(p), Math.cos(h) * Math.cos(p));
    }
}
