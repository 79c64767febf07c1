/*
 * Makes a VRDataSource over the first component data source, or returns null when the discard flag
 * is set.
 */
package edu.lormedex.sdb.datasource;

public class VRDataSourceBuilder extends DataSourceBuilder {

	
	public VRDataSourceBuilder ( 	DataSourceCollection d, String n)
	{
		super (d,n);
	}
		
	@Override
	public DataSource makeDataSource()
	{
		if (discardFlag) return null;
		return  new VRDataSource(getDSName(),getFirstComponentDataSource());
	}

}
