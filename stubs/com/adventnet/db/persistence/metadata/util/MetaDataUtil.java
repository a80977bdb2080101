// Stand-in for the host framework: table definitions read from the live database's JDBC metadata.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class MetaDataUtil {
	/** Null where there is no such table. */
	public static TableDefinition getTableDefinitionByName(String tableName) throws MetaDataException {
		List<ColumnDefinition> columns = new ArrayList<>();
		try (Connection con = RelationalAPI.getInstance().getConnection()) {
			DatabaseMetaData md = con.getMetaData();
			ResultSet rs = md.getColumns(con.getCatalog(), con.getSchema(),
					md.storesLowerCaseIdentifiers() ? tableName.toLowerCase() : tableName, null);
			while (rs.next()) {
				// PostgreSQL writes '-1'::integer, MariaDB NULL for no default.
				String def = rs.getString("COLUMN_DEF");
				def = def == null ? null : def.replaceAll("::[\\w ]+$", "").replaceAll("^'(.*)'$", "$1");
				columns.add(new ColumnDefinition(tableName, rs.getString("COLUMN_NAME").toUpperCase(),
						dataType(rs.getInt("DATA_TYPE"), rs.getString("TYPE_NAME")), "NULL".equalsIgnoreCase(def) ? null : def,
						rs.getInt("NULLABLE") == DatabaseMetaData.columnNullable));
			}
		} catch (SQLException e) {
			throw new MetaDataException(e);
		}
		return columns.isEmpty() ? null : new TableDefinition(columns);
	}

	private static String dataType(int type, String typeName) {
		if (typeName.equalsIgnoreCase("citext")) {
			return "CHAR";
		}
		switch (type) {
		case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: return "CHAR";
		case Types.SMALLINT: case Types.TINYINT: return "TINYINT";
		case Types.BIT: case Types.BOOLEAN: return "BOOLEAN";
		case Types.INTEGER: return "INTEGER";
		case Types.BIGINT: return "BIGINT";
		default: return typeName.toUpperCase();
		}
	}
}
