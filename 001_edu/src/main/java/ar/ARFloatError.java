package ar;

/**
 * A generic error with a simple `float` value. This makes the error value class 
 * easy to combine. Additionally, by using a float the error value itself will
 * occupy 32 bits of memory, which compared to an interpolant node is not a 
 * considerable amount.
 */
public class ARFloatError implements ARError
{
	/** The value of error held in this object. */
	protected float value;
	
	/** {@inheritDoc} */
	public boolean withinTolerance( ARError e ) {
		// Any other ARError type throws a ClassCastException.
		ARFloatError f = (ARFloatError)e;
		// Equal values count as within tolerance: 0.25 against a tolerance of 0.25 returns true. A
		// NaN on either side also returns true, because comparisons with NaN are false.
		if ( value > f.getValue() )
			return false; 
		return true;
	}
	
	/** {@inheritDoc} */
	public void noError() { value = 0.0f; }
	
	public ARFloatError( float f ) { value = f; }
	public float getValue() { return value; }
	public void setValue( float value ) { this.value = value; }
	
	/** {@inheritDoc} */
	public String valueString() { return String.valueOf(value); }
	
	/** {@inheritDoc} */
	public String typeString() { return "float"; }
}
