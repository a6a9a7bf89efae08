/*
 * Iterator over rows, each row returned as an Object array of values.
 */
package kd.bos.logorm.client;

import java.util.Iterator;

public interface RowContainer extends Iterator<Object[]> {

	@Override
	boolean hasNext();

	@Override
	Object[] next();

}
