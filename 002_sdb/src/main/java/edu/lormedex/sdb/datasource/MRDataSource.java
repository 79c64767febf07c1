/*
 * Presents a multi-resolution hierarchy of data sets as one DataSource, forwarding datum and
 * subblock reads to the DataSource open for the current level. Level 0 is built from the data file
 * named in the descriptor; coarser levels are found on demand by checkCoarser, which searches
 * subdirectories beside a level's file for a descriptor and adds a new DataSource one level up.
 * Each hierarchy entry is either a DSFile or an ArrayList of them when a level holds several, and
 * the getDSFile methods accept both forms. openDS swaps curDS and then calls updateMembers so the
 * inherited fields describe the newly opened level.
 */
package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.FieldIDMapper;
import edu.lormedex.sdb.common.SDBError;

import java.io.File;
import java.util.ArrayList;

public class MRDataSource extends DataSource {
    ArrayList hierarchy = new ArrayList();  // multi-res data files organized by resolution level, level 0 is the root dataset
    int curLevel = 0;
    DataSource curDS = null;  // current DataSource open is for level curLevel

    // Pairs a DataSource with the file it was created from. A level holding
    // several of these keeps them in an ArrayList.
    class DSFile
    {
	public DataSource ds;
    	public File file;

	DSFile(DataSource ds, File file)
	{
	    this.ds = ds;
	    this.file = file;
	}
    }

    /**
     * The descriptor's path is split at its last separator into a root directory and a file name,
     * which defaults to "data" when there is no separator past the first character; on either
     * failed check an SDBError is created and the constructor returns with curDS still null.
     */
    public MRDataSource(String aname, FDLDescriptor fdld)
    {
	super(aname);
	fdlDescriptor = fdld;
	String mrFilename = fdld.getDataFileURL();
	String rootFilename = mrFilename;
	String dataFilename = "data";
	int slash = mrFilename.lastIndexOf(File.separatorChar);
	if (slash > 0) {
	    dataFilename = mrFilename.substring(slash + 1);
	    rootFilename = mrFilename.substring(0, slash);
	}
	
	fdld.setDataFileURL(mrFilename);
	File mrRootDir = new File(rootFilename);

	if (!mrRootDir.isDirectory()) {
	    new SDBError(0,
			"MultiRes hierarchy root must be a directory. Specified name is not: "
			+ mrRootDir);
	    return;
	}

	dataFilename = rootFilename + File.separator + dataFilename;
	File dataFile = new File(dataFilename);
	if (!dataFile.exists()) {
	    new SDBError(0,
			  "MRDataSource: Can't find data file: "
			  + dataFilename);
	    return;
	}
	fdlDescriptor.setDataFileURL(dataFilename);
	curDS = DataSource.create(name + ".root", fdlDescriptor);
	addToLevel(0, curDS, dataFile);
	updateMembers();
    }   

    /**
     * Copies the open level's descriptive fields onto this object so callers see the current
     * level's shape and layout.
     */
    protected void updateMembers()  // assumes curDS has been initialized
    {
	// get these from the curDS object
	recordDesc = ((DataSource) curDS).recordDesc;
  	axisWeights = ((DataSource) curDS).axisWeights;
  	bounds =  ((DataSource) curDS).bounds;
	dataOrder = curDS.dataOrder;
  	dimensionality =  ((DataSource) curDS).dimensionality;
  	isActivated = curDS.isActivated;
  	numAttributes = curDS.numAttributes;
	axisOrdering = curDS.axisOrdering;
    }

    /**
     * Takes root/data itself when it is a file; when it is a directory, takes its single regular
     * file, and reports an error and returns null if there are zero or several.
     */
    protected File getDataFile(File root)
    {
	File data = null;
	File rootData = new File(root + "/data");
	if (rootData.isFile())
	    data = rootData;
	else if (rootData.isDirectory()) {
	    File[] entries = rootData.listFiles();
	    File[] files = getFiles(entries);
	    if (files.length == 1 && files[0].isFile())
		data = files[0];
	    else
		new SDBError(0,
		  "MRDataSource: Ambiguous choice for root data file in " + root);
	}
	return data;
    }

    /**
     * Tries prefix plus ".xfdl", ".fdl" and ".xml" in that order and keeps the first that exists;
     * otherwise, if prefix names a directory, searches inside it first with the same prefix and
     * then with an empty one. An empty prefix never recurses, so the search ends.
     */
    private File getFDLFile(File root, String prefix)
    {
	String[] suffix = {".xfdl", ".fdl", ".xml"};
	File fdl = null;
	String base = root + "/" + prefix;
	boolean found = false;

	for (int i = 0; i < suffix.length  &&  !found; i++) {
	    fdl = new File(base + suffix[i]);
	    found = fdl.exists();
	}

	if (!fdl.exists()) {
	    File dataDir = new File(base);
	    if (prefix.length() > 0 && dataDir.isDirectory()) {
		fdl = getFDLFile(dataDir, prefix);
		if (fdl == null)
		    fdl = getFDLFile(dataDir, "");
	    }
	    else fdl = null;
	}

	return fdl;
    }


    private DataSource createDS(File fdlFile, int level)
    {
	System.out.println(fdlFile.getAbsolutePath());
	System.out.println(fdlFile.getName());

 	DataSource ds = DataSource.create(name + "." + level, fdlFile.getAbsolutePath());
 	if (ds != null)
 	    addToLevel(level, ds, fdlFile);
	return ds;
    }


    /**
     * A level's first DataSource is stored as a bare DSFile; a second one turns the entry into an
     * ArrayList holding both, and later ones are appended to that list.
     */
    protected void addToLevel(int level, DataSource ds, File file)
    {
	DSFile dsf = new DSFile(ds, file);
	Object entry = null;

	if (level < hierarchy.size())
	    entry = hierarchy.get(level);

	if (entry == null)
	    hierarchy.add(level, dsf);
	else if (entry instanceof ArrayList)
	    ((ArrayList)entry).add(dsf);
	else {
	    ArrayList levelList = new ArrayList();
	    levelList.add(entry);
	    levelList.add(dsf);
	    hierarchy.set(level, levelList);
	}
    }


    /**
     * A ClassCastException means the level holds a list, so its first member is returned; any
     * other failure, such as a level out of range, yields null.
     */
    private DSFile getDSFile(int level)
    {
	try {
	    return (DSFile)hierarchy.get(level);
	}
	catch (ClassCastException cce) {
	    return getDSFile(level, 0);
	}
	catch (Exception ex1) {
	    return null;
	}
    }


    /**
     * For a level stored as a single DSFile, only which == 0 finds it; any failure leaves dsf null
     * and reports an SDBError.
     */
    private DSFile getDSFile(int level, int which)
    {
	DSFile dsf = null;

	try {
	    ArrayList levelList = (ArrayList)hierarchy.get(level);
	    try {
		dsf = (DSFile)levelList.get(which);
	    }
	    catch (Exception ex2) {}
	}
	catch (ClassCastException cce) {
	    try {
		if (which == 0)
		    dsf = (DSFile)hierarchy.get(level);
	    }
	    catch (Exception ex2) {    }
	}
	catch (Exception ex3) {}

	if (dsf == null)
	    new SDBError(1,
		"MRDataSource.getDSFile:  Nonexistent resolution choice "
		+ which + " at level " + level);

	return dsf;
    }

    public DataSource getDataSource()
    {
	DSFile dsf = getDSFile(curLevel);
	if (dsf == null) return null;
	return dsf.ds;
    }

    public DataSource getDataSource(int level)
    {
	DSFile dsf = getDSFile(level);
	if (dsf == null) return null;
	return dsf.ds;
    }

    public DataSource getDataSource(int level, int which)
    {
	DSFile dsf = getDSFile(level, which);
	if (dsf == null) return null;
	return dsf.ds;
    }

    public File getDataFile()
    {
	DSFile dsf = getDSFile(curLevel);
	if (dsf == null) return null;
	return dsf.file;
    }

    public File getDataFile(int level)
    {
	DSFile dsf = getDSFile(level);
	if (dsf == null) return null;
	return dsf.file;
    }

    public File getDataFile(int level, int which)
    {
	DSFile dsf = getDSFile(level, which);
	if (dsf == null) return null;
	return dsf.file;
    }

    public int getLevel()
    {
	return curLevel;
    }

    public int getNumResolutionLevels()
    {
	return hierarchy.size();
    }

    /**
     * Sets curLevel without opening it. An existing level is used as is and a negative one becomes
     * 0; a higher one is reached by discovering levels from the last known one, stopping early
     * when none is found. With two known levels and a request for 4, checkCoarser(1) adds level 2
     * and, if checkCoarser(2) finds nothing, curLevel becomes 2.
     */
    protected int setLevel(int newLevel)
    {
	int level;

	if (newLevel >= 0 && newLevel < hierarchy.size())  // something's already there
	    level = newLevel;

	else if (newLevel < 0)
	    level = 0;

	else for (level = hierarchy.size() - 1;
	     level < newLevel
	     && checkCoarser(level);
     	     ++level) ;

	curLevel = level;

	return level;
    }

    public boolean finer()
    {
	if (curLevel > 0) {
	    openDS(--curLevel);
	    return true;
	}
	return false;
    }

    /**
     * A changeCode of 0 returns to level 0; any other value is added to curLevel. The result says
     * whether the requested level was reached: from level 1 with -3, setLevel settles on 0 and
     * false is returned.
     */
    public boolean changeResolution(int changeCode)
    {
	int prevLevel = curLevel;
	int desiredLevel = 0;

	if (changeCode == 0) {
	    desiredLevel = 0;
	    setLevel(0);
	}	
	else {
	    desiredLevel = curLevel + changeCode;
	    setLevel(desiredLevel);
	}
	if (prevLevel != curLevel)
	    openDS(curLevel);
	return curLevel == desiredLevel;
    }

    /**
     * Opens the next level when it is already known or can be discovered now.
     */
    public boolean coarser()
    {
	if (curLevel + 1 < hierarchy.size()
	    || checkCoarser(curLevel)) {
	openDS(++curLevel);
	return true;
	}
	return false;
    }

    protected int findCoarser(int level)
    {
	return 0;
    }


    /**
     * Unlike checkCoarser, registers a DataSource at level + 1 for every subdirectory of parent
     * holding a "data" descriptor, and returns how many were created.
     */
    protected int findCoarser(File parent, int level)
    {
	File fdlFile = null;
	int count = 0;
	File[] dirs = getDirs(parent.listFiles());
	for (int i = 0; i < dirs.length; ++i) {
	    fdlFile = getFDLFile(dirs[i], "data");
	    if (fdlFile != null) {
		DataSource newDS = createDS(fdlFile, level + 1);
		if (newDS != null)
		    ++count;
	    }
	}
	System.out.println("New level" + level + " has " + count
			   + "  new datasets");
	return count;
    }


    /**
     * Searches subdirectories of the level's file: the first named s, t or starting with space,
     * time or level wins; error, data and dot-prefixed ones are skipped; if none is named so and
     * exactly one other remains, that one is used. Its "data" descriptor becomes level + 1.
     */
    protected boolean checkCoarser(int level)
    {
        File curDir;
        File foundDir = null;

        File onlyOne = null;
        int count = 0;

        curDir = getDataFile(level).getParentFile();
	File[] dirs = getDirs(curDir.listFiles());

	for (int i = 0; (i < dirs.length) && (foundDir == null); ++i) {
	    String name = dirs[i].getName();
	    if (name.equals("s") || name.equals("t")
	     || name.startsWith("space") || name.startsWith("time")
	     || name.startsWith("level"))
		foundDir = dirs[i];
	    else if (name.equals("error") || name.equals("data")
		     || name.startsWith("."));
	    else {
		++count;
		onlyOne = dirs[i];
	    }
	}
	if (foundDir == null  &&  count == 1)
	    foundDir = onlyOne;
	if (foundDir == null)
	    return false;

	File fdlFile = getFDLFile(foundDir, "data");
	if (fdlFile == null) return false;

	DataSource newDS = createDS(fdlFile, level + 1);
	if (newDS == null)
	    return false;

        System.out.println("New level: " + getDataFile(level + 1));
	return true;
    }


    /**
     * The old level is deactivated before the new one is activated, and updateMembers runs last so
     * the copied fields come from the new curDS.
     */
    protected void openDS(int level)
    {
	curDS.deactivate();  // might want to leave it activated
				// for LRU caching
	curDS = getDataSource(level);
	curLevel = level;
	curDS.activate();
	updateMembers();
    }

   private File[] getFiles(File[] entries)
   {
       File[] ret = null;
       ArrayList temp = new ArrayList();
       for (int i = 0; i < entries.length; ++i)
   	if (entries[i].isFile())
   	    temp.add(entries[i]);
   
       ret = new File[temp.size()];
       for (int i = 0; i < ret.length; ++i)
   	ret[i] = (File)temp.get(i);
       return ret;
   }


   private File[] getDirs(File[] entries)
   {
       File[] ret = null;
       ArrayList temp = new ArrayList();
       for (int i = 0; i < entries.length; ++i)
   	if (entries[i].isDirectory())
   	    temp.add(entries[i]);
   
       ret = new File[temp.size()];
       for (int i = 0; i < ret.length; ++i)
   	ret[i] = (File)temp.get(i);
       return ret;
     }


   public void activate()
   {
       super.activate();
       curDS.activate();
   }


    public void datum(Datum dtm, IndexSpaceID did)  // pass-through
    {
	curDS.datum(dtm, did);
    }


    public void datum(Datum dtm, IndexSpaceID did, FieldIDMapper mp)
    {
	curDS.datum(dtm, did, mp);
    }


    public void subblock(DataBlock theBlock, ISBounds dstBounds, ISBounds srcBounds)
    {
	curDS.subblock(theBlock, dstBounds, srcBounds);
    }


    public void subblock(DataBlock theBlock, ISBounds dstBounds, ISBounds srcBounds, FieldIDMapper mp)
    {
	curDS.subblock(theBlock, dstBounds, srcBounds, mp);
    }


    /**
     * Opens the hierarchy named by the first argument, reads the floats of level 0, then steps two
     * levels coarser, printing the level and volume after each step.
     */
    public static void main(String[] args)
    {
	float[] data;
	MRDataSource ds = (MRDataSource)DataSource.create("MRtest", args[0]);
	ds.activate();
	data = ds.getFloats();
	System.out.println(ds.getName() + "@" + ds.curLevel + " " + data.length);
	ds.coarser();
	data = ds.getFloats();
	System.out.println(ds.getName() + "@" + ds.curLevel + " " + ds.volume());
	ds.coarser();
	data = ds.getFloats();
	System.out.println(ds.getName() + "@" + ds.curLevel + " " + ds.volume());
    }


    /**
     * Prints the values eight to a line between header and footer rules.
     */
    public static void printData(String header, float[] data)
    {
	System.out.println("-------------- " + header + " ---------------------");
	for (int i = 0; i < data.length; ++i) {
	    System.out.print(data[i] + "  ");
	    if (i % 8 == 7) System.out.println();
	}
	System.out.println("------------------------------------------------------");
     }

}  // MRDataSource class
