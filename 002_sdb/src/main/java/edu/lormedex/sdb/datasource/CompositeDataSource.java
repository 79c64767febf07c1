package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.FieldIDMapper;
import edu.lormedex.sdb.common.IllegalArgumentError;

/**
 *
 * A subclass of DataSource that has one or more component DataSources.
 * A Composite DataSource consists of a list of DataSources,
 * each accompanied by information needed to interpret and validate
 * the component DataSource in the overall context of the composite.
 * This is an abstract class; subclasses define how the components
 * are composed.
 */
public abstract class CompositeDataSource extends DataSource{
  
  /**
   * This array stores the list of component DataSources and 
   * information regarding the mapping of component database's Fields and 
   * IndexSpace to the composite database's.
   *
   * @see edu.lormedex.sdb.datasource.ComponentInfo
   */
   protected ComponentInfo componentInfos[]; 
  
   /**
    * Runs check before any field is set. Dimensionality is read from cinfo[0], so at least one
    * component is required. initializeComponents must set recordDesc and bounds before
    * numAttributes and fdlDescriptor read them, so these steps must stay in this order.
    */
   public CompositeDataSource(String aname, ComponentInfo cinfo[]){
    super(aname);
    check(cinfo);
    componentInfos = cinfo;
    dimensionality = cinfo[0].getISIDMap().getCompositeExtent().dim();
    // create RecordDescriptor by building on Fields in all component spaces
    initializeComponents(cinfo);
    numAttributes = recordDesc.getNumAttributes();
    fdlDescriptor = new FDLDescriptor(recordDesc, bounds, axisOrdering); 
  }

  /**
   * Builds one ISIDMapper per source, pairing componentBounds[i] with compositeBounds[i]. All four
   * arrays share index i, so each must be at least sources.length long.
   */
  CompositeDataSource(String aname, DataSource sources[], FieldIDMapper FIDmap[],
      ISBounds componentBounds[], ISBounds compositeBounds[]){
    super(aname);
    int size = sources.length;
    ISIDMapper ISIDmap[] = new ISIDMapper[size];
    componentInfos = new ComponentInfo[size];
    for(int i=0; i<size; i++){
      ISIDmap[i] = new ISIDMapper(componentBounds[i], compositeBounds[i]);
      componentInfos[i] = new ComponentInfo(sources[i], FIDmap[i], ISIDmap[i]);
    }
    check(componentInfos);
    name = aname;
    // Here dimensionality comes from the first component's bounds, not from a composite extent.
    dimensionality = componentBounds[0].dim();
    initializeComponents(componentInfos);
    numAttributes = recordDesc.getNumAttributes();
    fdlDescriptor = new FDLDescriptor(recordDesc, bounds, axisOrdering);
  }

  /**
   * A null FIDmap leaves every component without a FieldIDMapper. A null ISIDmap gives each
   * component a mapper built from that source's own bounds.
   */
  CompositeDataSource(String aname, DataSource sources[], FieldIDMapper FIDmap[],
      ISIDMapper ISIDmap[]){
    super(aname);
    int len = sources.length;
    // missing mappers default to no field mapping and identity index mapping
    if(FIDmap == null){
      FIDmap = new FieldIDMapper[len];
      for(int i=0; i<len; i++)
        FIDmap[i] = null;
    }
    if(ISIDmap == null){
      ISIDmap = new ISIDMapper[len];
      for(int i=0; i<len; i++)
        ISIDmap[i] = new ISIDMapper(sources[i].getBounds());
    }
    if(len == FIDmap.length && len == ISIDmap.length){
      componentInfos = new ComponentInfo[len];
      for(int i=0; i<len; i++)
        componentInfos[i] = new ComponentInfo(sources[i], FIDmap[i], ISIDmap[i]);
    }
    else {
      new IllegalArgumentError(0,
        "DataSource array's length doesn't match FieldIDMapper array's or ISIDmapper array's length");
    }
    check(componentInfos);
    dimensionality = ISIDmap[0].getCompositeExtent().dim();
    initializeComponents(componentInfos);
    numAttributes = recordDesc.getNumAttributes();
    fdlDescriptor = new FDLDescriptor(recordDesc, bounds, axisOrdering);
  }

  /**
   * After passing all inputs through check(), this initializes RecordDescriptor
   * and DataSourceBounds.  These are "merged" in an application-specific manner 
   * from the ones in component DataSources, IS(Field)IDMappers, and anything
   * else passed to the DataSource.
   */
  protected abstract void initializeComponents(ComponentInfo componentInfo[]);

  /** 
   * Ensures the inputs to the constructors are valid.
   */
  protected abstract boolean check(ComponentInfo componentInfo[]);

  public ComponentInfo[] getComponentInfos(){
    return componentInfos;
  }

 
  /**
   * Activate all component DataSources. 
   */
  public void activate(){
    // The composite is activated first, then each component not already active, so a component
    // shared with another composite is not activated twice.
    super.activate();
    int len = componentInfos.length;
    for(int i=0; i<len; i++){
      DataSource ds =(DataSource)componentInfos[i].getComponent();
      if(!ds.isActivated())
	ds.activate(); 
    }
  }

  /** 
   * Deactivate all component DataSources. */
  public void deactivate() {
    // Mirrors activate: only components that are still active are deactivated.
    super.deactivate();
    int len = componentInfos.length;
    for(int i=0; i<len; i++){
      DataSource ds =(DataSource)componentInfos[i].getComponent();
      if(ds.isActivated())
	ds.deactivate(); 
    }
  }

  public DataSource[] getComponentDataSources(){
    int size = componentInfos.length;
    DataSource[] DSarr = new DataSource[size];
    for(int i=0; i<size; i++)
      DSarr[i] = (DataSource)componentInfos[i].getComponent();
    return DSarr;
  }
   
  public FieldIDMapper[] getFIDMappers(){
    int size = componentInfos.length;
    FieldIDMapper[] fidmap = new FieldIDMapper[size];
    for(int i=0; i<size; i++)
      fidmap[i] = componentInfos[i].getFieldIDMap();
    return fidmap; 
  }

  /**
   * Every component must carry a FieldIDMapper here, because it is dereferenced without a null
   * test.
   */
  public int[][] getComponentFieldIDs(){
    int size = componentInfos.length;
    int[][] fids = new int[size][];
    for(int i=0; i<size; i++)
       fids[i] = componentInfos[i].getFieldIDMap().getComponentFields();
    return fids;
  }

  public int[][] getCompositeFieldIDs(){
    int size = componentInfos.length;
    int[][] fids = new int[size][];
    for(int i=0; i<size; i++)
       fids[i] = componentInfos[i].getFieldIDMap().getCompositeFields();
    return fids;
  }

  public ISBounds[] getComponentBounds(){
    int size = componentInfos.length;
    ISBounds[] isbs = new ISBounds[size];
    for(int i=0; i<size; i++){
      ISIDMapper isidm = componentInfos[i].getISIDMap();
      isbs[i] = isidm.getComponentSubset(); 
    }
    return isbs;
  }

  public ISBounds[] getCompositeBounds(){
    int size = componentInfos.length;
    ISBounds[] isbs = new ISBounds[size];
    for(int i=0; i<size; i++){
      ISIDMapper isidm = componentInfos[i].getISIDMap();
      isbs[i] = isidm.getCompositeExtent(); 
    }
    return isbs;
  }

  /**
   * Components are compared pairwise by position, so the same components in a different order are
   * not equal. Returns false if obj is not a CompositeDataSource.
   */
  public boolean equals(Object obj){
    if (!(obj instanceof CompositeDataSource))
        return false;
    int size = componentInfos.length;
    CompositeDataSource cpsDS = (CompositeDataSource) obj;
    ComponentInfo cinfos[] = (ComponentInfo[]) cpsDS.getComponentInfos();
    if (size != cinfos.length)
        return false;
    for(int i =0; i<size; i++){
        if(!(componentInfos[i].equals(cinfos[i])))
	  return false;
     }
     return true;
  }
   
   
  public String toString(){
    int numComponents = componentInfos.length;
    StringBuffer result = new StringBuffer("   CompositeDataSource:\n");
    for(int i=0; i<numComponents; i++){
      result.append("            component name=");
      DataSource component = (DataSource)(componentInfos[i].getComponent());
      result.append(component.getName());
      result.append("\n");
    }
    result.append(super.toString());
    return new String(result);          
  }	

  
  public static void main( String[] args ){

  }

}
