// Stand-in for the host framework: a join of two tables on pairs of columns.
package com.adventnet.ds.query;

public class Join {
	final String baseTable, referencedTable;
	final String[] baseColumns, referencedColumns;

	public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
		this.baseTable = baseTable;
		this.referencedTable = referencedTable;
		this.baseColumns = baseColumns;
		this.referencedColumns = referencedColumns;
	}
}
