// Stand-in for the host framework: an UPDATE of one table.
package com.adventnet.ds.query;

public interface UpdateQuery {
	/** The value is a constant or a Column of a joined table. */
	void setUpdateColumn(String columnName, Object value);

	void setCriteria(Criteria criteria);

	void addJoin(Join join);
}
