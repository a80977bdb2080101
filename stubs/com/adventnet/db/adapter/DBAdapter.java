// Stand-in for the host framework: the adapter for a database other than PostgreSQL.
package com.adventnet.db.adapter;

public class DBAdapter {
	public SQLGenerator getSQLGenerator() {
		return new SQLGenerator();
	}
}
