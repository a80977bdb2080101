// Plays the host framework's upgrade tool for one ALTER TABLE, running the real migration classes around it.
package com.adventnet.persistence.migration;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.ds.query.AlterOperation;
import com.adventnet.ds.query.AlterTableQuery;
import com.zoho.iam.migration.IAMDDChangeListener;
import com.zoho.iam.migration.IAMPostProcessor;

import java.sql.SQLException;

public class UpgradeExample {
	/** Arguments: migration type, add or modify, table, column, data type, and for modify the default and whether it is nullable. */
	public static void main(String[] args) throws Exception {
		try {
			run(args);
		} catch (SQLException e) {
			System.out.println("The database refused it: " + e.getMessage());
			System.exit(1);
		}
	}

	public static AlterTableQuery query(String... args) {
		ColumnDefinition cd = new ColumnDefinition(args[2], args[3], args[4], args.length > 5 ? args[5] : null,
				args.length < 7 || Boolean.parseBoolean(args[6]));
		return new AlterTableQuery(args[2], new AlterOperation(args[1].equals("add") ? 1 : 2, cd));
	}

	public static AlterTableQuery run(String... args) throws Exception {
		new IAMPostProcessor().updateDDs();
		System.out.println("Ran IAMPostProcessor.updateDDs()");
		AlterTableQuery atq = query(args);
		IAMDDChangeListener listener = new IAMDDChangeListener();
		listener.setMigrationType(DDChangeListener.MigrationType.valueOf(args[0]));
		listener.preInvokeForAlterTable(atq);
		if (atq.isExecutable()) {
			String sql = RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq);
			System.out.println("The listener left the ALTER to the host, which runs: " + sql);
			RelationalAPI.getInstance().execute(sql);
		} else {
			System.out.println("The listener took the ALTER over.");
		}
		listener.postInvokeForAlterTable(atq);
		System.out.println("Ran postInvokeForAlterTable");
		return atq;
	}
}
