/*
 * Base class for a serializable save. build asks the subclass for its saveables in order and
 * stores each one's output as a row of ints. restore checks the file version and then hands the
 * rows back to the subclass.
 */
package com.ixvavik.war.save;

import com.ixvavik.war.game.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class Save implements Serializable {

	/* static fields */
	private static final long serialVersionUID = -5344135358613052458L;
	public static final int FILE_VERSION = 0;
	
	/* fields */
	private int mFileVersion = FILE_VERSION;
	private int[][] mItems;
	
	/* getters */
	public int getItemDataCount() {
		// Gives the total number of ints across all rows; rows of 3 and 5 give 8.
		int count = 0;
		for(int i = 0; i < mItems.length; i++) {
			for(int j = 0; j < mItems[i].length; j++) {
				count++;
			}
		}
		return count;
	}
	public int[] getItem(int i) {
		return mItems[i];
	}
	
	/* building data */
	public void build() {
		List<Saveable> saveables = new ArrayList<Saveable>();
		buildSaveables(saveables);
		mItems = new int[saveables.size()][];
		// One list is reused for every saveable and is cleared once that saveable's row is taken.
		List<Integer> data = new ArrayList<Integer>();
		for(int i = 0; i < mItems.length; i++) {
			saveables.get(i).onSave(data);
			mItems[i] = Util.toIntArray(data);
			data.clear();
		}
		saveables.clear();
	}
	protected void buildSaveables(List<Saveable> saveables) {}
	
	/* restoring data */
	public void restore() throws SaveVersionException {
		// A save written with a different FILE_VERSION is rejected before any data is read.
		if(mFileVersion != FILE_VERSION) {
			throw new SaveVersionException(mFileVersion);
		} else {
			restore(mItems);
		}
	}
	protected void restore(int[][] data) {}
	
	/* exception */
	public static class SaveVersionException extends Exception {
		private static final long serialVersionUID = 4529543118538528439L;
		public SaveVersionException(int version) {
			super("invalid save file :: file version = "+version);
		}
	}
}
