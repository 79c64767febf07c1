package edu.lormedex.sdb.datasource;

public class SliceIterator extends Slice implements ObliquePlaneIteratorInterface
{
	public SliceIterator(byte[] outsideColor, byte[] insideColor, Volume volume, Plane plane, DataSource dataSource)
	{
		super(outsideColor, insideColor, volume, plane, dataSource);
	}

	@Override
	public void init()
	{
		// The first slice is read only if the plane's starting position lies in the volume.
		super.init();
		Plane p = getPlane();
		Volume v = getVolume();
		p.startIteration(v);
		if (p.validPosition(v))
		{
			read();
		}
	}

	public boolean next()
	{
		Plane p = getPlane();
		Volume v = getVolume();
		// When the position becomes invalid, nothing is read and the previous slice's data
		// remains.
		p.next();
		boolean valid = p.validPosition(v);
		if (valid)
		{
			read();
		}
		return valid;
	}

	public boolean valid()
	{
		return getPlane().validPosition(getVolume());
	}

	public void end()
	{
	}

	/**
	 * use it to set if we select the best block shape or default one everywhere.
	 * 
	 * @param spBlockShape
	 */
	public void setSPCacheBlocks(boolean spBlockShape) {

	}
}
