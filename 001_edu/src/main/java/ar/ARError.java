package ar;

/**
 * A necessarily generic Adaptive Resolution Error. Since each type of 
 * dataset may have their own distinct build of error, it is useful to 
 * define methods that polymorphic types will implement. Unfortunately 
 * this is inexhaustable and the user of this ARError class must still 
 * determine its type.
 *
 */
public interface ARError 
{
	/**
	 * Determines whether or not the given error and the invoked error are 
	 * within a certain tolerance. Useful in a greedy compression ideal, 
	 * because data error is necessarily large than or equal to the 
	 * interpolation error and so the node must keep it's data source to 
	 * evaluate its and its inherited nodes' error.
	 * <p>
	 * If this represents the data error and the arg represents the tolerance
	 * of interpolaton applied, then a value of false is returned only if the 
	 * data error is greater than the interpolation error.
	 * 
	 * @param e the error to compare
	 * @return true if e is within tolerance, false otherwise 
	 */
	public boolean withinTolerance( ARError e );
	
	/** Resets the error value. */
	public void noError();
	
	/** A string representation of the error value. */
	public String valueString();
	
	/** A string describing the type of the error. */
	public String typeString();
}
