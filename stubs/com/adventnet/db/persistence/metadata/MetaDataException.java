// Stand-in for the host framework: a failure to read a table's definition.
package com.adventnet.db.persistence.metadata;

public class MetaDataException extends Exception {
	public MetaDataException(Throwable cause) {
		super(cause);
	}
}
