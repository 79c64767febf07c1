package selection;

/**
 * Rebuilds a cell of samples from the values that a lower resolution keeps.
 */
public interface Reconstructor
{
	/**
	 * @param original a cell of samples, indexed [z][y][x]
	 * @return a new cell of the same shape, with the reconstructed values
	 */
	public float[][][] reconstruct(float[][][] original);
}
