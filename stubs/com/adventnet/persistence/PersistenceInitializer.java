// Stand-in for the host framework: settings come from Java system properties.
package com.adventnet.persistence;

public class PersistenceInitializer {
	/** DBName (postgres or mysql), DBUrl, DBUser and DBPassword; the defaults reach a local test database. */
	public static String getConfigurationValue(String name) {
		boolean mysql = "mysql".equals(System.getProperty("DBName"));
		switch (name) {
		case "DBName": return System.getProperty(name, "postgres");
		case "DBUrl": return System.getProperty(name, mysql ? "jdbc:mariadb://localhost:3306/iam" : "jdbc:postgresql://localhost:5432/iam");
		default: return System.getProperty(name, "iam");
		}
	}
}
