// Stand-in for the host framework: reads, updates and deletes rows through JDBC.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataAccess {
	/** All rows of each table that match the criteria; a null criteria matches all. */
	public static DataObject get(List<String> tableNames, Criteria criteria) throws SQLException {
		Map<String, List<Row>> rows = new HashMap<>();
		try (Connection con = RelationalAPI.getInstance().getConnection()) {
			for (String tableName : tableNames) {
				List<Row> tableRows = new ArrayList<>();
				try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + tableName)) {
					ResultSetMetaData md = rs.getMetaData();
					while (rs.next()) {
						Row row = new Row(tableName);
						for (int i = 1; i <= md.getColumnCount(); i++) {
							row.set(md.getColumnLabel(i), rs.getObject(i));
						}
						if (criteria == null || criteria.matches(row)) {
							tableRows.add(row);
						}
					}
				}
				rows.put(tableName, tableRows);
			}
		}
		return new DataObject(rows);
	}

	public static void update(UpdateQuery uq) throws SQLException {
		List<Object> params = new ArrayList<>();
		execute(((UpdateQueryImpl) uq).toSQL(params), params);
	}

	/** Deletes the rows that match the criteria; a null criteria deletes all. */
	public static void delete(String tableName, Criteria criteria) throws SQLException {
		List<Object> params = new ArrayList<>();
		execute("DELETE FROM " + tableName + (criteria == null ? "" : " WHERE " + criteria.toSQL(params)), params);
	}

	private static void execute(String sql, List<Object> params) throws SQLException {
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < params.size(); i++) {
				ps.setObject(i + 1, params.get(i));
			}
			ps.executeUpdate();
		}
	}
}
