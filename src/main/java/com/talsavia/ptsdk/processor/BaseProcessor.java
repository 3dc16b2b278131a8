/*
 * Callers set codes and request on a processor, then call process to get an event batch.
 */
package com.talsavia.ptsdk.processor;

import com.talsavia.ptsdk.core.state.ControlEvent;
import com.talsavia.ptsdk.core.state.InputEventBatch;

public abstract class BaseProcessor {
	public short[] codes;
	public ControlEvent request;

	public abstract InputEventBatch process();
}
