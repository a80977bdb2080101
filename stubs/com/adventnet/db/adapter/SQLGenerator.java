// Stand-in for the host framework: writes the ALTER TABLE for an add-column or modify-column operation.
package com.adventnet.db.adapter;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.ds.query.AlterOperation;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.persistence.PersistenceInitializer;

public class SQLGenerator {
	/** PostgreSQL's form, or MySQL's where DBName is mysql. */
	public String getSQLForAlterTable(AlterTableQuery atq) {
		boolean mysql = PersistenceInitializer.getConfigurationValue("DBName").equals("mysql");
		AlterOperation ao = (AlterOperation) atq.getAlterOperations().get(0);
		ColumnDefinition cd = (ColumnDefinition) ao.getAlterObject();
		String col = cd.getColumnName();
		String type = cd.getDataType().equals("CHAR") ? "VARCHAR(255)" : cd.getDataType().equals("TINYINT") && !mysql ? "SMALLINT" : cd.getDataType();
		Object def = cd.getDefaultValue();
		String defSQL = def == null ? null : def.toString().matches("-?[\\d.]+|true|false") ? def.toString() : RelationalAPI.literal(def);
		String sql = "ALTER TABLE " + atq.getTableName() + " ";
		if (ao.getOperationType() == 1 || mysql) {
			return sql + (ao.getOperationType() == 1 ? "ADD " : "MODIFY ") + col + " " + type
					+ (defSQL == null ? "" : " DEFAULT " + defSQL) + (cd.isNullable() ? " NULL" : " NOT NULL");
		}
		String alter = ", ALTER COLUMN " + col;
		return sql + alter.substring(2) + " TYPE " + type + alter + (defSQL == null ? " DROP DEFAULT" : " SET DEFAULT " + defSQL)
				+ alter + (cd.isNullable() ? " DROP NOT NULL" : " SET NOT NULL");
	}
}
