/*
 * Builds BlockedDataSource instances, adding one field mapper for each component. The mapper uses
 * the explicit component and composite field positions when both are given, and otherwise maps
 * each field of the current source to itself.
 */
package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.FieldIDMapper;
import edu.lormedex.sdb.common.RecordDescriptor;

/**Utility class to instantiate BlockedDataSources.
 */

public class BlockedDataSourceBuilder extends DataSourceBuilder {
    public    BlockedDataSourceBuilder(DataSourceCollection d, String n) {
        super(d, n);
    }

    /** Creates a FieldIDMapper based on the information in componentFieldPositions
     * and compositeFieldPositions
     * @returns The new FieldIDMapper
     */

    protected FieldIDMapper makeComponentFieldIDMapper() {
        // Explicit positions are used only when both lists are non-empty.
        if (!componentFieldPositions.isEmpty() &&!compositeFieldPositions.isEmpty()) {
            return new FieldIDMapper(vectorToIntArray(componentFieldPositions),
                                     vectorToIntArray(compositeFieldPositions));
        } else {
            // generate default identity field ID mappings
            if (getCurrentDataSource() != null) {
                RecordDescriptor rd = getCurrentDataSource().getRecordDescriptor();
                if (rd != null) {
                    int[] array;
                    // A descriptor with no fields still gets the mapping {0} to {0}; three fields
                    // give {0,1,2} to {0,1,2}.
                    if (rd.size() < 1) {
                        array = new int[1];
                        array[0] = 0;
                    } else {
                        array = new int[rd.size()];
                        for (int i = 0; i < rd.size(); i++) 
                            array[i] = i;
                    }
                    return new FieldIDMapper(array, array);
                }
            }
            // With no current source or descriptor, null is returned and then stored as that
            // component's map.
            System.err.println("Could not make a FieldIDMapper.");
        }
        return null;
    }
    public void processFinalComponentMap() {
        componentMaps.addElement(makeComponentFieldIDMapper());
    }
    public DataSource makeDataSource() {
        // A set discard flag yields null instead of a data source.
        if (discardFlag)
            return null;
        else 
            return new BlockedDataSource(getDSName(), makeComponentInfos());
    }
}
