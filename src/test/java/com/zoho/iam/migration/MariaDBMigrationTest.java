/*
 * Runs the same jobs against MariaDB, reached by setting the DBName system property to mysql, and
 * reuses IAMMigrationTest's static helpers. The property is set before each test and cleared
 * after, so a PostgreSQL test later in the same JVM sees it unset again. The employee count change
 * is expected to end converted with the query non-executable. The SAML flag is expected to be left
 * alone.
 */
package com.zoho.iam.migration;

import static com.zoho.iam.migration.IAMMigrationTest.column;
import static com.zoho.iam.migration.IAMMigrationTest.pre;
import static com.zoho.iam.migration.IAMMigrationTest.rows;
import static com.zoho.iam.migration.IAMMigrationTest.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.persistence.migration.UpgradeExample;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The branches for databases other than PostgreSQL, on MariaDB as DBName mysql. */
public class MariaDBMigrationTest {
	@Before
	public void useMariaDB() {
		System.setProperty("DBName", "mysql");
	}

	@After
	public void usePostgres() {
		System.clearProperty("DBName");
	}

	@Test
	public void employeeCountRunsTheGeneratedAlter() throws Exception {
		sql("DROP TABLE IF EXISTS IAMServiceOrgKYC, IAMServiceOrgSubService", "CREATE TABLE IAMServiceOrgKYC (ID INT, EMPLOYEE_COUNT VARCHAR(20))",
				"INSERT INTO IAMServiceOrgKYC VALUES (1, '12'), (2, '7')");
		assertFalse(UpgradeExample.run("INSTALL", "modify", "IAMServiceOrgKYC", "EMPLOYEE_COUNT", "INTEGER", "-1", "true").isExecutable());
		// Sorted as integers the values give 7;12 rather than text order 12;7, so both values
		// survived the type change.
		assertEquals("7;12", rows("SELECT EMPLOYEE_COUNT FROM IAMServiceOrgKYC ORDER BY 1"));
		// MariaDB reports the type as int and the default as a bare -1, where PostgreSQL gives
		// '-1'::integer.
		assertEquals("int,-1,YES", column("IAMServiceOrgKYC", "EMPLOYEE_COUNT"));
	}

	@Test
	public void samlFlagIsLeftToTheHost() throws Exception {
		sql("DROP TABLE IF EXISTS IAMAccountAuthSAML", "CREATE TABLE IAMAccountAuthSAML (ID INT, IS_NEW_SAML_CONFIG SMALLINT NOT NULL DEFAULT 0)",
				"INSERT INTO IAMAccountAuthSAML VALUES (1, 0), (2, 2)");
		// On PostgreSQL the same UNINSTALL converts the flag. Here only the pre step runs, and it
		// is expected to leave the query executable, the column SMALLINT NOT NULL and the value 2
		// untouched.
		assertTrue(pre("UNINSTALL", "modify", "IAMAccountAuthSAML", "IS_NEW_SAML_CONFIG", "BOOLEAN", "false", "true").isExecutable());
		assertEquals("smallint,0,NO", column("IAMAccountAuthSAML", "IS_NEW_SAML_CONFIG"));
		assertEquals("1,0;2,2", rows("SELECT * FROM IAMAccountAuthSAML ORDER BY 1"));
	}
}
