package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.SDBError;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * TimeSeries caches a set of DataCollection objects with
 * time attributes so that they can be iterated in time order.
 *
 */
 
 public class TimeSeries {

 	/**
 	 * Pairs one collection with its time value.
 	 */
 	private class TimeStep {
 		public DataCollection data;
 		public float time;
 		
 		public TimeStep(DataCollection dc, float t) {
 			data = dc;
 			time = t;
 		}
 	}

 	// Data fields 	
	private ArrayList steps = null;
	// the FDLDescriptor of a time series exists mainly only as
	// a way to create and name the time series.
	private FDLDescriptor fdld = null;
	private String name = null;

	// things for matching names in a series if we open it from a name
	// full URL name is: prefix + number + suffix.
	private String prefix = null;
	private String suffix = null;
	private String pattern = null;


	//======================== Constructors ===============================
	/**
	 * Called when we get a FDL specification of a series.
	 * @param name name of the time series
	 * @param xfdlFile xfdl file uri 
	 *
	 */
	public TimeSeries(String name, String xfdlFile) {

		this.name = name;
		steps = new ArrayList();
		fdld = FDLDescriptor.create(xfdlFile);
		if(fdld == null)
			new SDBError(1, "TimeSeries error: Failed on file spec: "+xfdlFile);
		// Populates steps from the files in the data directory that match the name template.
		if(fdld != null)
			makeSteps(); // fill cache for the user
	}

	/**
	 * Called when an explicit series is entered.
	 * @param name the name of the series
	 * @param elements array of objects to populate the series.
	 */
	public TimeSeries(String name, DataCollection[] elements) {

		this(name, elements,null);
	}

	/**
	 * overloaded constructor for element series
	 * @param name the name of the series
	 * @param elements array of objects to populate the series.
	 * @param times in units associated with DataSeries names
	 */
	public TimeSeries(String name, DataCollection[] elements, float[] times) {

		this.name = name;
		// times is replaced with 0..n-1 when it is null, has the wrong length, or is not strictly
		// increasing.
		times = checkTimes(times, elements.length);
		steps = new ArrayList(elements.length);
		for(int i=0; i< elements.length; i++) {
			steps.add(new TimeStep(elements[i], times[i]));
		}
	}

	// if no valid times array is given, just make it with sequential
	// increasing numbers from 0 to length -1
	private float[] checkTimes(float[] times, int len) {
	
		if(!goodTimes(times, len)) {
			times = new float[len];
			for(int i=0; i<len; i++)
				times[i] = i;
		}
		return times;
	}

	// check for validity
	// make sure they are strictly increasing and match the
	// number of DataCollections.  Warnings ok, not exceptions.
	private boolean goodTimes(float[] times, int len) {

		// A null array is rejected silently; the other failures issue a warning.
		if(times == null) return false;
		if(len != times.length) {
			new SDBError(2, "TimeSeries error: length mismatch of series and times arrays");
			return false;
		}

		for(int i=0; i<len-1; i++) {
			// Equal neighbours are rejected too, so {0,1,1} fails.
			if(times[i+1] <= times[i]) {
				new SDBError(2, "TimeSeries error: times array not ordered.");
				return false;
			}
		}
		return true;
	}

	public String getName() { return name; }

	public int getNumSteps() { return steps.size(); }

	public DataCollection getStep(int i) { 

		try {
			TimeStep tsdata = (TimeStep) steps.get(i);
			return tsdata.data;
		} catch(IndexOutOfBoundsException abe) {
			// An out-of-range index returns null with no error, unlike getTime, which reports and
			// returns 0.
			return null;
		}
	}

	public float getTime(int i) { 
		try {
			TimeStep tsdata = (TimeStep) steps.get(i);
			return tsdata.time;
		} catch(IndexOutOfBoundsException abe) {
			new SDBError(1, "TimeSeries error: invalid time step index: "+i);
			return 0;
		}
	}
	
	// If we have DataSources in the steps list,
	// call them to free resources
	public void deactivate() { 
		for(int i=0; i<steps.size(); i++) {
			TimeStep tsdata = (TimeStep) steps.get(i);
			if(tsdata.data instanceof DataSource)
				((DataSource)tsdata.data).deactivate();
		}
	}

	// parses some format: a prefix "%6.s" is likely.
	// gets prefix, suffix and pattern for the name template
	private void parseNameTemplate(String template) {

		String widthField = null;
		int minFractWidth = -1;

		int intWidth = 0;
		int sPos = -1;
		int dotPos = -1;
		// For example, "run%4.2s.dat" gives prefix "run", width 4, minFractWidth 2 and pattern
		// run\d{4}\.\d{2,}.dat. Prefix and suffix go into the regex unescaped, so their
		// metacharacters keep their regex meaning.
		int widthPos = template.indexOf("%");
		if(widthPos < 0) {
			new SDBError(1, "FDLDescriptor.parseTimeField: Not a valid time series specification: "
				+template);
			return;
		}
			
		prefix = "";
		if(widthPos > 0)
			prefix = template.substring(0, widthPos);

		// sPos is relative to widthPos, not to the start of template.
		sPos = template.substring(widthPos).indexOf("s");
		if(sPos < 0) {
			new SDBError(1,
				"FDLDescriptor.getTimeSeries: Invalid time width format. no 's': "+template);
			return;
		}

		suffix = "";
		// suffix stays empty when 's' is the final character.
		if((widthPos+sPos) < template.length()-1)
			suffix = template.substring(widthPos + sPos + 1);
		widthField = template.substring(widthPos+1, widthPos+sPos);
		dotPos = widthField.indexOf('.');
		// "%4.s" sets minFractWidth 0, which allows any number of fraction digits.
		if(dotPos == (widthField.length() -1)) { // dot at end
			widthField = widthField.substring(0, widthField.length()-1);
			minFractWidth = 0;
		} else if(dotPos >= 0) {
			// we have a fraction field
			String fractionField = widthField.substring(dotPos+1);
			widthField = widthField.substring(0, dotPos);
			if(fractionField.length() > 0) {
				try {
					Integer fract = new Integer(fractionField);
					minFractWidth = fract.intValue();
				} catch(NumberFormatException nfe) {
					new SDBError(1,
						"FDLDescripter.getTimeSeries: Invalid time field spec: "+fractionField);
				}	
			}
		}

		// If this parse fails, intWidth stays 0.
		try {
			Integer w = new Integer(widthField);
			intWidth = w.intValue();
		} catch(NumberFormatException nfe) {
			new SDBError(1,
				"FDLDescripter.getTimeSeries: Invalid time field spec: "+widthField);
		}
	
		// create regular expression pattern for our names
		pattern = "\\d{"+intWidth+"}";
		if(minFractWidth == 0) {
			pattern += "\\.\\d*";
		} else if(minFractWidth > 0) {
			pattern += "\\.\\d{"+minFractWidth+",}";
		}		
		// wrap with the prefix and suffix
		pattern = prefix + pattern + suffix;
	}

	// To read the series the fdld has the config info.
	// This makes elements of the series and adds them to
	// the steps list.

	private void makeSteps() {

		String baseName = fdld.getDataFileURL();
		String dir = null;
		String fileNamePattern = null;
		// Splits the data file URL into a directory and a file-name template.
		int slashPos = baseName.lastIndexOf(File.separatorChar);
		if(slashPos < 0) { // no file separator this must be in dir
			dir = ".";
			fileNamePattern = baseName;
		} else if(slashPos == 0) { // we are at top level
			dir =File.separator;
			fileNamePattern = baseName.substring(slashPos + 1);
		} else { // find pattern before slash
			dir = baseName.substring(0, slashPos);
			fileNamePattern = baseName.substring(slashPos + 1);
		}
		parseNameTemplate(fileNamePattern);

		File dirFile = new File(dir);
		// Falls back to a directory rooted at the xfdl file's root.
		if(dirFile == null || !dirFile.exists()) { 
			// try rooting with the root of the xfdl file directory heirarchy
			String rootedDir = fdld.fdlFileRoot + File.separatorChar + dir;
			dirFile = new File(rootedDir);
			if(dirFile == null)
				new SDBError(1,
					"FDLDescriptore.getTimeSeries: Can't find time series directory: "+
					dir);
		}
		// list() returns null when dirFile is not a readable directory, which leaves steps empty.
		String[] nameList = dirFile.list();
		
		if(nameList != null && pattern != null) {
			DataSource ds = null;

			for(int i=0; i<nameList.length; i++) {
			// make a DataSource for this item
				FDLDescriptor dsFDLD = (FDLDescriptor) fdld.clone();
				dsFDLD.setRootDirectory(dirFile.getAbsolutePath());
				if(nameList[i].matches(pattern)) {
					dsFDLD.setDataFileURL(nameList[i]);
					ds = DataSource.create(nameList[i], dsFDLD);
					// Steps are added in directory-listing order and sorted by time below.
					steps.add(new TimeStep(ds, getTime(nameList[i])));
				}
			}
			Collections.sort(steps, new Comparator() {
				public int compare(Object a, Object b) {
					return Float.compare(((TimeStep)a).time, ((TimeStep)b).time);
				}
			});
		}

	}

	// get time from filename
	private float getTime(String fileName) {

		// The time is the text between prefix and suffix. For example, "run0012.50.dat" gives
		// "0012.50", which is 12.5.
		int suffixStart = fileName.length() - suffix.length();

		String timeField = 
			fileName.substring(prefix.length(), suffixStart);

		try {
			return (new Float(timeField)).floatValue();
		} catch(NumberFormatException nfe) {
			new SDBError(0,
				"TimeSeries.getTIme: Invalid time field: "+timeField+
					".  System error????");
			return 0.0F;
		}
	}

	//================== testing time series code
	
	public static void main(String[] args) {

		// args[0] is the xfdl file of the series.
		TimeSeries ts = new TimeSeries("testing", args[0]);
		for(int i=0; i<ts.getNumSteps(); i++) {
			TimeStep step = (TimeStep)ts.steps.get(i);
			System.out.println(step.time+": "+((DataSource)step.data).name);
		}
	}
 }
