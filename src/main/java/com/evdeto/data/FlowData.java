/*
 * Empty common base of the flow-state classes; the subclasses declare every field.
 */
package com.evdeto.data;

public class FlowData {
	public FlowData() {

	}
}
