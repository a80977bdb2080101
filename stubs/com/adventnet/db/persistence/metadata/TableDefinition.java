// Stand-in for the host framework: a table's columns in order.
package com.adventnet.db.persistence.metadata;

import java.util.List;

public class TableDefinition {
	private final List<ColumnDefinition> columns;

	public TableDefinition(List<ColumnDefinition> columns) {
		this.columns = columns;
	}

	public List<ColumnDefinition> getColumnList() {
		return columns;
	}

	public ColumnDefinition getColumnDefinitionByName(String name) {
		return columns.stream().filter(c -> c.getColumnName().equalsIgnoreCase(name)).findFirst().orElse(null);
	}

	public boolean hasColumn(String name) {
		return getColumnDefinitionByName(name) != null;
	}
}
