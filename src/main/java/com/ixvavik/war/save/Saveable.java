/*
 * Contract for writing an object as ints and reading it back from an offset.
 */
package com.ixvavik.war.save;

import java.util.List;

public interface Saveable {

	public void onSave(List<Integer> data);
	
	public int onRestore(int[] data, int offset);
	
}
