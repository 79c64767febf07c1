/*
 * Holds per-level arrays of data and error sources and their descriptor names, all indexed by
 * resolution level, plus a level count and an error offset. The no-argument constructor leaves the
 * arrays null until setLevels allocates them, and the indexed setters need allocated arrays and an
 * index below their length. Getters hand back the arrays themselves, so changes made through them
 * show here.
 */
package ar;

import edu.lormedex.sdb.datasource.DataSource;

/*
 * Stores the data and error sources, and their descriptor
 * file names, read from Multi-resolution Data Language files.
 */

public class MRHeirarchy {
    private DataSource[] data;
    private DataSource[] error;
    private String[] dataFDLNames;
    private String[] errorFDLNames;
    private int levels;
    private int errorOffset;
    
    public MRHeirarchy() {
        data = null;
        error = null;
        dataFDLNames = null;
        errorFDLNames = null;
        levels = 0;
        errorOffset = 0;
    }
    
    public MRHeirarchy(int levels) {
        this.levels = levels;
        errorOffset = 0;
        data = new DataSource[levels];
        error = new DataSource[levels];
        dataFDLNames = new String[levels];
        errorFDLNames = new String[levels];
    }
    
    public DataSource[] getData() { return data; }
    
    public void setData(DataSource[] data) { this.data = data; }
    
    public void setData(DataSource data, int index) { this.data[index] = data; }
    
    public DataSource[] getError() { return error; }
    
    public void setError(DataSource[] error) { this.error = error; }
    
    public void setError(DataSource error, int index) { this.error[index] = error; }
    
    public String[] getDataFDLNames() { return dataFDLNames; }
    
    public void setDataFDLNames(String s, int index) { dataFDLNames[index] = s; }
    
    public String[] getErrorFDLNames() { return errorFDLNames; }
    
    public void setErrorFDLNames(String s, int index) { errorFDLNames[index] = s; }
    
    public int getLevels() { return levels; }
    
    /**
     * Allocates only arrays that are still null, so arrays sized earlier keep their old length
     * when the level count changes.
     */
    public void setLevels(int levels) { 
        this.levels = levels;
        
        if(data == null) { data = new DataSource[levels]; }
        if(error == null) { error = new DataSource[levels]; }
        if(dataFDLNames == null) { dataFDLNames = new String[levels]; }
        if(errorFDLNames == null) { errorFDLNames = new String[levels]; }
    }
    
    public int getErrorOffset() { return errorOffset; }
    
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    public void setErrorOffset(int errorOffset) { this.errorOffset = errorOffset; }
}
