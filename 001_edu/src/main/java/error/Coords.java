/*
 * Maps low-resolution coordinates onto the base grid; subclasses supply the point and single-axis
 * mappings, and the bounds version converts copies of both corners through the point mapping.
 */
package error;

import edu.lormedex.sdb.datasource.ISBounds;

public abstract class Coords {

    public Coords() {
        super();
    }

   public abstract int[] lowResToBase(int resolution, int[] coords);

   public abstract int lowResToBase1d(int resolution, int coord);

   public ISBounds lowResToBase(int res, ISBounds b) {
       int[] lower = b.copyLowerArray();
       int[] upper = b.copyUpperArray();
       lower = lowResToBase(res, lower);
       upper = lowResToBase(res, upper);
       return new ISBounds(lower, upper);
   }
}
