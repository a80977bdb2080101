/*
 * Inherits all behaviour from DefaultPreProcessor, adding none of its own.
 */
package com.zoho.iam.migration;

import com.adventnet.persistence.DefaultPreProcessor;

public class IAMPreProcessor extends DefaultPreProcessor {}
