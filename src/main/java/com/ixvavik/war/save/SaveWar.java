/*
 * Captures and restores a whole game. Building records a PNG preview of the board and the game's
 * XML file name. It then collects the game, board view, interface view, replay, every territory
 * followed by its units, and the achievements, in that order. The restore passes rely on this
 * order, reading the first four rows by position and the last row as the achievements. The object
 * is written to disk with Java serialization, and reading accepts only the save classes and plain
 * int and byte arrays.
 */
package com.ixvavik.war.save;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.board.Territory;
import com.ixvavik.war.game.Faction;
import com.ixvavik.war.game.Game;
import com.ixvavik.war.ui.ReinforceBar;
import com.ixvavik.war.unit.Unit;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SaveWar extends Save {
	
	/* constants */
	private static final long serialVersionUID = 4529543118538528439L;
	/* directory info */
	public static final String SAVE_DIR = "/Android/data/com.ixvavik.war/save/";
	public static final String SAVE_FILE_EXT = ".war";
	/* save objects */
	public static final int SAVE_OBJ_TERRITORY = 0;
	public static final int SAVE_OBJ_UNIT = 1;
	
	/* fields */
	private byte[] mPreview;
	private String mXMLFile;
	
	/* getters */
	public String getXMLFile() { return mXMLFile; }
	
	/* construction */
	@Override
	public void buildSaveables(List<Saveable> saveables) {
		/* preview and xml pointer */
		BoardImage bi = GameActivity.getBoardView().getBoardImage();
		bi.make();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// The preview is kept as PNG bytes in a field, so it is serialized with the save; fromFile
		// decodes it for the listener.
		bi.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, stream);
		mPreview = stream.toByteArray();
		mXMLFile = GameActivity.getGame().getXMLFile();
		/* saveable objects */
		saveables.add(GameActivity.getGame());
		saveables.add(GameActivity.getBoardView());
		saveables.add(GameActivity.getInterfaceView());
		saveables.add(GameActivity.getGame().getReplay());
		buildTerritorySaveables(saveables);
		saveables.add(GameActivity.getGameActivity().getAchievements());
	}
	
	/* construction */
	private void buildTerritorySaveables(List<Saveable> saveables) {
		Territory[] territories = GameActivity.getGame().getBoard().getTerritories();
		for(Territory t : territories) {
			saveables.add(t);
			List<Unit> units = t.getUnits();
			for(Unit u : units) {
				saveables.add(u);
			}
		}
	}
	
	/* retrieving data */
	@Override
	protected void restore(int[][] data) {
		// Restores in three passes over the same rows. Pass 0 restores the territories, and pass 1
		// creates each unit in its last territory. Pass 2 restores the game, the views, the
		// replay, the second part of each unit and the achievements. The map carries each unit's
		// read offset from pass 1 to pass 2.
		Map<Unit, Integer> unitEndPoints = new HashMap<Unit, Integer>();
		restore(data, 0, unitEndPoints);
		restore(data, 1, unitEndPoints);
		restore(data, 2, unitEndPoints);
		Log.v("war", "unit ID NEXT save = "+Unit.NEXT_ID);
		unitEndPoints.clear();
		// A game saved during the income stage resumes at the stage after it.
		if(GameActivity.getGame().getCurrentStage() == Game.STAGE_INCOME) {
			GameActivity.getGame().setNextStage();
		}
	}
	private void restore(int[][] data, int pass, Map<Unit, Integer> unitEndPoints) {
		int d = 0;
		if(pass==2) {
			GameActivity.getGame().onRestore(data[d],0);
		}
		d++;
		if(pass==2) {
			GameActivity.getBoardView().onRestore(data[d],0);
		}
		d++;
		if(pass==2) {
			GameActivity.getInterfaceView().onRestore(data[d],0);
		}
		d++;
		if(pass==2) {
			GameActivity.getGame().getReplay().onRestore(data[d],0);
		}
		d++;
		// Stops before the last row, which holds the achievements.
		while(d < data.length-1) {
			int obj = data[d][0];
			int id = data[d][1];
			if(obj == SAVE_OBJ_TERRITORY && pass == 0) {
				GameActivity.getGame().getBoard().getTerritory(id).onRestore(data[d],0);
			}
			if(obj == SAVE_OBJ_UNIT && pass > 0) {
				restoreUnit(id, data[d], pass, unitEndPoints);
			}
			d++;
		}
		if(pass == 2) {
			GameActivity.getGameActivity().getAchievements().onRestore(data[d],0);
		}
		d++;
	}
	private void restoreUnit(int unitID, int[] data, int pass, Map<Unit, Integer> unitEndPoints) {
		int type = data[2];
		if(pass==1) {
			// data[2] holds the unit type and data[3] holds the index of its faction in
			// Game.FACTIONS.
			Unit u = ReinforceBar.newUnit(Game.FACTIONS[data[3]], type, unitID);
			int ep = u.onRestore(data, 0);
			boolean rein = u.isReinforcement();
			// The reinforcement flag is held off while the unit joins its last territory and put
			// back afterwards; reinforcements also go into the board view's new-unit list.
			u.setReinforcement(false);
			u.getLastTerritory().addUnit(u);
			u.setReinforcement(rein);
			if(u.isReinforcement()) {
				GameActivity.getBoardView().getNewUnits().add(u);
			}
			unitEndPoints.put(u, ep);
		}
		if(pass==2) {
			Unit u = GameActivity.getGame().getBoard().getUnit(unitID);
			// Pass two resumes reading at the offset where pass one's onRestore stopped.
			u.onRestorePassTwo(data, unitEndPoints.get(u));
			// Keeps NEXT_ID above every restored ID; after units 3 and 7 it is at least 8.
			if(u.getID() >= Unit.NEXT_ID) {
				Unit.NEXT_ID = u.getID()+1;
			}
			Log.v("war", "restoreUnit["+pass+", "+unitID+"] -> "+u);
		}
	}
	
	/* file i/o */
	public static SaveWar fromFile(File file, BitmapListener bl) 
			throws IOException, ClassNotFoundException {
		Log.v("war", "load: "+file.getName());
		/* open the input stream */
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	        throw new IOException("media unavailable");
	    }
		InputStream in = new FileInputStream(file);
		/* read the save file, closing the input stream whatever happens */
		SaveWar saveGame;
		try {
			ObjectInput oin = new ObjectInputStream(new BufferedInputStream(in)) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// Only SaveWar, Save, int[][], int[] and byte[] may appear in the stream; any
					// other class name stops the read with InvalidClassException.
					if(!isSaveClass(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "unexpected class in save file");
					}
					return super.resolveClass(desc);
				}
			};
			saveGame = (SaveWar) oin.readObject();
		} finally {
			in.close();
		}
		/* create the bitmap if the listener is not null */
		if(bl != null) {
			// The preview is decoded only when a listener is given.
			Bitmap preview = BitmapFactory.decodeByteArray(saveGame.mPreview, 0, saveGame.mPreview.length);
			bl.onBitmapLoad(saveGame, preview);
		}
		/* return save war file */
		return saveGame;
	}
	private static boolean isSaveClass(String name) {
		return name.equals(SaveWar.class.getName())
				|| name.equals(Save.class.getName())
				|| name.equals(int[][].class.getName())
				|| name.equals(int[].class.getName())
				|| name.equals(byte[].class.getName());
	}
	public static void toFile(File path, SaveWar save) throws IOException {
		Log.v("war", "save: "+path.getName());
		/* open the output stream */
	    if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	        throw new IOException("media unavailable");
	    }
	    File dir = path.getParentFile();
		// Creates the save folder on first use.
		dir.mkdirs();
		OutputStream out = new FileOutputStream(path);
		ObjectOutput oout = new ObjectOutputStream(new BufferedOutputStream(out));
		/* write the file, closing the output stream whatever happens */
		try {
			oout.writeObject(save);
		} finally {
			// Closing the object stream also closes the file stream beneath it.
			oout.close();
		}
	}
	public static void clearSaveDirectory() throws IOException {
		Log.v("war", "clearSaveDirectory");
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	        throw new IOException("media unavailable");
	    }
	    File savePath = new File(Environment.getExternalStorageDirectory(), SAVE_DIR);
	    if(savePath.exists()) {
	    	// listFiles returns null on an I/O error, hence the check; only .war files are
	    	// deleted.
	    	File[] saves = savePath.listFiles(SAVE_FILTER);
	    	if(saves != null) {
	    		for(File f : saves) {
	    			f.delete();
	    		}
	    	}
	    }
	}
	public static final FilenameFilter SAVE_FILTER = new FilenameFilter() {
	    @Override
		public boolean accept(File dir, String filename)
	    { return filename.endsWith(SAVE_FILE_EXT); }
	};
	
	/* static interface */
	public static interface BitmapListener {
		public void onBitmapLoad(SaveWar save, Bitmap preview);
	}
	
	/* converters */
	public static boolean fromValue(int value) {
		// Any value other than 1 reads as false.
		return value == 1;
	}
	public static int getValue(boolean value) {
		return (value)? 1 : 0;
	}
	/**
	 * All three getID overloads store a null object as -1.
	 */
	public static int getID(Faction faction) {
		return (faction==null)? -1 : faction.getID();
	}
	public static int getID(Territory territory) {
		return (territory==null)? -1 : territory.getID();
	}
	public static int getID(Unit unit) {
		return (unit==null)? -1 : unit.getID();
	}
	
}
