// Stand-in for the host framework: the PostgreSQL adapter.
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.DBAdapter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class PostgresDBAdapter extends DBAdapter {
	/** Each lower-cased citext column of the table, mapped to the name of the CHECK constraint on it. */
	public Map<String, String> getCitextColumnVsConstraintName(String tableName, Connection con) throws SQLException {
		Map<String, String> constraints = new HashMap<>();
		try (PreparedStatement ps = con.prepareStatement("SELECT lower(a.attname), c.conname FROM pg_constraint c JOIN pg_attribute a"
				+ " ON a.attrelid = c.conrelid AND a.attnum = ANY (c.conkey) JOIN pg_type t ON t.oid = a.atttypid"
				+ " WHERE c.contype = 'c' AND c.conrelid = ?::regclass AND t.typname = 'citext'")) {
			ps.setString(1, tableName);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				constraints.put(rs.getString(1), rs.getString(2));
			}
		}
		return constraints;
	}
}
