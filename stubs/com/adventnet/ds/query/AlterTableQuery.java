// Stand-in for the host framework: an ALTER TABLE the upgrade is to run, unless made non-executable.
package com.adventnet.ds.query;

import java.util.List;

public class AlterTableQuery {
	private final String tableName;
	private final List<AlterOperation> alterOperations;
	private boolean executable = true;

	public AlterTableQuery(String tableName, AlterOperation operation) {
		this.tableName = tableName;
		this.alterOperations = List.of(operation);
	}

	public String getTableName() {
		return tableName;
	}

	public List<AlterOperation> getAlterOperations() {
		return alterOperations;
	}

	public boolean isExecutable() {
		return executable;
	}

	public void setIsExecutable(boolean executable) {
		this.executable = executable;
	}
}
