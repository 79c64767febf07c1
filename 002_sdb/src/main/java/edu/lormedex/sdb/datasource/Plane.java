package edu.lormedex.sdb.datasource;

import java.util.Arrays;

import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;

/**
 * A Plane is a plane in 3D space represented by a plane equation.  It can be
 * thought of as one of a set of planes parallel to the Plane centered at some
 * point a units perpendicular to the original plane.  This is used to fill
 * a 3D region via translations along the normal of the region's starting plane.
 */

public class Plane {
  ///////////////////////////////////////////////////////////////////////////////
  //	constructors and initializers

  /**
   * Create a new plane with the given plane equation.
   *
   * @param a the X-coordinate value of the Plane Equation
   * @param b the Y-coordinate value of the Plane Equation
   * @param c the Z-coordinate value of the Plane Equation
   * @param d the D value of the Plane Equation
   */
	public Plane(double a, double b, double c, double d) {
		setEquation(a, b, c, d);
	}


  /**
   * Create a new plane with an all-zero equation.
   */
	public Plane() {}

  ///////////////////////////////////////////////////////////////////////////////
  //	methods

	/**
	 * Get the normal to this plane.
   *
	 * @return A <code>Vector3d</code> representing the normal to the plane.
	 */
	
	public Vector3d getNormal() {
		// Returns the live field. Changing it alters the normal without updating a, b and c in the
		// equation.
		return normal;
	}

	
	/**
	 * Set this plane's equation.
   *
	 * @param a the PlaneEquation's X-coordinate.
   * @param b the PlaneEquation's Y-coordinate.
   * @param c the PlaneEquation's Z-coordinate.
   * @param d the PlaneEquation's D value.
	 */

	public void setEquation(double a, double b, double c, double d)	{
		equation[0] = a;
		equation[1] = b;
		equation[2] = c;
		equation[3] = d;

		// Vector3d.set(double[]) takes only the first three entries, so d stays out of the normal.
		normal.set(equation);
	}

	
	/**
	 * Set an element in this plane's equation.
   *
	 * @param i the index of the coefficient to set.
   *          0 = a, 1 = b, 2 = c, 3 = d.
   * @param x the value to set the indexed coefficient to.
	 */
	
	public void set(int i, double x) {
		equation[i] = x;
		// Only a, b or c affect the normal; setting d leaves it unchanged.
		if( i < 3 )
			normal.set(equation);
	}

	
	/**
	 * Get an element in this plane's equation.
   *
	 * @param i the index of the coefficient to get.
	 */
	
	public double get(int i)	{
		return equation[i];
	}

	
	/**
	 * Move this plane to the volume's starting position for iteration.
   *
	 * @param volume the volume to iterate through.
	 */
	
	public void startIteration(Volume volume) {
		volume.movePlaneBeginIteration(this);
	}
	
	
	/**
	 * Move the <i>plane</i> to the previous plane that is one unit up from
   * the current plane, perpendicular to the plane's normal.
	 */
	
	public void prev() {
		equation[3] += 1;
	}

	
	/**
	 * Move the <i>plane</i> to the next plane that is one unit down from
   * the current plane, perpendicular to the plane's normal.
	 */
	
	public void next() {
		// Lowering d by 1 moves the plane 1/|n| along the normal. This is exactly one unit only
		// after normalize().
		equation[3] -= 1;
	}
	
	/**
	 * Determine if the current plane position is valid w.r.t. the given
   * volume.  A null volume is never valid.
	 */
	
	public boolean validPosition(Volume volume) {
		return volume != null && volume.validPosition(this);
	}


	/**
	 * Normalize this plane's plane equation.
	 */
	
	public void normalize() {
		// The length is taken before the normal is scaled, so d shrinks by the same factor. For
		// example, (3,4,0,10) becomes (0.6,0.8,0,2). A zero normal yields non-finite values.
		double len = normal.length();

		equation[3] /= len;
		normal.normalize();
		setFromNormal();
	}


	/**
	 * Normalize this plane's plane equation after letting
   * ObliquePlaneIterator set the normal's effectively zero components
   * for the given number of steps.
	 *	@param numSteps the number of steps passed to setEffectiveZeros.
	 */
	
	public void normalize(int numSteps) {
		float[] normalArray = { (float) normal.x, (float) normal.y, (float) normal.z };
		ObliquePlaneIterator.setEffectiveZeros(normalArray, numSteps);

		// A new Vector3d replaces the field, so vectors obtained earlier from getNormal() no
		// longer follow this plane. The components now carry float precision.
		normal = new Vector3d(normalArray[0], normalArray[1], normalArray[2]);

		double len = normal.length();

		equation[3] /= len;
		normal.normalize();
		setFromNormal();
	}

	
	/**
	 * Translate this plane by the translation <code>translation</code>.
   *
	 * @param translation the translation to translate this plane by.
	 */
	
	public void translate(Vector3d translation)	{
		Vector3d n = getNormal();
		// Uses the current normal. For example, normal (0,0,1) and translation (0,0,2) subtract 2 from d.
		equation[3] -= n.dot(translation);
	}

	
	/**
	 * Transform this plane by the rotational transform <code>rot</code>.
   *
	 * @param rot a <code>Matrix3d</code> representing a rotational transform.
	 */
	
	public void transform(Matrix3d rot) {
		// d is kept, which leaves the plane's offset from the origin intact only for a
		// length-preserving rotation.
		rot.transform(normal);
		setFromNormal();
	}

	
	/**
	 * Get a <code>String</code>-based representation of this <code>Plane</code>
   * object.
   *
   * @return a <code>String</code>-based representation of this
   *         <code>Plane</code> object.
	 */
	@Override
	public String toString() {
		return( Arrays.toString( equation ) );
	}

	
  ///////////////////////////////////////////////////////////////////////////////
  //	private methods
	
	
	/**
	 * Set the first three coefficients of the plane equation from the normal.
	 */
	
	private void setFromNormal() {
		equation[0] = normal.x;
		equation[1] = normal.y;
		equation[2] = normal.z;
	}
	
	
  ///////////////////////////////////////////////////////////////////////////////
  //	private attrbutes
	
	// the plane equation as: ax + by + cz + d = 0
	private double[] equation = new double[4];
	// the normal to the plane, equivalent to {a, b, c}
	private Vector3d normal = new Vector3d();
}
