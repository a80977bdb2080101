// Stand-in for the host framework: one row of a table, its values by column name.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class Row {
	private final String tableName;
	private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private List<String> columns;

	public Row(String tableName) {
		this.tableName = tableName;
	}

	public void set(String columnName, Object value) {
		values.put(columnName, value);
	}

	public Object get(String columnName) {
		return values.get(columnName);
	}

	/** The value of the table's column at this index, counted from 1. */
	public Object get(int index) throws MetaDataException {
		return get(getColumns().get(index - 1));
	}

	/** A number is true when it is not 0. */
	public boolean getBoolean(String columnName) {
		Object value = get(columnName);
		return value instanceof Number ? ((Number) value).intValue() != 0 : Boolean.TRUE.equals(value);
	}

	/** The table's column names, in order. */
	public List<String> getColumns() throws MetaDataException {
		if (columns == null) {
			columns = MetaDataUtil.getTableDefinitionByName(tableName).getColumnList().stream()
					.map(ColumnDefinition::getColumnName).collect(Collectors.toList());
		}
		return columns;
	}
}
