package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.FieldIDMapper;
import edu.lormedex.sdb.common.IllegalArgumentError;
import edu.lormedex.sdb.common.RecordDescriptor;
import edu.lormedex.sdb.common.SDBError;

import java.util.Vector;

/**
   This class is used as a parent class to the more specific DataSource builders, e.g., ScalarDataSourceBuilder.
   This class contains information (e.g. for attribute alignment) common to the subclasses.
   Different data sources use different attribute names and other slightly different specifications, 
   so that the class is abstract.
*/

public abstract class DataSourceBuilder{
	// initialization:
	
	// a vector of all data sources
	protected DataSourceCollection dsList;

	// name of the resulting data source
	private  String dsName;

	/**
	   componentIndices holds, for each component, the index of its data source in dsList
	*/
	protected Vector componentIndices;

	/**
	   casual bounding box for the data source being build. 
	   used for initial set up of the component's bounds
	*/
	protected ISBounds compositeBounds;

	// component bounds: one bounds per added component
	protected Vector componentBounds;


	/**
	   bounds do not have to be the same for each data source, and what they are
	   is calculated during declaration, thus lower and upper axes for each data source
	*/
	private Vector componentLowerAxes;
	/**
	 * Axes are filled pairwise by setComponentAxes and describe the bounds of the next component
	 * only. They are cleared when addComponent(String) consumes them.
	 */
	private Vector componentUpperAxes;
		
	protected boolean discardFlag;
	    
	// the FDL descriptor of the current Data Source
	private FDLDescriptor  currentFDLDescriptor;
	
	// vector of  FieldIDMapper
	protected Vector componentMaps;

	/**
	   The following Vector contains position of field in the current component:
	   from component position 0th field corresponds to the position 4 of composite field
	   It is used only to compose FieldIDMapper
	   I believe this approach will make things easier to understand
	*/
	protected Vector componentFieldPositions;
	/**
	   Hence possition of the fields before remapping in the resulting data source depends on the order of declaration.
	   Attributes of declared data sources are kept in another vector. 
	*/
	protected Vector compositeFieldPositions=null;
	    
	/**
	   Keeps new field name, which is alignment name deduced or declared during field remapping. 
	   These names go into the vector of component names in positions according to compositeFieldPositions. 
	*/
	protected Vector nameMapping=null; // possibly not needed
	    
	// vector of the final composite names
	protected Vector compositeFieldNames = null;
	    
    /**
     * Composite bounds start null. Until setCompositeBounds is called, getCompositeBounds falls
     * back to the first component's bounds.
     */
    public DataSourceBuilder(DataSourceCollection d, String n){
	dsList=d;
	dsName=n;
	componentIndices=new Vector();
	compositeBounds = null;
	componentBounds = new Vector();
	
	clearComponentAxes();

	componentMaps = new Vector();
	componentFieldPositions = new Vector();
	compositeFieldPositions = new Vector(); 
	nameMapping =new Vector();    // possibly not needed
	compositeFieldNames = new Vector(); 		    	
    }
    

    /*******************************************
       accessor methods
    *******************************************/
    public void setDSName(String s){	dsName=s;	}
    public String getDSName(){ return dsName;	}

    public void setCurrentFDLDescriptor(FDLDescriptor fdl) {currentFDLDescriptor=fdl;};
    public FDLDescriptor getCurrentFDLDescriptor() {return currentFDLDescriptor;};
	
    protected DataSource getCurrentDataSource(){
	// The current data source is the most recently added component. With no component added,
	// Vector.lastElement throws NoSuchElementException.
	return (DataSource) dsList.getElementAt(((Integer)componentIndices.lastElement()).intValue());
    }


    //****************************************************************************
    //Bounds
    //****************************************************************************
 
	    /**
	     * Set bounds. Normally should call this method AFTER creating a DataSourceBuilder,
	     * but before adding components.
	     */
	    public void setCompositeBounds( ISBounds bounds ) {
		// A null argument only constructs an IllegalArgumentError, and the previous composite
		// bounds stay.
		if ( bounds != null ) {
		    this.compositeBounds = bounds.copy();
		}
		else
		    new IllegalArgumentError(1, "DataSourceBuilder.setBounds() was passed a null reference");
	    }


	    /**
	     * Return info for composite bounds declaration
	     */
	    public ISBounds getCompositeBounds() {
		// Without explicit composite bounds, the first component's bounds are used. With no
		// components, a message is printed and null is returned.
		if ( compositeBounds != null)
		    return this.compositeBounds.copy();
		else {
		  ISBounds []isbArray=this.getAllComponentBounds();
		  if(null==isbArray||isbArray.length==0||null==this.getAllComponentBounds()[0]){
		    System.err.println("No bounds specified for composite data source: " + this.getDSName() );
		    return (ISBounds) null;
		  }
		  else
		    return this.getAllComponentBounds()[0].copy();
		}
	    }

	    protected ISBounds[] getAllComponentBounds(){
		ISBounds[] componentBoundsArray = 
		    new ISBounds[componentBounds.size()]; 
		for (int i=0;i<componentBounds.size();i++){
		    componentBoundsArray[i] = (ISBounds) componentBounds.elementAt(i);
		}
		return componentBoundsArray;
	    }

	    protected DataSource[] getComponentDataSources(){
		if ( componentIndices.size() < 1 )
		    return null;

		DataSource[] componentSources = new DataSource[componentIndices.size()];
		for (int i=0;i<componentIndices.size();i++) {
		    int j = ((Integer) componentIndices.elementAt(i)).intValue();
		    componentSources[i]=(DataSource) dsList.getElementAt(j);
		}
		return componentSources;
	    }

	    protected DataSource getFirstComponentDataSource(){
		if ( componentIndices.size() < 1 )
		    return null;

		return (DataSource) dsList.getElementAt(((Integer) componentIndices.elementAt(0)).intValue());
	    }

	    /**
	     * Create bounds for the ComponentDataSource. 
	     * Argument used: vectors of lower and upper bounds
	     */
	    public ISBounds makeComponentBounds() {
		// If no axes were declared since the last addComponent, this returns null, and
		// addComponent then uses the data source's own bounds.
		if ( componentLowerAxes.size() < 1 )
		    return null;
		else
		    return new ISBounds (
			new IntegerIndexSpaceID(vectorToIntArray( componentLowerAxes )),
			new IntegerIndexSpaceID(vectorToIntArray( componentUpperAxes )));
	    }

	    /**
	     * Convenience routine to convert vector to array
	     */
	    protected static int[] vectorToIntArray( Vector v ){
	
		int[] array;
		// An empty vector becomes the one-element array {0}, not an empty array.
		if (v.size() == 0) {
		    array = new int[1];
		    array[0] = 0;
		}
		else {
		    array = new int[v.size()];
		    for ( int i=0;i<v.size();i++) {
			array[i]=((Integer)v.elementAt(i)).intValue();
		    }
		}
		return array;
	    }

	    /**
	     * Call once per axis, in axis order. For example, (0,9) then (0,4) gives bounds from (0,0)
	     * to (9,4).
	     */
	    public void setComponentAxes(Integer l, Integer u) {
		componentLowerAxes.addElement(l);
		componentUpperAxes.addElement(u);
	    }
	    private void clearComponentAxes() {
		componentLowerAxes = new Vector();
		componentUpperAxes = new Vector();	
	    }


	
	
	
	    // called from makeComponentInfos() when it constructs the array of composite ComponendInfo
	    protected ISIDMapper makeISIDMapper(int i)  {
		// i follows the order of addComponent; past the last component the result is null.
		if ( i < componentBounds.size() )
		    return new ISIDMapper((ISBounds)componentBounds.elementAt(i), this.getCompositeBounds());
		else
		    return (ISIDMapper) null;	
	    }


	    //****************************************************************************
	    // Compose
	    // The following 5 methods allow to add a composite name field to the 
	    // data source being instantiated
	    //****************************************************************************
	    
	    /**
	     * adding a sibling component to vector of components. 
	     */
	    public boolean addComponent(String s){
		// An unknown name returns false and leaves the pending axes in place. A known name always
		// clears them, even when the bounds then come from the source itself.
		if (dsList.indexOfName(s)!=-1) {
		    ISBounds b  = makeComponentBounds();
		    clearComponentAxes();
		    if (b == null) {
			b = dsList.getDataSource(s).copyBounds();
		    }
		    if (b == null) {
			System.err.println("No bounds specified for datasource: " + s);
			return false;
		    }
		    else
			return addComponent(s, b);
		}
		else
		    return false;
	    }
    
	    /**
	     * Adding a component clears the pending field pairs. Pairs therefore belong to the most
	     * recent component, and processFinalComponentMap must run before the next addComponent or
	     * they are lost.
	     */
	    public boolean addComponent(String s, ISBounds b){
		if (dsList.indexOfName(s)!=-1) {    
		    componentIndices.addElement(new Integer(dsList.indexOfName(s)));
		    componentBounds.addElement(b);
		    clearFieldMaps();
		    return true;
		}
		else
		    return false;
	    }
	    
	    /**
	     * componentMaps is indexed in parallel with componentIndices, so call this exactly once
	     * per component, in the order the components were added.
	     */
	    public void processFinalComponentMap() {
		componentMaps.addElement(makeComponentFieldIDMapper());
	    }

	    public void setComponentFieldPair(String name, Integer compositePosition, 
					      String compositeName) {
		// A null or empty composite name defaults to the component field name.
		if (compositeName == null || compositeName.equals(""))
		    compositeName = name;
		
		int componentPosition = getComponentFieldPosition(name);
		// An unknown field name or a negative position drops the pair without any message.
		if (componentPosition >= 0 && compositePosition.intValue() >= 0) {
		    componentFieldPositions.addElement(new Integer(componentPosition));
		    compositeFieldPositions.addElement(compositePosition);

		    nameMapping.addElement(compositeName);

		    int index = compositePosition.intValue();

		    // expand the composite field vector if needed
		    for (int i = compositeFieldNames.size(); i <= index; i++) {
			// Pads with empty names so the index is valid. For example, size 2 and index 4 adds
			// three "" entries.
			compositeFieldNames.add("");
		    }

		    String oldName = (String) compositeFieldNames.set(index, compositeName);

		    // Reusing a composite position only reports an SDBError. The later name replaces the
		    // earlier one.
		    if (!oldName.equals("")) { // There was already a name at this position
			new SDBError(2, 
				     "Composite field used multiple times: " + oldName + "@" + index +
				     ". Other name is: " + compositeName);
		    }
		}
	    }

	    public void setComponentFieldPair(String name, Integer compositePosition) 
	    {
		setComponentFieldPair(name, compositePosition, name);
	    }

	    protected int getComponentFieldPosition(String name) {
		DataSource ds = getCurrentDataSource();
		// Returns the first exact name match. The result is -1 when the current source or its
		// record descriptor is null, or when no field matches.
		if ( getCurrentDataSource() != null ) {
		    RecordDescriptor rd = ds.getRecordDescriptor();
		    if ( rd != null ) {
		    
			for (int i=0;i < rd.size();i++) {
			    if (rd.getAttribute(i).name().equals(name)) {
				return i;
			    }
			}
		    }
		}
		return -1;
	    }

	    
	    protected FieldIDMapper makeComponentFieldIDMapper(){
		// Explicit pairs take precedence. With none, the mapping is the identity over the current
		// source's fields: 3 fields give 0→0, 1→1, 2→2, and an empty descriptor gives 0→0.
		if ( ! componentFieldPositions.isEmpty() &&
		     ! compositeFieldPositions.isEmpty()) {

		    return new FieldIDMapper(vectorToIntArray( componentFieldPositions ),
					     vectorToIntArray( compositeFieldPositions));
		}
		else if ( getCurrentDataSource() != null ) {
		    // Default pairing of indices maximizes alignment between 
		    // sibling and composite data sources
		    RecordDescriptor rd = getCurrentDataSource().getRecordDescriptor();
		    if ( rd != null ) {
			int []array;
			if ( rd.size() < 1) {
			    array = new int[1];
			    array[0] = 0;
			}
			else {
			    array = new int[rd.size()];
			    for ( int i=0;i < rd.size();i++){
				array[i] = i;
			    }
			}// else
			return new FieldIDMapper(array,array);
		    }// if rd
		}// if
		
		System.err.println("Could not make a FieldIDMapper.");
		return null;
	    }// makeComponentFieldIDMapper

	    private FieldIDMapper [] getFieldIDMappers(){
		FieldIDMapper [] array = null;
		// No processed maps gives null, not an empty array.
		if ( componentMaps.isEmpty() ) {
		    array = null;
		}
		else {
		    array = new FieldIDMapper[componentMaps.size()];
			for (int i=0;i<componentMaps.size();i++){
			    array[i] = (FieldIDMapper)componentMaps.elementAt(i);
			}
		    }
		    return array;
	    }// getFieldIDMappers

	    private void clearFieldMaps() {
		componentFieldPositions.clear();
		compositeFieldPositions.clear();
		nameMapping.clear();
	    }		


	    // builds one ComponentInfo per processed component map
	    protected ComponentInfo [] makeComponentInfos(){
	
		// Assumes map i belongs to component i, so components without a processed map at the end
		// are left out.
		ComponentInfo[] ci = new ComponentInfo[componentMaps.size()];

		for (int i=0;i<componentMaps.size();i++) {
		    DataSource ds = (DataSource)dsList.getElementAt(((Integer)componentIndices.elementAt(i)).intValue());

		    FieldIDMapper fim =  (FieldIDMapper) componentMaps.elementAt(i);


		    ci[i] = new ComponentInfo(ds, fim, makeISIDMapper(i));

		    int[] components = fim.getComponentFields();


		    for (int j=0; j<components.length; j++) {
			// Each component field takes the name of the composite field it maps to; padded
			// positions hold "".
			int k = fim.toComposite(components[j]);
			ci[i].setAttributeName(j, k < compositeFieldNames.size() ? (String) compositeFieldNames.get(k)
					       : ds.getRecordDescriptor().getAttribute(components[j]).name());
		    }
		}// for
		    return   ci;
	    }// makeComponentInfos()

	    public DataSource makeDataSource() {
		// The base class builds nothing; subclasses return the actual source.
		return (DataSource) null;
	    }

	    // for debugging: prints out what DS's have been defined
	    public String toString() {
		String s = "Number of components: ";
		if ( componentIndices == null )
		    return s;
		else {
		    int size = componentIndices.size();
		    s += size;

		    for (int i=0;i<size;i++) {
			s += "\n" + i + ". ";
		    Integer component = (Integer) componentIndices.elementAt(i);
		    if ( componentBounds.elementAt(i) != null ) 
			s += " component bounds" + ((ISBounds)componentBounds.elementAt(i)).toString();
		    else
		    	s += " component bounds are null ";
		    if ( component != null )
			s += component.intValue();
		    s += "- ";
		    DataSource ds = (DataSource) dsList.getElementAt( component );
		    if ( ds != null )
			s += ds.toString();
		    }
		    return s;
		}// else
	    }// toString


    public static void main(String args[]){
	DataSourceBuilder dummy = new AJDataSourceBuilder(null,"Dummy");
	FieldIDMapper[] fims=dummy.getFieldIDMappers();
	System.out.println(fims == null ? 0 : fims.length);
    }
} // class
