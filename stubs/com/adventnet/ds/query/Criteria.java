// Stand-in for the host framework: a condition on one column; comparator 0 is equal, the only one used.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.util.List;

public class Criteria {
	private final Column column;
	private final Object value;

	public Criteria(Column column, Object value, int comparator) {
		this.column = column;
		this.value = value;
	}

	/** The condition with a placeholder, its value added to params. */
	public String toSQL(List<Object> params) {
		params.add(value);
		return column + " = ?";
	}

	public boolean matches(Row row) {
		return String.valueOf(row.get(column.getColumnName())).equals(String.valueOf(value));
	}
}
