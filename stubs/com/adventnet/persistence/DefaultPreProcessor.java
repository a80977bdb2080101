// Stand-in for the host framework: its default pre-processing, which does nothing here.
package com.adventnet.persistence;

public class DefaultPreProcessor {
}
