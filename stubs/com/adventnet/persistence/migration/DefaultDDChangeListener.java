// Stand-in for the host framework: the listener that leaves each ALTER TABLE as it is.
package com.adventnet.persistence.migration;

import com.adventnet.ds.query.AlterTableQuery;

public class DefaultDDChangeListener implements DDChangeListener {
	private MigrationType migrationType;

	public MigrationType getMigrationType() {
		return migrationType;
	}

	/** Set by the host before it calls the listener. */
	public void setMigrationType(MigrationType migrationType) {
		this.migrationType = migrationType;
	}

	public boolean preInvokeForAlterTable(AlterTableQuery atq) throws Exception {
		return true;
	}

	public void postInvokeForAlterTable(AlterTableQuery atq) throws Exception {
	}
}
