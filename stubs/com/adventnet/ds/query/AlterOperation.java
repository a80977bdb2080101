// Stand-in for the host framework: one operation of an ALTER TABLE.
package com.adventnet.ds.query;

public class AlterOperation {
	private final int operationType;
	private final Object alterObject;

	/** Operation type 1 adds the column of the ColumnDefinition, 2 modifies it. */
	public AlterOperation(int operationType, Object alterObject) {
		this.operationType = operationType;
		this.alterObject = alterObject;
	}

	public int getOperationType() {
		return operationType;
	}

	public Object getAlterObject() {
		return alterObject;
	}
}
