/*
 * Builds a Board from an XML asset by streaming its tags through a pull parser. Territories,
 * neutrals and cities are collected into lists as they appear. Link targets, canal IDs and control
 * points are kept in lists indexed in step with the territory list, because links name territory
 * IDs that may only appear later; they are turned into Link objects once the document ends. Link,
 * control and point tags attach to the most recently read territory, so they must follow it in the
 * file. After linking, fighters are landed on carriers, and each faction's credits and income are
 * set from the land it owns.
 */
package com.ixvavik.war.board;

import android.content.res.AssetManager;
import android.graphics.PointF;
import android.util.Xml;

import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.game.Faction;
import com.ixvavik.war.game.Game;
import com.ixvavik.war.unit.Battleship;
import com.ixvavik.war.unit.Bomber;
import com.ixvavik.war.unit.Carrier;
import com.ixvavik.war.unit.Destroyer;
import com.ixvavik.war.unit.Fighter;
import com.ixvavik.war.unit.Infantry;
import com.ixvavik.war.unit.Submarine;
import com.ixvavik.war.unit.Tank;
import com.ixvavik.war.unit.Transport;
import com.ixvavik.war.unit.Unit;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BoardReader {
	/**
	 * Every attribute is read under this namespace.
	 */
	private static final String NAMESPACE = "war";
	
	/**
	 * The mode is set by the most recent land, neutral or water start tag and decides how a
	 * following territory tag is parsed.
	 */
	private static final int MODE_NONE = 0;
	private static final int MODE_LAND = 1;
	private static final int MODE_NEUTRAL = 2;
	private static final int MODE_WATER = 3;
	
	private static final int UNIT_POINT_SHIFT_X = 0;
	private static final int UNIT_POINT_SHIFT_Y = 0;
	
	/**
	 * Every coordinate in the file is multiplied by this and truncated to an int, so centerx 150
	 * becomes 300.
	 */
	private static final float BOARD_SCALE = 2f;
	
	public static Board readBoard(Game game, AssetManager aManager, String asset) throws XmlPullParserException, IOException {
		List<Territory> tList = new ArrayList<Territory>();
		List<Neutral> nList = new ArrayList<Neutral>();
		List<City> cList = new ArrayList<City>();
		
		List<List<Integer>> workingLinks = new ArrayList<List<Integer>>();
		List<List<List<String>>> workingCanals = new ArrayList<List<List<String>>>();
		List<List<List<PointF>>> workingControlPoints = new ArrayList<List<List<PointF>>>();
		List<PointF> workingPoints = new ArrayList<PointF>();
		
		InputStream is = aManager.open(asset);

		XmlPullParser xpp = Xml.newPullParser();
		xpp.setInput(is, null);
		
		int mode = MODE_NONE;
		// Set once the first neutral is read; after that, closing territory tags no longer hand
		// collected unit points to the last territory, so playable territories are expected before
		// neutrals.
		boolean donePlayableTerritories = false;
		for(int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
            if(eventType == XmlPullParser.START_TAG) {
            	
            		if(xpp.getName().equals("land")) {
            			mode = MODE_LAND;
            		} else if(xpp.getName().equals("neutral")) {
            			mode = MODE_NEUTRAL;
            		} else if(xpp.getName().equals("water")) {
            			mode = MODE_WATER;
            		} else if(xpp.getName().equals("territory")) {
            			if(mode == MODE_NEUTRAL) {
            				parseNeutral(nList, xpp);
            				donePlayableTerritories = true;
            			} else {
            				// Each added territory gets empty link, canal and control lists at the
            				// same index, which keeps those lists aligned with tList.
            				parseTerritory(tList, xpp, mode == MODE_WATER);
	            			workingLinks.add(new ArrayList<Integer>());
	            			workingCanals.add(new ArrayList<List<String>>());
	            			workingControlPoints.add(new ArrayList<List<PointF>>());
            			}
            		} else if(xpp.getName().equals("link")) {
            			// Goes to the last territory read; a link tag before any territory would
            			// index -1.
            			parseLink(workingLinks.get(tList.size()-1), workingCanals.get(tList.size()-1), workingControlPoints.get(tList.size()-1), xpp);
            		} else if(xpp.getName().equals("control")) {
            			List<Integer> tLinks = workingLinks.get(tList.size()-1);
            			// A control point belongs to the most recent link of the most recent
            			// territory.
            			parseControl(workingControlPoints.get(tList.size()-1).get(tLinks.size()-1), xpp);
            		} else if(xpp.getName().equals("point")) {
            			// Unit points pile up here until the enclosing territory closes.
            			parseUnitPoint(workingPoints, xpp);
            		} else if(xpp.getName().equals("city")) {
            			parseCity(cList, tList, xpp);
            		} else if(xpp.getName().equals("ipc")) {
            		} else if(xpp.getName().equals("unit")) {
            			parseUnit(tList, xpp);
            		}
            		
            } else if(eventType == XmlPullParser.END_TAG) {
            	if(xpp.getName().equals("territory")) {
            		if(!donePlayableTerritories) {
            			// The collected points go to the territory that just closed, and the list
            			// is cleared for the next one.
            			Territory currentTerritory = tList.get(tList.size()-1);
            			currentTerritory.setPoints(workingPoints.toArray(new PointF[workingPoints.size()]));
            			workingPoints.clear();
        			}
            	}
            }
        }
		
		is.close();
		
		// Runs only after parsing, when every territory exists and every target ID can be
		// resolved.
		mapLinks(workingLinks, workingCanals, workingControlPoints, tList);
		
		// Fighters are landed after all units are placed and links are set; credits are then set
		// from final ownership.
		loadCarriers(tList);
		
		setStartingCredits(tList);
		
		Board returnBoard = new Board();
		
		returnBoard.setTerritories(tList.toArray(new Territory[tList.size()]));
		returnBoard.setNeutrals(nList.toArray(new Neutral[nList.size()]));
		returnBoard.setCities(cList.toArray(new City[cList.size()]));
		
		return returnBoard;
	}
	
	/**
	 * Credits start equal to income: a faction owning land worth 10 and 5 starts with 15 of each.
	 */
	private static void setStartingCredits(List<Territory> tList) {
		for(Faction f : Game.FACTIONS) {
			int income = countIncome(tList, f);
			f.setIncome(income);
			f.setCredits(income);
		}
	}

	private static int countIncome(List<Territory> tList, Faction f) {
		int sum = 0;
		
		for(Territory t : tList) {
			if(t.isWater()) continue;
			
			if(t.getCurrentFaction() == f) sum += t.getIncome();
		}
		
		return sum;
	}

	/**
	 * The territory's index is its position in tList, separate from its file ID, and allegiance
	 * indexes Game.FACTIONS; a missing numeric attribute makes parseInt throw
	 * NumberFormatException.
	 */
	private static void parseTerritory(List<Territory> tList,
			XmlPullParser xpp, boolean isWater) {
		Territory t = new Territory(xpp.getAttributeValue(NAMESPACE, "name"),
				new PointF((int)(Integer.parseInt(xpp.getAttributeValue(NAMESPACE, "centerx"))*BOARD_SCALE),
						(int)(Integer.parseInt(xpp.getAttributeValue(NAMESPACE, "centery"))*BOARD_SCALE)),
				Integer.parseInt(xpp.getAttributeValue(NAMESPACE, "id")),
				tList.size(),
				isWater,
				Boolean.parseBoolean(xpp.getAttributeValue(NAMESPACE, "airOnly")),
				Integer.parseInt(xpp.getAttributeValue(NAMESPACE, "income")),
				Game.FACTIONS[Integer.parseInt(xpp.getAttributeValue(NAMESPACE, "allegiance"))],
				Boolean.parseBoolean(xpp.getAttributeValue(NAMESPACE, "factory")));
		
		tList.add(t);
	}
	
	/**
	 * Each link gets its own empty control-point list so later control tags can append to it; a
	 * canal value such as "12|40" is split into "12" and "40", and a missing one leaves the list
	 * empty.
	 */
	private static void parseLink(List<Integer> tLinks, List<List<String>> cLinks, List<List<PointF>> cPoints, XmlPullParser xpp) {
		tLinks.add(Integer.parseInt(xpp.getAttributeValue(NAMESPACE, "target")));
		cPoints.add(new ArrayList<PointF>());
		List<String> canalList = new ArrayList<String>();
		cLinks.add(canalList);
		
		String canals = xpp.getAttributeValue(NAMESPACE, "canal");
		
		if(canals != null) {
		
			String[] canalSplit = canals.split("\\|");
		
			for(String canalID : canalSplit) {
				canalList.add(canalID);
			}
		}
	}
	
	private static void parseControl(List<PointF> cPoints, XmlPullParser xpp) {
		PointF p = new PointF((int)(Integer.parseInt(xpp.getAttributeValue(NAMESPACE, "x"))*BOARD_SCALE),
				(int)(Integer.parseInt(xpp.getAttributeValue(NAMESPACE, "y"))*BOARD_SCALE));
		
		cPoints.add(p);
	}
	
	private static void parseUnitPoint(List<PointF> points, XmlPullParser xpp) {
		PointF p = new PointF((int)(Integer.parseInt(xpp.getAttributeValue(NAMESPACE, "x"))*BOARD_SCALE+UNIT_POINT_SHIFT_X),
				(int)(Integer.parseInt(xpp.getAttributeValue(NAMESPACE, "y"))*BOARD_SCALE+UNIT_POINT_SHIFT_Y));
		
		points.add(p);
	}
	
	private static void parseNeutral(List<Neutral> nList, XmlPullParser xpp) {
		Neutral n = new Neutral(xpp.getAttributeValue(NAMESPACE, "name"),
				new PointF((int)(Integer.parseInt(xpp.getAttributeValue(NAMESPACE, "centerx"))*BOARD_SCALE),
						(int)(Integer.parseInt(xpp.getAttributeValue(NAMESPACE, "centery"))*BOARD_SCALE)));
		
		nList.add(n);
	}
	
	/**
	 * The parent is looked up among territories read so far, so a city must follow its parent;
	 * each city adds one to its parent's current faction's city count, and capital="true" makes it
	 * that faction's capital.
	 */
	private static void parseCity(List<City> cList, List<Territory> tList, XmlPullParser xpp) {
		City c = new City(xpp.getAttributeValue(NAMESPACE, "name"),
				new PointF((int)(Integer.parseInt(xpp.getAttributeValue(NAMESPACE, "centerx"))*BOARD_SCALE),
						(int)(Integer.parseInt(xpp.getAttributeValue(NAMESPACE, "centery"))*BOARD_SCALE)),
				lookupTerritory(tList, Integer.parseInt(xpp.getAttributeValue(NAMESPACE, "parentid"))));
		
		cList.add(c);
		
		Faction currentFaction = c.getParent().getCurrentFaction();
		currentFaction.setCityCount(c.getParent().getCurrentFaction().getCityCount()+1);
		if(Boolean.parseBoolean(xpp.getAttributeValue(NAMESPACE, "capital"))) currentFaction.setCapital(c);
	}
	
	private static void parseStartingCredit(XmlPullParser xpp) {
		int allegiance = Integer.parseInt(xpp.getAttributeValue(NAMESPACE, "allegiance"));
		int amount = Integer.parseInt(xpp.getAttributeValue(NAMESPACE, "amount"));
		
		Game.FACTIONS[allegiance].setCredits(amount);
		Game.FACTIONS[allegiance].setIncome(amount);
	}
	
	/**
	 * Units are placed only for a new game, and for an online game only when it asks to populate
	 * the board.
	 */
	private static void parseUnit(List<Territory> tList, XmlPullParser xpp) {
		if(!GameActivity.getGameActivity().isNewGame()
			|| (GameActivity.getGameActivity().isGameOnline()
					&& !GameActivity.getGameActivity().getGameOnline().shouldPopulateBoard())) return;
		
		Territory parent = lookupTerritory(tList, Integer.parseInt(xpp.getAttributeValue(NAMESPACE, "parentid")));
		
		int type = Integer.parseInt(xpp.getAttributeValue(NAMESPACE, "type"));
		
		int amount = Integer.parseInt(xpp.getAttributeValue(NAMESPACE, "amount"));
		
		// Fetched once per unit tag, so every unit from one tag is placed at the same point.
		PointF location = parent.getNextPoint();
		
		for(int i=0; i<amount; i++) {
			// An unknown type yields null, and nothing is added or positioned for it.
			Unit newUnit = createUnit(type, parent, Game.FACTIONS[Integer.parseInt(xpp.getAttributeValue(NAMESPACE, "allegiance"))]);
		
			if(newUnit != null) {
				newUnit.setLocation(location.x, location.y);
				newUnit.setReinforcement(false);
			}
		}
	}
	
	/**
	 * Each known type gets a fresh ID from Unit.nextID() and is added to the parent; the default
	 * case returns before anything is added.
	 */
	private static Unit createUnit(int type, Territory parent, Faction faction) {
		Unit newUnit;
		switch(type) {
		case Unit.TYPE_INFANTRY:
			newUnit = new Infantry(Unit.nextID(), parent, faction);
			break;
		case Unit.TYPE_TANK:
			newUnit = new Tank(Unit.nextID(), parent, faction);
			break;
		case Unit.TYPE_FIGHTER:
			newUnit = new Fighter(Unit.nextID(), parent, faction);
			break;
		case Unit.TYPE_BOMBER:
			newUnit = new Bomber(Unit.nextID(), parent, faction);
			break;
		case Unit.TYPE_SUBMARINE:
			newUnit = new Submarine(Unit.nextID(), parent, faction);
			break;
		case Unit.TYPE_TRANSPORT:
			newUnit = new Transport(Unit.nextID(), parent, faction);
			break;
		case Unit.TYPE_DESTROYER:
			newUnit = new Destroyer(Unit.nextID(), parent, faction);
			break;
		case Unit.TYPE_CARRIER:
			newUnit = new Carrier(Unit.nextID(), parent, faction);
			break;
		case Unit.TYPE_BATTLESHIP:
			newUnit = new Battleship(Unit.nextID(), parent, faction);
			break;
		default:
			return null;
		}
		
		parent.addUnit(newUnit);
		
		return newUnit;		
	}
	
	private static Territory lookupTerritory(List<Territory> tList, int id) {
		for (Territory t : tList) {
			if(t.getID() == id) return t;
		}
		return null;
	}
	
	/**
	 * An empty ID list gives null rather than an empty array, which Link.canTravel treats as no
	 * restriction.
	 */
	private static Territory[] lookupCanals(List<Territory> tList, List<String> cIDs) {
		Territory[] returnArray;
		if(cIDs.size() == 0) returnArray = null;
		else {
			returnArray = new Territory[cIDs.size()];
			for(int i=0; i<returnArray.length; i++) {
				returnArray[i] = lookupTerritory(tList, Integer.parseInt(cIDs.get(i)));
			}
		}
		return returnArray;
	}
	
	/**
	 * i indexes the territory and j its link; a target ID that matches no territory leaves the
	 * link's territory null.
	 */
	private static void mapLinks(List<List<Integer>> workingLinks, List<List<List<String>>> workingCanals, List<List<List<PointF>>> workingControlPoints, List<Territory> tList) {
		for(int i=0; i<workingLinks.size(); i++) {
			Link[] links = new Link[workingLinks.get(i).size()];
			for(int j=0; j<links.length; j++) {
				links[j] = new Link(lookupTerritory(tList, workingLinks.get(i).get(j)),
										lookupCanals(tList, workingCanals.get(i).get(j)),
										workingControlPoints.get(i).get(j).toArray(new PointF[workingControlPoints.get(i).get(j).size()]));
			}
			tList.get(i).setLinks(links);
		}
	}
	
	private static void loadCarriers(List<Territory> tList) {
		for(Territory t : tList) {
			Unit[] allUnits = null;
			// The loop walks a copy taken under the unit list's lock rather than the live list.
			synchronized(t.getUnits()) {
				allUnits = t.getUnits().toArray(new Unit[t.getUnits().size()]);
			}
			for(Unit u : allUnits) {
				// fighters starting at sea are landed on a carrier
				if(u.getType() == Unit.TYPE_FIGHTER) {
					// A fighter is landed only when the territory yields a carrier for it;
					// otherwise it stays where it is.
					Carrier c = t.getCarrier(u, true, true);
					if(c != null) c.landUnit(u);
				}
			}
		}
	}
}
