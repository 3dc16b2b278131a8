package com.talsavia.ptsdk.core;

import com.talsavia.ptsdk.processor.BaseProcessor;

/**
 * values[0] is the gamepad code and values[1] the kind that picked processor; positions are
 * already in pixels.
 */
public class MappingEntry {
	public BaseProcessor processor;
	public short[] values;
}
