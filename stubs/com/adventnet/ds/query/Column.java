// Stand-in for the host framework: a column of a table.
package com.adventnet.ds.query;

public class Column {
	private final String tableName, columnName;

	private Column(String tableName, String columnName) {
		this.tableName = tableName;
		this.columnName = columnName;
	}

	public static Column getColumn(String tableName, String columnName) {
		return new Column(tableName, columnName);
	}

	public String getColumnName() {
		return columnName;
	}

	@Override
	public String toString() {
		return tableName + "." + columnName;
	}
}
