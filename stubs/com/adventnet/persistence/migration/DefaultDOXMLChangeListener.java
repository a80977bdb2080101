// Stand-in for the host framework: its default DO XML change listener, which does nothing here.
package com.adventnet.persistence.migration;

public class DefaultDOXMLChangeListener {
}
