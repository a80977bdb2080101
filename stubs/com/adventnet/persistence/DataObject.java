// Stand-in for the host framework: the rows read from a set of tables.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataObject {
	private final Map<String, List<Row>> rows;

	public DataObject(Map<String, List<Row>> rows) {
		this.rows = rows;
	}

	public Iterator<Row> getRows(String tableName) {
		return rows.get(tableName).iterator();
	}

	/** The first row that matches, or null. */
	public Row getRow(String tableName, Criteria criteria) {
		return rows.get(tableName).stream().filter(criteria::matches).findFirst().orElse(null);
	}
}
