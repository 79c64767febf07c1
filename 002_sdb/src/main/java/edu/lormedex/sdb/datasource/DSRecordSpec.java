package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.RecordSpec;

/**
 * A DSRecordSpec is used to designate the fields, 
 * such as attribute vectors, of the data source to return in each data 
 * record such as when used with rowIterator.
 * 
 */
public class DSRecordSpec extends RecordSpec {
  
    
  
// ---- INSTANCE VARIABLES -----------------------------------------------------------------
     
     /** The array of DataSources */
     protected DataSource[] datasources;
          
    
// ---- CONSTRUCTORS -----------------------------------------------------------------------

     /**
      * Constructor.
      * Construct a record specifying the sources array and the 
      * matching fields array.
      * @param sources    the sources for each field
      * @param fields     the fields in the data source
      */
     public DSRecordSpec(DataSource[] sources, int[] fields) {
       super(fields);
       // Copies the array but not the DataSources, so later changes to the caller's array are not
       // seen. Null sources throws.
       datasources = (DataSource[])sources.clone();
     }
     
     

// ---- ACCESSOR METHODS -------------------------------------------------------------------
     
     /**
      * A no-bounds check method to return the data source at index. 
      * @param index  the position of the data source
      * @return the dataSource at index
      */
     public DataSource getIndexedDataSource(int index) {
       // An index outside the array throws ArrayIndexOutOfBoundsException.
       return (DataSource)datasources[index];
     }
     
}
