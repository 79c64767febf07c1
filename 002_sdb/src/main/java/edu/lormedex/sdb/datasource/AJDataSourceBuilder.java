package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.FieldIDMapper;
import edu.lormedex.sdb.common.RecordDescriptor;

/**
   Builder of AttributeJoinDataSources from an XDDL &lt;DataSource type="joined"&gt;.
   A component's fields go where its &lt;Map&gt; elements place them; a component
   without &lt;Map&gt; elements has its fields appended after the composite fields
   named so far, so that the components of a join never share a composite field.
*/
public class AJDataSourceBuilder extends DataSourceBuilder {

    public AJDataSourceBuilder(DataSourceCollection d, String n) {
	super(d, n);
    }

    /**
       Explicit pairs are used as declared. Otherwise the current component's
       fields 0..n-1 map to composite fields k..k+n-1, where k is the number of
       composite fields named so far, and their names are appended.
    */
    protected FieldIDMapper makeComponentFieldIDMapper() {
	if ( ! componentFieldPositions.isEmpty() &&
	     ! compositeFieldPositions.isEmpty())
	    return super.makeComponentFieldIDMapper();

	DataSource ds = getCurrentDataSource();
	RecordDescriptor rd = (ds == null) ? null : ds.getRecordDescriptor();
	if (rd == null || rd.size() < 1) {
	    System.err.println("Could not make a FieldIDMapper.");
	    return null;
	}
	int first = compositeFieldNames.size();
	int[] componentFields = new int[rd.size()];
	int[] compositeFields = new int[rd.size()];
	for (int i = 0; i < rd.size(); i++) {
	    componentFields[i] = i;
	    compositeFields[i] = first + i;
	    compositeFieldNames.add(rd.getAttribute(i).name());
	}
	return new FieldIDMapper(componentFields, compositeFields);
    }

    public DataSource makeDataSource() {
	if (discardFlag)
	    return null;
	return new AttributeJoinDataSource(getDSName(), makeComponentInfos());
    }
}
