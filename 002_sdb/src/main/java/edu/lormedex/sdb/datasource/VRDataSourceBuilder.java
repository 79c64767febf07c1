package edu.lormedex.sdb.datasource;

/** A DataSourceBuilder used for building VR data Sources.
 *  Default is to generate a plain old VRDataSource.
 */

public class VRDataSourceBuilder extends DataSourceBuilder {

    public VRDataSourceBuilder(DataSourceCollection dataSourceCollection,
                                      String name) {
        super(dataSourceCollection, name);
    }

    public DataSource makeDataSource() {
        // A set discard flag yields null, and no source is built.
        if(discardFlag) { return (DataSource)null; }

        // Wraps the first component data source under the builder's name.
        return new VRDataSource(getDSName(), getFirstComponentDataSource());
    }
}
