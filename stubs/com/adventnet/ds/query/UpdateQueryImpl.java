// Stand-in for the host framework: an UPDATE of one table, joined tables written in PostgreSQL's FROM form.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery {
	private final String tableName;
	private final Map<String, Object> values = new LinkedHashMap<>();
	private final List<Join> joins = new ArrayList<>();
	private Criteria criteria;

	public UpdateQueryImpl(String tableName) {
		this.tableName = tableName;
	}

	public void setUpdateColumn(String columnName, Object value) {
		values.put(columnName, value);
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public void addJoin(Join join) {
		joins.add(join);
	}

	/** The SQL with a placeholder for each constant, the constants added to params. */
	public String toSQL(List<Object> params) {
		List<String> sets = new ArrayList<>(), from = new ArrayList<>(), where = new ArrayList<>();
		values.forEach((column, value) -> {
			sets.add(column + " = " + (value instanceof Column ? value : "?"));
			if (!(value instanceof Column)) {
				params.add(value);
			}
		});
		for (Join join : joins) {
			from.add(join.referencedTable);
			for (int i = 0; i < join.baseColumns.length; i++) {
				where.add(join.baseTable + "." + join.baseColumns[i] + " = " + join.referencedTable + "." + join.referencedColumns[i]);
			}
		}
		if (criteria != null) {
			where.add(criteria.toSQL(params));
		}
		return "UPDATE " + tableName + " SET " + String.join(", ", sets) + (from.isEmpty() ? "" : " FROM " + String.join(", ", from))
				+ (where.isEmpty() ? "" : " WHERE " + String.join(" AND ", where));
	}
}
