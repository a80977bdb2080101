/*
 * Inherits all behaviour from DefaultDOXMLChangeListener, adding none of its own.
 */
package com.zoho.iam.migration;

import com.adventnet.persistence.migration.DefaultDOXMLChangeListener;

public class IAMDOXMLChangeListener extends DefaultDOXMLChangeListener {}
