// Stand-in for the host framework: its update of the data dictionaries does nothing here.
package com.adventnet.persistence;

public class DefaultPostProcessor {
	public void updateDDs() throws Exception {
	}
}
