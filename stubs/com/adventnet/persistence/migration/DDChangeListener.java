// Stand-in for the host framework: the listener the upgrade calls around each ALTER TABLE.
package com.adventnet.persistence.migration;

import com.adventnet.ds.query.AlterTableQuery;

public interface DDChangeListener {
	enum MigrationType { INSTALL, UNINSTALL, INSTALL_FAILURE, UNINSTALL_FAILURE }

	/** Called before the ALTER, which runs only while the query stays executable. */
	boolean preInvokeForAlterTable(AlterTableQuery atq) throws Exception;

	void postInvokeForAlterTable(AlterTableQuery atq) throws Exception;
}
