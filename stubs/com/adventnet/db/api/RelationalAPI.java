// Stand-in for the host framework: JDBC access to the configured database.
package com.adventnet.db.api;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.PersistenceInitializer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class RelationalAPI {
	private static final RelationalAPI INSTANCE = new RelationalAPI();

	public static RelationalAPI getInstance() {
		return INSTANCE;
	}

	public Connection getConnection() throws SQLException {
		return DriverManager.getConnection(PersistenceInitializer.getConfigurationValue("DBUrl"),
				PersistenceInitializer.getConfigurationValue("DBUser"), PersistenceInitializer.getConfigurationValue("DBPassword"));
	}

	public DBAdapter getDBAdapter() {
		return PersistenceInitializer.getConfigurationValue("DBName").equals("postgres") ? new PostgresDBAdapter() : new DBAdapter();
	}

	public void execute(String sql) throws SQLException {
		try (Connection con = getConnection()) {
			execute(con, sql);
		}
	}

	public void execute(Connection con, String sql) throws SQLException {
		try (Statement st = con.createStatement()) {
			st.execute(sql);
		}
	}

	public String getInsertSQL(String tableName, Map<Column, Object> values) {
		return "INSERT INTO " + tableName + " (" + values.keySet().stream().map(Column::getColumnName).collect(Collectors.joining(", "))
				+ ") VALUES (" + values.values().stream().map(RelationalAPI::literal).collect(Collectors.joining(", ")) + ")";
	}

	/** The query's SQL with its values written in as literals. */
	public String getUpdateSQL(UpdateQuery uq) {
		List<Object> params = new ArrayList<>();
		String[] parts = ((UpdateQueryImpl) uq).toSQL(params).split("\\?", -1);
		StringBuilder sql = new StringBuilder(parts[0]);
		for (int i = 1; i < parts.length; i++) {
			sql.append(literal(params.get(i - 1))).append(parts[i]);
		}
		return sql.toString();
	}

	public static String literal(Object value) {
		if (value == null || value instanceof Number || value instanceof Boolean) {
			return String.valueOf(value).toUpperCase();
		}
		String text = value.toString().replace("'", "''");
		return "'" + (PersistenceInitializer.getConfigurationValue("DBName").equals("mysql") ? text.replace("\\", "\\\\") : text) + "'";
	}
}
