/*
 * Customizes schema migration for a few tables by hooking alter-table steps before and after they
 * run. Before an alter, preInvokeForAlterTable looks for a fixed set of column type changes:
 * EMPLOYEE_COUNT from CHAR to INTEGER, and IS_NEW_SAML_CONFIG and IS_ACTIVE between TINYINT and
 * BOOLEAN. For each match it marks the query non-executable and runs its own SQL in its place.
 * After an add-column alter, postInvokeForAlterTable backfills data. It fills
 * IAMServiceOrgSubService from IAMServiceOrg once MODIFIED_TIME is added, and links
 * IAMServiceOrgMember rows to those sub-services once their SERVICE_ORG_SUB_SERV_AUTO_ID column is
 * added. Both hooks end by passing the query to the default listener.
 */
package com.zoho.iam.migration;

import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterOperation;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.migration.DDChangeListener;
import com.adventnet.persistence.migration.DefaultDDChangeListener;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Logger;

public class IAMDDChangeListener extends DefaultDDChangeListener {
	private static final Logger OUT = Logger.getLogger(IAMDDChangeListener.class.getName());

	/**
	 * Runs before the alter is applied. Each branch inspects only the first alter operation of the
	 * query, so a matching modify-column that is not first is left to the default path.
	 */
	@Override
	public boolean preInvokeForAlterTable(AlterTableQuery atq) throws Exception {

		// The EMPLOYEE_COUNT conversion applies only on INSTALL and UNINSTALL_FAILURE; other
		// migration types fall straight through to the SAML and org-member handlers below.
		if ((getMigrationType() == DDChangeListener.MigrationType.INSTALL || getMigrationType() == DDChangeListener.MigrationType.UNINSTALL_FAILURE)
				&& atq.getTableName().equals("IAMServiceOrgKYC")) {
			AlterOperation ao = atq.getAlterOperations().get(0);
			// 2 = modify column
			if (ao.getOperationType() == 2) {
				ColumnDefinition newColDef = (ColumnDefinition) ao.getAlterObject();
				if (newColDef.getColumnName().equals("EMPLOYEE_COUNT") && isEmployeeCountColumnModified(newColDef)) {
					// Marking the query non-executable leaves the hand-built SQL below as the
					// statement for this change; a query that is already non-executable is left
					// alone and not logged.
					if (atq.isExecutable()) {
						OUT.info("Going to set isExecutable false for Alter Table Query for table IAMServiceOrgKYC");
						atq.setIsExecutable(false);
					}

					RelationalAPI relAPI = RelationalAPI.getInstance();

					// On PostgreSQL the conversion is written by hand: USING
					// EMPLOYEE_COUNT::INTEGER casts each stored text value, and the same statement
					// sets the default to '-1' and drops NOT NULL.
					if (PersistenceInitializer.getConfigurationValue("DBName").equals("postgres")) {
						StringBuilder alterSQLBuilder = new StringBuilder();
						try (Connection con = relAPI.getConnection();) {
							PostgresDBAdapter postgresDBAdapter = (PostgresDBAdapter) relAPI.getDBAdapter();
							// The constraint map is keyed by the lower-cased column name; when it
							// yields a name, that constraint is dropped in the same ALTER
							// statement.
							Object constraintName = postgresDBAdapter
									.getCitextColumnVsConstraintName(atq.getTableName(), con)
									.get(newColDef.getColumnName().toLowerCase());
							String dbConstraintName = constraintName != null ? constraintName.toString() : null;
							alterSQLBuilder.append(
									"ALTER TABLE IAMServiceOrgKYC ALTER EMPLOYEE_COUNT TYPE INT USING EMPLOYEE_COUNT::INTEGER, ALTER EMPLOYEE_COUNT SET DEFAULT '-1', ALTER EMPLOYEE_COUNT DROP NOT NULL");
							if (dbConstraintName != null) {
								alterSQLBuilder.append(", DROP CONSTRAINT IF EXISTS ");
								alterSQLBuilder.append(dbConstraintName);
							}
							if (alterSQLBuilder.toString() != null) {
								relAPI.execute(alterSQLBuilder.toString());
							}
						}
					} else {
						// Other databases run the SQL that the adapter's generator produces for
						// this same query, because the query itself was marked non-executable
						// above.
						String alterSQL = relAPI.getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq);
						if (alterSQL != null) {
							relAPI.execute(alterSQL);
						}
					}
				}
			}
		}
		// These run for every alter query, after the EMPLOYEE_COUNT step; each one checks the
		// table name and migration type itself.
		handleMigrationForIAMAccountAuthSAML(atq);
		handleMigrationForIAMServiceOrgMember(atq);

		return super.preInvokeForAlterTable(atq);
	}

	/**
	 * True only when the column as currently defined in metadata is CHAR with no default and the
	 * requested definition is INTEGER with default -1. A column that the current metadata does not
	 * know yields false.
	 */
	private boolean isEmployeeCountColumnModified(ColumnDefinition newColDef) throws MetaDataException {
		ColumnDefinition oldColDef = MetaDataUtil.getTableDefinitionByName(newColDef.getTableName())
				.getColumnDefinitionByName(newColDef.getColumnName());
		if (oldColDef != null) {
			return oldColDef.getDataType().equals("CHAR") && newColDef.getDataType().equals("INTEGER")
					&& oldColDef.getDefaultValue() == null && newColDef.getDefaultValue().toString().equals("-1");
		}
		return false;
	}

	/**
	 * Converts IS_NEW_SAML_CONFIG in both directions. The two blocks test disjoint migration
	 * types, so at most one runs per call: INSTALL_FAILURE and UNINSTALL convert TINYINT to
	 * BOOLEAN, while INSTALL and UNINSTALL_FAILURE convert BOOLEAN back to TINYINT. Both blocks
	 * are skipped when DBName is mysql.
	 */
	private void handleMigrationForIAMAccountAuthSAML(AlterTableQuery atq) throws Exception {
		if ((getMigrationType() == DDChangeListener.MigrationType.INSTALL_FAILURE || getMigrationType() == DDChangeListener.MigrationType.UNINSTALL)
				&& atq.getTableName().equals("IAMAccountAuthSAML")) {
			AlterOperation modCol = atq.getAlterOperations().get(0);
			if (modCol.getOperationType() == 2) {
				boolean isColModified = false;
				ColumnDefinition newCol = (ColumnDefinition) modCol.getAlterObject();
				// The old definition comes from current metadata, so comparing it with newCol
				// tells which way the type is changing.
				ColumnDefinition oldCol = MetaDataUtil.getTableDefinitionByName(newCol.getTableName())
						.getColumnDefinitionByName(newCol.getColumnName());
				if (oldCol != null) {
					isColModified = oldCol.getDataType().equals("TINYINT") && newCol.getDataType().equals("BOOLEAN")
							&& oldCol.getDefaultValue().toString().equalsIgnoreCase("0")
							&& newCol.getDefaultValue().toString().equals("false");
				}

				if (newCol.getColumnName().equals("IS_NEW_SAML_CONFIG") && isColModified
						&& !(PersistenceInitializer.getConfigurationValue("DBName").equals("mysql"))) {
					if (atq.isExecutable()) {
						OUT.info("Going to set isExecutable false for Alter Table Query for table IAMAccountAuthSAML");
						atq.setIsExecutable(false);
					}
					StringBuilder newSAMLAlterSQL = new StringBuilder();
					newSAMLAlterSQL.append("ALTER TABLE IAMAccountAuthSAML ");
					// The default is dropped before the type change so the old 0 default need not
					// be converted, and it is set to false afterwards. The CASE maps 0 to FALSE, 1
					// to TRUE and any other number, e.g. 2, to NULL; NOT NULL is dropped, which
					// lets those NULLs be stored.
					newSAMLAlterSQL.append("ALTER COLUMN IS_NEW_SAML_CONFIG DROP DEFAULT, ");
					newSAMLAlterSQL.append("ALTER COLUMN IS_NEW_SAML_CONFIG TYPE boolean ");
					newSAMLAlterSQL.append("USING CASE WHEN IS_NEW_SAML_CONFIG = 0 THEN FALSE ");
					newSAMLAlterSQL.append("WHEN IS_NEW_SAML_CONFIG = 1 THEN TRUE ");
					newSAMLAlterSQL.append("ELSE NULL END");
					newSAMLAlterSQL.append(", ALTER IS_NEW_SAML_CONFIG SET DEFAULT false");
					newSAMLAlterSQL.append(", ALTER IS_NEW_SAML_CONFIG DROP NOT NULL;");
					try (Connection conn = RelationalAPI.getInstance().getConnection()) {
						RelationalAPI.getInstance().execute(conn, newSAMLAlterSQL.toString());
					}
				}
			}
		}

		if ((getMigrationType() == DDChangeListener.MigrationType.INSTALL || getMigrationType() == DDChangeListener.MigrationType.UNINSTALL_FAILURE)
				&& atq.getTableName().equals("IAMAccountAuthSAML")) {
			AlterOperation modCol = atq.getAlterOperations().get(0);
			if (modCol.getOperationType() == 2) {
				boolean isColModified = false;
				ColumnDefinition newCol = (ColumnDefinition) modCol.getAlterObject();
				ColumnDefinition oldCol = MetaDataUtil.getTableDefinitionByName(newCol.getTableName())
						.getColumnDefinitionByName(newCol.getColumnName());
				if (oldCol != null) {
					// The reverse direction also requires the new column to be nullable, and the
					// defaults must read false before and 0 after.
					isColModified = oldCol.getDataType().equals("BOOLEAN") && newCol.getDataType().equals("TINYINT")
							&& oldCol.getDefaultValue().toString().equalsIgnoreCase("false")
							&& newCol.getDefaultValue().toString().equals("0") && newCol.isNullable();
				}
				if (newCol.getColumnName().equals("IS_NEW_SAML_CONFIG") && isColModified
						&& !(PersistenceInitializer.getConfigurationValue("DBName").equals("mysql"))) {
					if (atq.isExecutable()) {
						OUT.info("Going to set isExecutable false for Alter Table Query for table IAMAccountAuthSAML");
						atq.setIsExecutable(false);
					}
					StringBuilder newSAMLAlterSQL = new StringBuilder();
					newSAMLAlterSQL.append("ALTER TABLE IAMAccountAuthSAML ");
					// Same pattern reversed: FALSE becomes 0, TRUE becomes 1, NULL stays NULL, and
					// the default is set to 0 after the type change.
					newSAMLAlterSQL.append("ALTER COLUMN IS_NEW_SAML_CONFIG DROP DEFAULT, ");
					newSAMLAlterSQL.append("ALTER COLUMN IS_NEW_SAML_CONFIG TYPE smallint ");
					newSAMLAlterSQL.append("USING CASE WHEN IS_NEW_SAML_CONFIG = FALSE THEN 0 ");
					newSAMLAlterSQL.append("WHEN IS_NEW_SAML_CONFIG = TRUE THEN 1 ");
					newSAMLAlterSQL.append("ELSE NULL END");
					newSAMLAlterSQL.append(", ALTER IS_NEW_SAML_CONFIG SET DEFAULT 0");
					newSAMLAlterSQL.append(", ALTER IS_NEW_SAML_CONFIG DROP NOT NULL;");
					try (Connection conn = RelationalAPI.getInstance().getConnection()) {
						RelationalAPI.getInstance().execute(conn, newSAMLAlterSQL.toString());
					}
				}
			}
		}
	}

	/**
	 * Mirrors the SAML handler for IAMServiceOrgMember.IS_ACTIVE, with defaults 1 and true instead
	 * of 0 and false. It converts TINYINT to BOOLEAN on INSTALL_FAILURE and UNINSTALL, converts
	 * back to TINYINT on INSTALL and UNINSTALL_FAILURE, and is skipped on mysql.
	 */
	private void handleMigrationForIAMServiceOrgMember(AlterTableQuery atq) throws Exception {

		if ((getMigrationType() == DDChangeListener.MigrationType.INSTALL_FAILURE || getMigrationType() == DDChangeListener.MigrationType.UNINSTALL)
				&& atq.getTableName().equals("IAMServiceOrgMember")) {
			AlterOperation modCol = atq.getAlterOperations().get(0);
			if (modCol.getOperationType() == 2) {
				boolean isColModified = false;
				ColumnDefinition newCol = (ColumnDefinition) modCol.getAlterObject();
				ColumnDefinition oldCol = MetaDataUtil.getTableDefinitionByName(newCol.getTableName())
						.getColumnDefinitionByName(newCol.getColumnName());
				if (oldCol != null) {
					isColModified = oldCol.getDataType().equals("TINYINT") && newCol.getDataType().equals("BOOLEAN")
							&& oldCol.getDefaultValue().toString().equalsIgnoreCase("1")
							&& newCol.getDefaultValue().toString().equals("true");
				}

				if (newCol.getColumnName().equals("IS_ACTIVE") && isColModified
						&& !(PersistenceInitializer.getConfigurationValue("DBName").equals("mysql"))) {
					if (atq.isExecutable()) {
						OUT.info("Going to set isExecutable false for Alter Table Query for table IAMServiceOrgMember");
						atq.setIsExecutable(false);
					}
					StringBuilder serviceOrgAlterSQL = new StringBuilder();
					serviceOrgAlterSQL.append("ALTER TABLE IAMServiceOrgMember ");
					serviceOrgAlterSQL.append("ALTER IS_ACTIVE DROP DEFAULT, ");
					serviceOrgAlterSQL.append("ALTER IS_ACTIVE TYPE boolean ");
					// Values other than 0 and 1 become NULL; the default becomes true only after
					// the type has changed.
					serviceOrgAlterSQL.append("USING CASE WHEN IS_ACTIVE = 0 THEN FALSE ");
					serviceOrgAlterSQL.append("WHEN IS_ACTIVE = 1 THEN TRUE ");
					serviceOrgAlterSQL.append("ELSE NULL END");
					serviceOrgAlterSQL.append(", ALTER IS_ACTIVE SET DEFAULT true");
					serviceOrgAlterSQL.append(", ALTER IS_ACTIVE DROP NOT NULL;");
					try (Connection conn = RelationalAPI.getInstance().getConnection()) {
						RelationalAPI.getInstance().execute(conn, serviceOrgAlterSQL.toString());
					}
				}
			}
		}

		if ((getMigrationType() == DDChangeListener.MigrationType.INSTALL || getMigrationType() == DDChangeListener.MigrationType.UNINSTALL_FAILURE)
				&& atq.getTableName().equals("IAMServiceOrgMember")) {
			AlterOperation modCol = atq.getAlterOperations().get(0);
			if (modCol.getOperationType() == 2) {
				boolean isColModified = false;
				ColumnDefinition newCol = (ColumnDefinition) modCol.getAlterObject();
				ColumnDefinition oldCol = MetaDataUtil.getTableDefinitionByName(newCol.getTableName())
						.getColumnDefinitionByName(newCol.getColumnName());
				if (oldCol != null) {
					// The reverse direction also demands a nullable target column, which matches
					// the DROP NOT NULL below.
					isColModified = oldCol.getDataType().equals("BOOLEAN") && newCol.getDataType().equals("TINYINT")
							&& oldCol.getDefaultValue().toString().equalsIgnoreCase("true")
							&& newCol.getDefaultValue().toString().equals("1") && newCol.isNullable();
				}
				if (newCol.getColumnName().equals("IS_ACTIVE") && isColModified
						&& !(PersistenceInitializer.getConfigurationValue("DBName").equals("mysql"))) {
					if (atq.isExecutable()) {
						OUT.info("Going to set isExecutable false for Alter Table Query for table IAMServiceOrgMember");
						atq.setIsExecutable(false);
					}
					StringBuilder serviceOrgAlterSQL = new StringBuilder();
					serviceOrgAlterSQL.append("ALTER TABLE IAMServiceOrgMember ");
					serviceOrgAlterSQL.append("ALTER IS_ACTIVE DROP DEFAULT, ");
					serviceOrgAlterSQL.append("ALTER IS_ACTIVE TYPE smallint ");
					serviceOrgAlterSQL.append("USING CASE WHEN IS_ACTIVE = FALSE THEN 0 ");
					serviceOrgAlterSQL.append("WHEN IS_ACTIVE = TRUE THEN 1 ");
					serviceOrgAlterSQL.append("ELSE NULL END");
					serviceOrgAlterSQL.append(", ALTER IS_ACTIVE SET DEFAULT 1");
					serviceOrgAlterSQL.append(", ALTER IS_ACTIVE DROP NOT NULL;");
					try (Connection conn = RelationalAPI.getInstance().getConnection()) {
						RelationalAPI.getInstance().execute(conn, serviceOrgAlterSQL.toString());
					}
				}
			}
		}
	}

	/**
	 * Runs after the alter has been applied, so the newly added column exists when the backfill
	 * below refers to it. Like the pre hook, it acts only on INSTALL and UNINSTALL_FAILURE and
	 * looks only at the first alter operation.
	 */
	@Override
	public void postInvokeForAlterTable(AlterTableQuery atq) throws Exception {
		if (getMigrationType() == DDChangeListener.MigrationType.INSTALL || getMigrationType() == DDChangeListener.MigrationType.UNINSTALL_FAILURE) {
			AlterOperation ao = atq.getAlterOperations().get(0);
			// 1 = add column
			if (ao.getOperationType() == 1) {
				ColumnDefinition newColDef = (ColumnDefinition) ao.getAlterObject();
				// Adding MODIFIED_TIME to IAMServiceOrgSubService triggers a full backfill: one
				// sub-service row per IAMServiceOrg row, with ids assigned from 1 in iteration
				// order.
				if (atq.getTableName().equals("IAMServiceOrgSubService")
						&& newColDef.getColumnName().equals("MODIFIED_TIME")) {
					RelationalAPI rel = RelationalAPI.getInstance();
					List<String> tableNames = new ArrayList<>();
					tableNames.add("IAMServiceOrgType");
					tableNames.add("IAMServiceOrg");
					// Both tables are read into one DataObject with no criteria, and the loop
					// looks up each org's type in it instead of querying again.
					DataObject orgData = DataAccess.get(tableNames, null);
					long id = 1l;
					Iterator rows = orgData.getRows("IAMServiceOrg");
					while (rows.hasNext()) {
						Row parentRow = (Row) rows.next();
						Row childRow = new Row(atq.getTableName());
						childRow.set("SERVICE_ORG_SUB_SERV_AUTO_ID", id);
						childRow.set("SERVICE_ORG_AUTO_ID", parentRow.get("SERVICE_ORG_AUTO_ID"));
						// Matches the org's SERVICE_ORG_TYPE_AUTO_ID against the loaded type rows;
						// that row's ORG_TYPE becomes the sub-service's SUB_ORG_TYPE.
						Row orgtypeRow = orgData.getRow("IAMServiceOrgType",
								new Criteria(Column.getColumn("IAMServiceOrgType", "SERVICE_ORG_TYPE_AUTO_ID"),
										parentRow.get("SERVICE_ORG_TYPE_AUTO_ID"), 0));
						childRow.set("SUB_ORG_TYPE", orgtypeRow.get("ORG_TYPE"));
						childRow.set("APP_ID", "NULL");
						childRow.set("ZUID", parentRow.get("CREATED_BY"));
						childRow.set("DESCRIPTION", null);
						boolean isEnabled = parentRow.getBoolean("IS_ENABLED");
						// IS_ENABLED true maps to ACCOUNT_STATUS 1, and false maps to 0.
						childRow.set("ACCOUNT_STATUS", isEnabled ? 1 : 0);
						childRow.set("MIGRATED_TO_ORG", parentRow.get("MIGRATED_TO_ORG"));
						childRow.set("PARENT_ZAAID", parentRow.get("PARENT_ZAAID"));
						childRow.set("DIRECTORY_ZAAID", parentRow.get("DIRECTORY_ZAAID"));
						childRow.set("IS_EXPOSED", parentRow.get("IS_EXPOSED"));
						childRow.set("PARENT_ORG_TYPE", parentRow.get("PARENT_ORG_TYPE"));
						childRow.set("ENVIRONMENT", parentRow.get("ENVIRONMENT"));
						childRow.set("CREATED_TIME", parentRow.get("CREATED_TIME"));
						childRow.set("MODIFIED_TIME", parentRow.get("MODIFIED_TIME"));
						// The code pairs the column at list position i with childRow.get(i + 1),
						// so value indexes start at 1; the LinkedHashMap keeps that column order
						// for the generated INSERT.
						List columns = childRow.getColumns();
						HashMap values = new LinkedHashMap<>();
						for (int i = 0; i < columns.size(); i++) {
							values.put(Column.getColumn(atq.getTableName(), (String) columns.get(i)),
									childRow.get(i + 1));
						}
						String insertSQL = rel.getInsertSQL(atq.getTableName(), values);
						OUT.info("Going to insert row, \n" + insertSQL);
						// One INSERT is executed per org row, and each is logged before it runs.
						rel.execute(insertSQL);
						id++;
					}
					// After the loop, id is one past the last assigned value. With three orgs, ids
					// 1, 2 and 3 are inserted and 4 is written to CURRENTBATCHEND of the
					// SeqGenState row for IAMServiceOrgSubService.SERVICE_ORG_SUB_SERV_AUTO_ID.
					// With no orgs, 1 is written.
					UpdateQuery uq = new UpdateQueryImpl("SeqGenState");
					uq.setUpdateColumn("CURRENTBATCHEND", id);
					uq.setCriteria(new Criteria(Column.getColumn("SeqGenState", "SEQNAME"),
							"IAMServiceOrgSubService.SERVICE_ORG_SUB_SERV_AUTO_ID", 0));
					OUT.info(
							"Updating SeqGenState table for SERVICE_ORG_SUB_SERV_AUTO_ID column's entry");
					OUT.info(rel.getUpdateSQL(uq));
					DataAccess.update(uq);

				}
				else if (atq.getTableName().equals("IAMServiceOrgMember")
						&& newColDef.getColumnName().equals("SERVICE_ORG_SUB_SERV_AUTO_ID")) {
					// Once IAMServiceOrgMember gains SERVICE_ORG_SUB_SERV_AUTO_ID, a joined UPDATE
					// gives each member the id of the sub-service row that shares its
					// SERVICE_ORG_AUTO_ID. This depends on IAMServiceOrgSubService already holding
					// rows, such as those from the backfill above.
					UpdateQuery uq = new UpdateQueryImpl(atq.getTableName());
					Join join = new Join(atq.getTableName(), "IAMServiceOrgSubService",
							new String[] { "SERVICE_ORG_AUTO_ID" }, new String[] { "SERVICE_ORG_AUTO_ID" },
							1);
					uq.addJoin(join);
					uq.setUpdateColumn("SERVICE_ORG_SUB_SERV_AUTO_ID",
							Column.getColumn("IAMServiceOrgSubService", "SERVICE_ORG_SUB_SERV_AUTO_ID"));
					OUT.info("Updating " + atq.getTableName()
							+ " table for SERVICE_ORG_SUB_SERV_AUTO_ID column's entry");
					OUT.info(RelationalAPI.getInstance().getUpdateSQL(uq));
					DataAccess.update(uq);
				}
			}
		}
		// The default listener runs after any custom backfill, for every migration type.
		super.postInvokeForAlterTable(atq);
	}
}
