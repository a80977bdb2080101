// Stand-in for the host framework: a column's definition, data type in the host's names.
package com.adventnet.db.persistence.metadata;

public class ColumnDefinition {
	private final String tableName, columnName, dataType;
	private final Object defaultValue;
	private final boolean nullable;

	public ColumnDefinition(String tableName, String columnName, String dataType, Object defaultValue, boolean nullable) {
		this.tableName = tableName;
		this.columnName = columnName;
		this.dataType = dataType;
		this.defaultValue = defaultValue;
		this.nullable = nullable;
	}

	public String getTableName() {
		return tableName;
	}

	public String getColumnName() {
		return columnName;
	}

	/** CHAR, INTEGER, BIGINT, TINYINT or BOOLEAN. */
	public String getDataType() {
		return dataType;
	}

	/** Plain text such as 0, false or -1; null where there is none. */
	public Object getDefaultValue() {
		return defaultValue;
	}

	public boolean isNullable() {
		return nullable;
	}
}
