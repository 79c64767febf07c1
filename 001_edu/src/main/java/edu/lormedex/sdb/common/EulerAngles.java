package edu.lormedex.sdb.common;

import javax.vecmath.Vector3d;

/**
 * Orientation given by three rotations, heading, pitch and bank, in degrees. The order in which
 * the rotations are applied is fixed by the subclass.
 */
public abstract class EulerAngles {
    protected double heading;
    protected double pitch;
    protected double bank;

    protected EulerAngles(double heading, double pitch, double bank) {
        this.heading = heading;
        this.pitch = pitch;
        this.bank = bank;
    }

    /** New angles of the same convention as these. */
    public abstract EulerAngles create(double heading, double pitch, double bank);

    /** The unit vector the heading and pitch rotations turn the z axis into. */
    public abstract Vector3d vectorFromHeadingPitch();

    public double getHeading() {
        return heading;
    }

    public double getPitch() {
        return pitch;
    }

    public double getBank() {
        return bank;
    }

    public void setHeading(double heading) {
        this.heading = heading;
    }

    public void setPitch(double pitch) {
        this.pitch = pitch;
    }

    public String toString() {
        return "(" + heading + ", " + pitch + ", " + bank + ")";
    }
}
