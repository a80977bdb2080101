/*
 * Before the default post-processing updates definitions, empties IAMServiceOrgSubService when its
 * current definition lacks MODIFIED_TIME. When the table is missing from metadata or already has
 * the column, nothing is deleted and only the superclass step runs.
 */
package com.zoho.iam.migration;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DefaultPostProcessor;

import java.util.logging.Logger;

public class IAMPostProcessor extends DefaultPostProcessor {
	private static final Logger OUT = Logger.getLogger(IAMPostProcessor.class.getName());
	@Override
	public void updateDDs() throws Exception {
		//clear up IAMServiceOrgSubService if MODIFIED_TIME not available
		TableDefinition td = MetaDataUtil.getTableDefinitionByName("IAMServiceOrgSubService");
		if(td!=null && !td.hasColumn("MODIFIED_TIME")) {
			OUT.info("Clearing up IAMServiceOrgSubService data.");
			DataAccess.delete("IAMServiceOrgSubService", null);
		}
		super.updateDDs();
	}
}
