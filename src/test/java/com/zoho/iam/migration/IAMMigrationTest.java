/*
 * Checks the migration listener and post processor against a live PostgreSQL database, reached
 * with the DBName system property unset. Each test builds its tables with raw SQL and runs an
 * upgrade job, either whole through UpgradeExample.run or only the listener's pre-ALTER step
 * through pre. It then reads rows and column metadata back as strings and compares them. The
 * static helpers sql, rows, column and pre are shared with MariaDBMigrationTest. Each test drops
 * and recreates the tables it reads, so leftovers from another test do not reach its checks.
 */
package com.zoho.iam.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.persistence.migration.DDChangeListener;
import com.adventnet.persistence.migration.UpgradeExample;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.junit.Test;

/** The jobs on PostgreSQL, run as the host's upgrade tool runs them (UpgradeExample). */
public class IAMMigrationTest {
	/**
	 * Runs the statements in the order given, and the first failure throws and skips the rest, so
	 * callers list DROP before CREATE before INSERT.
	 */
	static void sql(String... statements) throws Exception {
		for (String statement : statements) {
			RelationalAPI.getInstance().execute(statement);
		}
	}

	/** The rows, values joined by commas and rows by semicolons; NULL is empty. */
	static String rows(String query, Object... params) throws Exception {
		List<String> rows = new ArrayList<>();
		// The connection and statement close when the block ends, and closing the statement also
		// closes the ResultSet opened below.
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(query)) {
			for (int i = 0; i < params.length; i++) {
				// JDBC parameters count from 1, so params[0] fills the first placeholder.
				ps.setObject(i + 1, params[i]);
			}
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				List<String> row = new ArrayList<>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					// An SQL NULL gives an empty value, so a row of 3 and NULL reads as "3,", and
					// a query with no rows gives the empty string.
					row.add(Objects.toString(rs.getString(i), ""));
				}
				rows.add(String.join(",", row));
			}
		}
		return String.join(";", rows);
	}

	static String column(String table, String column) throws Exception {
		// Gives type, default and nullability as one string, such as integer,'-1'::integer,YES, or
		// the empty string when no such column exists. Both names are lower-cased because
		// PostgreSQL stores an unquoted name such as IAMServiceOrgKYC as iamserviceorgkyc.
		return rows("SELECT data_type, column_default, is_nullable FROM information_schema.columns"
				+ " WHERE lower(table_name) = lower(?) AND lower(column_name) = lower(?)", table, column);
	}

	/** Only the listener's part before the ALTER. */
	static AlterTableQuery pre(String... args) throws Exception {
		// Builds the query from the same arguments the tests pass to UpgradeExample.run.
		AlterTableQuery atq = UpgradeExample.query(args);
		IAMDDChangeListener listener = new IAMDDChangeListener();
		// args[0] must spell a MigrationType constant such as INSTALL, or valueOf throws
		// IllegalArgumentException.
		listener.setMigrationType(DDChangeListener.MigrationType.valueOf(args[0]));
		// Only the pre-ALTER hook is called and its result is ignored, so no ALTER runs here.
		// Callers read isExecutable on the returned query and compare the column before and after.
		listener.preInvokeForAlterTable(atq);
		return atq;
	}

	static void kycTable(String employeeCount) throws Exception {
		// employeeCount is spliced into the CREATE as raw SQL, type plus any default or
		// constraint. The values are string literals, which PostgreSQL converts to the column's
		// type, so the BIGINT case also loads 12 and 7.
		sql("DROP TABLE IF EXISTS IAMServiceOrgKYC", "CREATE TABLE IAMServiceOrgKYC (ID INT, EMPLOYEE_COUNT " + employeeCount + ")",
				"INSERT INTO IAMServiceOrgKYC VALUES (1, '12'), (2, '7')");
	}

	@Test
	public void employeeCountBecomesIntegerWithItsValues() throws Exception {
		kycTable("citext NOT NULL CONSTRAINT kyc_count CHECK (length(EMPLOYEE_COUNT) < 9)");
		// With default -1 and nullable true, the listener is expected to make the change itself
		// and mark the query non-executable.
		AlterTableQuery atq = UpgradeExample.run("INSTALL", "modify", "IAMServiceOrgKYC", "EMPLOYEE_COUNT", "INTEGER", "-1", "true");
		assertFalse(atq.isExecutable());
		// Sorted as integers the values give 7;12, whereas text would sort as 12;7, so this shows
		// both that the type changed and that both values survived.
		assertEquals("7;12", rows("SELECT EMPLOYEE_COUNT FROM IAMServiceOrgKYC ORDER BY 1"));
		assertEquals("integer,'-1'::integer,YES", column("IAMServiceOrgKYC", "EMPLOYEE_COUNT"));
		// The table is named in lower case because the unquoted CREATE stored it so. An empty
		// result means the CHECK on the old citext column is gone.
		assertEquals("", rows("SELECT conname FROM pg_constraint WHERE conrelid = 'iamserviceorgkyc'::regclass"));
	}

	@Test
	public void employeeCountOtherChangesAreLeftToTheHost() throws Exception {
		// These are shapes the listener is expected to leave alone: a citext column with a
		// default, a BIGINT column, and a plain citext column on an INSTALL_FAILURE run. For each,
		// the query must stay executable and the column must read as before.
		String[][] cases = { { "INSTALL", "citext DEFAULT '5'" }, { "INSTALL", "BIGINT" }, { "INSTALL_FAILURE", "citext" } };
		for (String[] c : cases) {
			kycTable(c[1]);
			String before = column("IAMServiceOrgKYC", "EMPLOYEE_COUNT");
			// The case's column clause is the assertion message, so a failure names its case.
			assertTrue(c[1], pre(c[0], "modify", "IAMServiceOrgKYC", "EMPLOYEE_COUNT", "INTEGER", "-1", "true").isExecutable());
			assertEquals(before, column("IAMServiceOrgKYC", "EMPLOYEE_COUNT"));
		}
	}

	/**
	 * Each entry is table, flag column, its smallint default and its boolean default, with 0
	 * paired with false and 1 with true.
	 */
	static final String[][] FLAGS = { { "IAMAccountAuthSAML", "IS_NEW_SAML_CONFIG", "0", "false" }, { "IAMServiceOrgMember", "IS_ACTIVE", "1", "true" } };

	@Test
	public void smallintFlagsBecomeBooleanOnUninstall() throws Exception {
		for (String[] f : FLAGS) {
			// The flag starts as SMALLINT NOT NULL holding 0, 1 and 2, the last being neither flag
			// value.
			sql("DROP TABLE IF EXISTS " + f[0], "CREATE TABLE " + f[0] + " (ID INT, " + f[1] + " SMALLINT NOT NULL DEFAULT " + f[2] + ")",
					"INSERT INTO " + f[0] + " VALUES (1, 0), (2, 1), (3, 2)");
			assertFalse(UpgradeExample.run("UNINSTALL", "modify", f[0], f[1], "BOOLEAN", f[3], "true").isExecutable());
			// 0 becomes false and 1 becomes true, while 2 becomes NULL, shown as nothing after
			// "3,".
			assertEquals("1,f;2,t;3,", rows("SELECT ID, " + f[1] + " FROM " + f[0] + " ORDER BY ID"));
			// The column also takes the boolean default and becomes nullable.
			assertEquals("boolean," + f[3] + ",YES", column(f[0], f[1]));
		}
	}

	@Test
	public void booleanFlagsBecomeSmallintOnInstallOnlyWhenNullable() throws Exception {
		for (String[] f : FLAGS) {
			sql("DROP TABLE IF EXISTS " + f[0], "CREATE TABLE " + f[0] + " (ID INT, " + f[1] + " BOOLEAN DEFAULT " + f[3] + ")",
					"INSERT INTO " + f[0] + " VALUES (1, false), (2, true), (3, NULL)");
			// With nullable false only the pre step runs, and the query is expected to stay
			// executable with the column still boolean.
			assertTrue(pre("INSTALL", "modify", f[0], f[1], "TINYINT", f[2], "false").isExecutable());
			assertEquals("boolean," + f[3] + ",YES", column(f[0], f[1]));
			// With nullable true the listener is expected to convert the column itself. TINYINT
			// comes out as smallint on PostgreSQL.
			assertFalse(UpgradeExample.run("INSTALL", "modify", f[0], f[1], "TINYINT", f[2], "true").isExecutable());
			// false, true and NULL become 0, 1 and NULL.
			assertEquals("1,0;2,1;3,", rows("SELECT ID, " + f[1] + " FROM " + f[0] + " ORDER BY ID"));
			assertEquals("smallint," + f[2] + ",YES", column(f[0], f[1]));
		}
	}

	@Test
	public void addingModifiedTimeFillsSubServicesFromOrgs() throws Exception {
		// IAMServiceOrg holds orgs 300, 100 and 200 in that order; 300 is of type 2 and the others
		// of type 1. IAMServiceOrgSubService holds one row, id 1, for org 100, and its sequence
		// stands at 50.
		sql("DROP TABLE IF EXISTS IAMServiceOrgType, IAMServiceOrg, IAMServiceOrgSubService, SeqGenState",
				"CREATE TABLE IAMServiceOrgType (SERVICE_ORG_TYPE_AUTO_ID BIGINT, ORG_TYPE INT)",
				"CREATE TABLE IAMServiceOrg (SERVICE_ORG_AUTO_ID BIGINT, SERVICE_ORG_TYPE_AUTO_ID BIGINT, CREATED_BY BIGINT, IS_ENABLED BOOLEAN,"
						+ " MIGRATED_TO_ORG BOOLEAN, PARENT_ZAAID BIGINT, DIRECTORY_ZAAID BIGINT, IS_EXPOSED BOOLEAN, PARENT_ORG_TYPE INT,"
						+ " ENVIRONMENT INT, CREATED_TIME BIGINT, MODIFIED_TIME BIGINT)",
				"CREATE TABLE IAMServiceOrgSubService (SERVICE_ORG_SUB_SERV_AUTO_ID BIGINT, SERVICE_ORG_AUTO_ID BIGINT, SUB_ORG_TYPE INT,"
						+ " APP_ID VARCHAR(20), ZUID BIGINT, DESCRIPTION VARCHAR(20), ACCOUNT_STATUS INT, MIGRATED_TO_ORG BOOLEAN, PARENT_ZAAID BIGINT,"
						+ " DIRECTORY_ZAAID BIGINT, IS_EXPOSED BOOLEAN, PARENT_ORG_TYPE INT, ENVIRONMENT INT, CREATED_TIME BIGINT)",
				"CREATE TABLE SeqGenState (SEQNAME VARCHAR(100), CURRENTBATCHEND BIGINT)",
				"INSERT INTO IAMServiceOrgType VALUES (1, 10), (2, 20)",
				"INSERT INTO IAMServiceOrg VALUES (300, 2, 53, true, false, 7, 8, true, 3, 0, 1000, 2000),"
						+ " (100, 1, 51, false, true, NULL, 9, false, 4, 1, 1001, 2001), (200, 1, 52, true, NULL, 6, NULL, NULL, NULL, 2, 1002, 2002)",
				"INSERT INTO IAMServiceOrgSubService (SERVICE_ORG_SUB_SERV_AUTO_ID, SERVICE_ORG_AUTO_ID) VALUES (1, 100)",
				"INSERT INTO SeqGenState VALUES ('IAMServiceOrgSubService.SERVICE_ORG_SUB_SERV_AUTO_ID', 50), ('IAMServiceOrg.SERVICE_ORG_AUTO_ID', 400)");
		// Adding MODIFIED_TIME is expected to rebuild IAMServiceOrgSubService from IAMServiceOrg.
		UpgradeExample.run("INSTALL", "add", "IAMServiceOrgSubService", "MODIFIED_TIME", "BIGINT");
		// The old row is replaced by one row per org, with ids 1 to 3 in the orgs' insertion
		// order. SUB_ORG_TYPE is the ORG_TYPE of the org's type, so org 300 of type 2 gets 20.
		// ZUID is CREATED_BY, and ACCOUNT_STATUS is 1 for IS_ENABLED true and 0 for false. The
		// remaining org columns, MODIFIED_TIME included, are copied with their NULLs.
		assertEquals("1,300,20,NULL,53,,1,f,7,8,t,3,0,1000,2000;2,100,10,NULL,51,,0,t,,9,f,4,1,1001,2001;3,200,10,NULL,52,,1,,6,,,,2,1002,2002",
				rows("SELECT * FROM IAMServiceOrgSubService ORDER BY 1"));
		// The sub service sequence drops from 50 to 4, one past the last id given, while the org
		// sequence keeps 400.
		assertEquals("IAMServiceOrg.SERVICE_ORG_AUTO_ID,400;IAMServiceOrgSubService.SERVICE_ORG_SUB_SERV_AUTO_ID,4",
				rows("SELECT * FROM SeqGenState ORDER BY 1"));
	}

	@Test
	public void addingSubServiceIdToMembersTakesTheirOrgsSubService() throws Exception {
		sql("DROP TABLE IF EXISTS IAMServiceOrgSubService, IAMServiceOrgMember",
				"CREATE TABLE IAMServiceOrgSubService (SERVICE_ORG_SUB_SERV_AUTO_ID BIGINT, SERVICE_ORG_AUTO_ID BIGINT, MODIFIED_TIME BIGINT)",
				"CREATE TABLE IAMServiceOrgMember (MEMBER_ID INT, SERVICE_ORG_AUTO_ID BIGINT)",
				"INSERT INTO IAMServiceOrgSubService VALUES (1, 100, 0), (2, 200, 0)",
				"INSERT INTO IAMServiceOrgMember VALUES (1, 200), (2, 100), (3, 200)");
		// Each member is expected to take the id of the sub service with its SERVICE_ORG_AUTO_ID,
		// so org 200 gives 2 and org 100 gives 1.
		UpgradeExample.run("INSTALL", "add", "IAMServiceOrgMember", "SERVICE_ORG_SUB_SERV_AUTO_ID", "BIGINT");
		assertEquals("1,200,2;2,100,1;3,200,2", rows("SELECT * FROM IAMServiceOrgMember ORDER BY 1"));
	}

	@Test
	public void updateDDsClearsSubServicesOnlyWithoutModifiedTime() throws Exception {
		sql("DROP TABLE IF EXISTS IAMServiceOrgSubService", "CREATE TABLE IAMServiceOrgSubService (SERVICE_ORG_AUTO_ID BIGINT)",
				"INSERT INTO IAMServiceOrgSubService VALUES (1), (2)");
		// Without a MODIFIED_TIME column, every row is expected to be deleted.
		new IAMPostProcessor().updateDDs();
		assertEquals("0", rows("SELECT count(*) FROM IAMServiceOrgSubService"));
		sql("ALTER TABLE IAMServiceOrgSubService ADD MODIFIED_TIME BIGINT", "INSERT INTO IAMServiceOrgSubService VALUES (1, 0), (2, 0)");
		// Once the column exists, the rows are expected to stay.
		new IAMPostProcessor().updateDDs();
		assertEquals("2", rows("SELECT count(*) FROM IAMServiceOrgSubService"));
		sql("DROP TABLE IAMServiceOrgSubService");
		// With the table gone, updateDDs must not throw, which is all this call checks.
		new IAMPostProcessor().updateDDs();
	}
}
