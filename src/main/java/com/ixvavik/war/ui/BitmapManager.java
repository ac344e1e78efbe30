/*
 * Loads the game's drawables into in-memory Bitmap arrays and hands them out by index. Static int
 * tables list the resource ids. The public index constants are numbered by counters in declaration
 * order, so each constant must sit at the same position as its resource in the matching table.
 * Loading is split across init, initUIScaled and loadMapTiles, and each decoded bitmap reports one
 * step to the ResourceLoader, so getLoadingStepCount matches the total work. Getters only index
 * the arrays: each needs its group loaded first, and each fails after destroy, which recycles
 * every group and clears the references.
 */
package com.ixvavik.war.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;

import com.ixvavik.war.R;
import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.app.ResourceLoader;
import com.ixvavik.war.app.WarSettings;

/**
 * Owns every loaded bitmap until destroy is called. Callers receive shared Bitmap references, so
 * they must not recycle what a getter returns.
 */
public class BitmapManager {
	public static final int MAP_TILE_WIDTH = 75;
	public static final int MAP_TILE_HEIGHT = 1600;
	/**
	 * Only MAP_TILE_COUNTX drives loading here. loadMapTiles decodes exactly this many tiles in a
	 * single row, and getLoadingStepCount counts one step per tile.
	 */
	public static final int MAP_TILE_COUNTX = 48;
	public static final int MAP_TILE_COUNTY = 1;
	
	/**
	 * Filled by loadMapTiles and indexed 0 to MAP_TILE_COUNTX - 1 in getMapTile, in the same order
	 * as the numbered tile resources.
	 */
	private Bitmap[] mTileImages;
	/**
	 * Parallel to ASSET_RES and indexed by the ASSET_ constants. Filled by init.
	 */
	private Bitmap[] mAssets;
	/**
	 * Parallel to UI_RES and indexed by the UI_ constants. Filled only by initUIScaled, so init
	 * alone leaves it null.
	 */
	private Bitmap[] mUI;
	/**
	 * Parallel to DICE_RES. Read through getDice, which applies the per-type offset.
	 */
	private Bitmap[] mDice;
	/**
	 * Parallel to PIECE_RES, which holds five faction variants per unit type. Read through
	 * getPiece.
	 */
	private Bitmap[] mPieces;
	/**
	 * Parallel to SELECTION_RES and SELECTION_LOCATION, indexed by territory.
	 */
	private Bitmap[] mSelection;
	
	/**
	 * Static initializers run in textual order, so each ASSET_ constant below takes the next
	 * integer from 0 upward. After class initialization, A holds the number of asset constants. A
	 * constant inserted here must also be inserted at the same position in ASSET_RES, or every
	 * later index points at the wrong image.
	 */
	public static int A = 0;
	/**
	 * The five faction icons must stay consecutive in this order, because getFactionIcon adds the
	 * faction number to ASSET_ICON_RUSSIA. For example, faction 2 gives index 2, which is
	 * icon_allegiance_uk.
	 */
	public static final int ASSET_ICON_RUSSIA 					= A++;
	public static final int ASSET_ICON_GERMANY 				= A++;
	public static final int ASSET_ICON_UK 						= A++;
	public static final int ASSET_ICON_JAPAN 					= A++;
	public static final int ASSET_ICON_USA 						= A++;
	public static final int ASSET_PIECE_COUNT 					= A++;
	public static final int ASSET_PIECE_SELECT					= A++;
	public static final int ASSET_ICON_CITY 					= A++;
	public static final int ASSET_ICON_CITY_VICTORY 			= A++;
	public static final int ASSET_ICON_BLITZ					= A++;
	public static final int ASSET_ICON_WARNING					= A++;
	public static final int ASSET_ICON_WARNING_BIG				= A++;
	public static final int ASSET_ICON_ERROR					= A++;
	public static final int ASSET_ICON_ERROR_BIG				= A++;
	public static final int ASSET_ICON_RECYCLE					= A++;
	public static final int ASSET_ICON_WARNING_COMBAT			= A++;
	public static final int ASSET_ICON_ERROR_COMBAT				= A++;
	public static final int ASSET_ICON_WARNING_LANDING			= A++;
	public static final int ASSET_ICON_ERROR_LANDING			= A++;
	public static final int ASSET_ICON_ERROR_GENERAL			= A++;
	public static final int ASSET_ICON_STAR						= A++;
	public static final int ASSET_ATTACK_INDICATOR				= A++;
	public static final int ASSET_ATTACK_INDICATOR_OPTIONAL		= A++;
	public static final int ASSET_ATTACK_INDICATOR_BIG			= A++;
	public static final int ASSET_ATTACK_INDICATOR_OPTIONAL_BIG	= A++;
	public static final int ASSET_TARGET_BASE					= A++;
	public static final int ASSET_TARGET_ARROW					= A++;
	public static final int ASSET_SMOKE_0						= A++;
	public static final int ASSET_SMOKE_1						= A++;
	public static final int ASSET_SMOKE_2						= A++;
	public static final int ASSET_SMOKE_3						= A++;
	public static final int ASSET_SMOKE_SMUDGE					= A++;
	public static final int ASSET_RIPPLES						= A++;
	public static final int ASSET_SPARK_START					= A++;
	public static final int ASSET_SPARK_END						= A++;
	public static final int ASSET_PATH_JOINT					= A++;
	public static final int ASSET_PATH_ARROW					= A++;
	public static final int ASSET_PATH_ARROW_ON					= A++;
	public static final int ASSET_PATH_ARROW_INVALID			= A++;
	public static final int ASSET_PATH_ARROW_INVALID_ON			= A++;
	public static final int ASSET_RETREAT_ARROW					= A++;
	public static final int ASSET_WHEEL_OKAY					= A++;
	public static final int ASSET_WHEEL_OKAY_ON					= A++;
	public static final int ASSET_BATTLESHIP_DAMAGE				= A++;
	
	/**
	 * One resource id per ASSET_ constant, in the same order. init decodes these at full size with
	 * default options.
	 */
	private static int [] ASSET_RES = {
		R.drawable.icon_allegiance_russia,
		R.drawable.icon_allegiance_germany,
		R.drawable.icon_allegiance_uk,
		R.drawable.icon_allegiance_japan,
		R.drawable.icon_allegiance_usa,
		R.drawable.piece_count,
		R.drawable.icon_unit_select,
		R.drawable.icon_city,
		R.drawable.icon_victory_city,
		R.drawable.icon_blitz,
		R.drawable.icon_warning_yellow,
		R.drawable.icon_warning_yellow_big,
		R.drawable.icon_warning_red,
		R.drawable.icon_warning_red_big,
		R.drawable.icon_recycle,
		R.drawable.icon_warning_combat,
		R.drawable.icon_error_combat,
		R.drawable.icon_warning_landing,
		R.drawable.icon_error_landing,
		R.drawable.icon_error_general,
		R.drawable.icon_star,
		R.drawable.attack_indicator,
		R.drawable.attack_indicator_optional,
		R.drawable.attack_indicator_big,
		R.drawable.attack_indicator_optional_big,
		R.drawable.target_base,
		R.drawable.target_arrow,
		R.drawable.smoke_0_0,
		R.drawable.smoke_0_1,
		R.drawable.smoke_1_0,
		R.drawable.smoke_1_1,
		R.drawable.smoke_smudge,
		R.drawable.ripples_0_0,
		R.drawable.spark_start,
		R.drawable.spark_end,
		R.drawable.path_joint,
		R.drawable.path_arrow,
		R.drawable.path_arrow_on,
		R.drawable.path_arrow_invalid,
		R.drawable.path_arrow_invalid_on,
		R.drawable.retreat_arrow,
		R.drawable.wheel_okay,
		R.drawable.wheel_okay_on,
		R.drawable.piece_battleship_damage
	};
	
	/**
	 * A second counter like A, numbering the UI_ constants from 0 in declaration order. UI_RES
	 * must list its resources in exactly this order.
	 */
	public static int U = 0;
	/**
	 * The big faction icons and, further down, UI_FLAG_RUSSIA to UI_FLAG_USA must each stay a
	 * consecutive run in faction order. getFactionIcon and getFactionFlag reach them by adding the
	 * faction number.
	 */
	public static final int UI_ICON_RUSSIA_BIG			= U++;
	public static final int UI_ICON_GERMANY_BIG			= U++;
	public static final int UI_ICON_UK_BIG				= U++;
	public static final int UI_ICON_JAPAN_BIG			= U++;
	public static final int UI_ICON_USA_BIG				= U++;
	public static final int UI_ICON_FLAGS_ALLIES		= U++;
	public static final int UI_ICON_FLAGS_AXIS			= U++;
	public static final int UI_FLAG_RUSSIA				= U++;
	public static final int UI_FLAG_GERMANY				= U++;
	public static final int UI_FLAG_UK					= U++;
	public static final int UI_FLAG_JAPAN				= U++;
	public static final int UI_FLAG_USA					= U++;
	public static final int UI_PLAYER_TABLE_FLAGS_AXIS	= U++;
	public static final int UI_PLAYER_TABLE_FLAGS_ALLIES= U++;
	public static final int UI_PLAYER_TABLE_FLAG_RUSSIA	= U++;
	public static final int UI_PLAYER_TABLE_FLAG_GERMANY= U++;
	public static final int UI_PLAYER_TABLE_FLAG_UK		= U++;
	public static final int UI_PLAYER_TABLE_FLAG_JAPAN	= U++;
	public static final int UI_PLAYER_TABLE_FLAG_USA	= U++;
	public static final int UI_PLAYER_TABLE_0_OFF		= U++;
	public static final int UI_PLAYER_TABLE_0_ON		= U++;
	public static final int UI_PLAYER_TABLE_1_OFF		= U++;
	public static final int UI_PLAYER_TABLE_1_ON		= U++;
	public static final int UI_PLAYER_TABLE_2_OFF		= U++;
	public static final int UI_PLAYER_TABLE_2_ON		= U++;
	public static final int UI_PLAYER_TABLE_3_OFF		= U++;
	public static final int UI_PLAYER_TABLE_3_ON		= U++;
	public static final int UI_PLAYER_TABLE_4_OFF		= U++;
	public static final int UI_PLAYER_TABLE_4_ON		= U++;
	public static final int UI_REINFORCE_BAR_SLIDE 		= U++;
	public static final int UI_REINFORCE_BAR_MOVE 		= U++;
	public static final int UI_REINFORCE_COUNT_OFF		= U++;
	public static final int UI_REINFORCE_COUNT_ON		= U++;
	public static final int UI_ICON_COST				= U++;
	public static final int UI_ICON_MOVE				= U++;
	public static final int UI_ICON_ATTACK				= U++;
	public static final int UI_ICON_DEFEND				= U++;
	public static final int UI_ICON_REINFORCEMENTS		= U++;
	public static final int UI_ICON_ARMY_RUSSIA			= U++;
	public static final int UI_ICON_ARMY_GERMANY		= U++;
	public static final int UI_ICON_ARMY_UK				= U++;
	public static final int UI_ICON_ARMY_JAPAN			= U++;
	public static final int UI_ICON_ARMY_USA			= U++;
	public static final int UI_AW_BACKGROUND			= U++;
	public static final int UI_AW_ATTACK_LOGO			= U++;
	public static final int UI_AW_DEFEND_LOGO			= U++;
	public static final int UI_AW_TOP_INDICATOR			= U++;
	public static final int UI_AW_BOTTOM_INDICATOR		= U++;
	public static final int UI_AW_NEXT					= U++;
	public static final int UI_AW_SUB_ICON				= U++;
	public static final int UI_AW_SUB_OVERLAY			= U++;
	public static final int UI_AW_CASUALTY_OVERLAY		= U++;
	public static final int UI_AW_RETREAT_OVERLAY		= U++;
	public static final int UI_AW_COUNT_BOXES			= U++;
	public static final int UI_AW_DICE_EMPTY			= U++;
	public static final int UI_AW_SUBMERGE				= U++;
	public static final int UI_AW_ATTACK				= U++;
	public static final int UI_AW_DEFEND				= U++;
	public static final int UI_AW_CASUALTIES			= U++;
	public static final int UI_AW_RETREAT				= U++;
	public static final int UI_BUTTON_OKAY				= U++;
	public static final int UI_BUTTON_CANCEL			= U++;
	public static final int UI_BUTTON_CLOSE				= U++;
	public static final int UI_MENU_BUTTON_QUIT			= U++;
	public static final int UI_GRAPH_TYPE				= U++;
	public static final int UI_AI_COMPUTER				= U++;
	public static final int UI_AI_THINKING				= U++;
	public static final int UI_CLOCK_BACKGROUND			= U++;
	public static final int UI_CLOCK_PLAY				= U++;
	
	/**
	 * Decoded through InterfaceView.loadScaledBitmap rather than BitmapFactory directly, so these
	 * images may not be at their packaged size.
	 */
	private static int[] UI_RES = {
		R.drawable.ui_faction_big_russia,
		R.drawable.ui_faction_big_germany,
		R.drawable.ui_faction_big_uk,
		R.drawable.ui_faction_big_japan,
		R.drawable.ui_faction_big_america,
		R.drawable.icon_flags_allies,
		R.drawable.icon_flags_axis,
		R.drawable.ui_flag_russia,
		R.drawable.ui_flag_germany,
		R.drawable.ui_flag_uk,
		R.drawable.ui_flag_japan,
		R.drawable.ui_flag_america,
		R.drawable.ui_table_flags_axis,
		R.drawable.ui_table_flags_allies,
		R.drawable.ui_table_flags_russia,
		R.drawable.ui_table_flags_germany,
		R.drawable.ui_table_flags_uk,
		R.drawable.ui_table_flags_japan,
		R.drawable.ui_table_flags_us,
		R.drawable.ui_table_off_0,
		R.drawable.ui_table_on_0,
		R.drawable.ui_table_off_1,
		R.drawable.ui_table_on_1,
		R.drawable.ui_table_off_2,
		R.drawable.ui_table_on_2,
		R.drawable.ui_table_off_3,
		R.drawable.ui_table_on_3,
		R.drawable.ui_table_off_4,
		R.drawable.ui_table_on_4,
		R.drawable.ui_reinforce_bar_slide,
		R.drawable.ui_reinforce_bar_move,
		R.drawable.ui_reinforce_count_off,
		R.drawable.ui_reinforce_count_on,
		R.drawable.icon_coins,
		R.drawable.icon_move,
		R.drawable.icon_attack,
		R.drawable.icon_defense,
		R.drawable.icon_reinforcements,
		R.drawable.piece_all_0,
		R.drawable.piece_all_1,
		R.drawable.piece_all_2,
		R.drawable.piece_all_3,
		R.drawable.piece_all_4,
		R.drawable.ui_attack_bg,
		R.drawable.icon_attack_big,
		R.drawable.icon_defense_big,
		R.drawable.ui_aw_top_indicator,
		R.drawable.ui_aw_bottom_indicator,
		R.drawable.ui_aw_next,
		R.drawable.ui_aw_sub_icon,
		R.drawable.ui_aw_sub_overlay,
		R.drawable.ui_aw_casualty_overlay,
		R.drawable.ui_aw_retreat_overlay,
		R.drawable.ui_aw_count_boxes,
		R.drawable.dice_empty,
		R.drawable.ui_aw_submerge,
		R.drawable.ui_aw_attack,
		R.drawable.ui_aw_defend,
		R.drawable.ui_aw_casualties,
		R.drawable.ui_aw_retreat,
		R.drawable.ui_button_okay,
		R.drawable.ui_button_cancel,
		R.drawable.ui_button_close,
		R.drawable.ui_menu_exit,
		R.drawable.ui_graph_selected,
		R.drawable.ui_computer,
		R.drawable.ui_computer_thinking,
		R.drawable.ui_clock,
		R.drawable.ui_clock_play
	};
	
	/**
	 * Row selector into DICE_OFFSETS. Any other value falls outside that three-entry table.
	 */
	public static final int DICE_TYPE_ATTACK = 0;
	public static final int DICE_TYPE_DEFEND = 1;
	public static final int DICE_TYPE_NEUTRAL = 2;
	
	// offsets that map 1-based die values onto DICE_RES indices per dice type
	private static final int[] DICE_OFFSETS = {
		-1,
		5,
		11 
	};
	
	/**
	 * Six faces per dice type, in the order attack, defend, neutral. The offset for a type is 6 *
	 * type - 1, so a 1-based face value lands on the right entry. For example, defend (1) with
	 * value 4 gives 5 + 4 = 9, which is dice_defend_4.
	 */
	private static int[] DICE_RES = {
		R.drawable.dice_attack_1,
		R.drawable.dice_attack_2,
		R.drawable.dice_attack_3,
		R.drawable.dice_attack_4,
		R.drawable.dice_attack_5,
		R.drawable.dice_attack_6,
		R.drawable.dice_defend_1,
		R.drawable.dice_defend_2,
		R.drawable.dice_defend_3,
		R.drawable.dice_defend_4,
		R.drawable.dice_defend_5,
		R.drawable.dice_defend_6,
		R.drawable.dice_neutral_1,
		R.drawable.dice_neutral_2,
		R.drawable.dice_neutral_3,
		R.drawable.dice_neutral_4,
		R.drawable.dice_neutral_5,
		R.drawable.dice_neutral_6,
	};
	
	/**
	 * Grouped by unit type with five faction variants each, suffixes 0 to 4. getPiece computes
	 * type * 5 + faction. For example, type 2 with faction 3 gives 13, which is piece_fighter_3.
	 */
	private static int[] PIECE_RES = {
		R.drawable.piece_infantry_0,
		R.drawable.piece_infantry_1,
		R.drawable.piece_infantry_2,
		R.drawable.piece_infantry_3,
		R.drawable.piece_infantry_4,
		R.drawable.piece_tank_0,
		R.drawable.piece_tank_1,
		R.drawable.piece_tank_2,
		R.drawable.piece_tank_3,
		R.drawable.piece_tank_4,
		R.drawable.piece_fighter_0,
		R.drawable.piece_fighter_1,
		R.drawable.piece_fighter_2,
		R.drawable.piece_fighter_3,
		R.drawable.piece_fighter_4,
		R.drawable.piece_bomber_0,
		R.drawable.piece_bomber_1,
		R.drawable.piece_bomber_2,
		R.drawable.piece_bomber_3,
		R.drawable.piece_bomber_4,
		R.drawable.piece_submarine_0,
		R.drawable.piece_submarine_1,
		R.drawable.piece_submarine_2,
		R.drawable.piece_submarine_3,
		R.drawable.piece_submarine_4,
		R.drawable.piece_transport_0,
		R.drawable.piece_transport_1,
		R.drawable.piece_transport_2,
		R.drawable.piece_transport_3,
		R.drawable.piece_transport_4,
		R.drawable.piece_destroyer_0,
		R.drawable.piece_destroyer_1, 
		R.drawable.piece_destroyer_2, 
		R.drawable.piece_destroyer_3, 
		R.drawable.piece_destroyer_4,
		R.drawable.piece_carrier_0, 
		R.drawable.piece_carrier_1, 
		R.drawable.piece_carrier_2, 
		R.drawable.piece_carrier_3, 
		R.drawable.piece_carrier_4, 
		R.drawable.piece_battleship_0,
		R.drawable.piece_battleship_1,
		R.drawable.piece_battleship_2,
		R.drawable.piece_battleship_3,
		R.drawable.piece_battleship_4
	};
	
	/**
	 * Indexed by territory, not by file suffix. The suffixes skip numbers, so index 2 is
	 * ui_selection_3. SELECTION_LOCATION must keep one point per entry, in this same order.
	 */
	private static int[] SELECTION_RES = {
		R.drawable.ui_selection_0,
		R.drawable.ui_selection_1,
		R.drawable.ui_selection_3,
		R.drawable.ui_selection_4,
		R.drawable.ui_selection_5,
		R.drawable.ui_selection_6,
		R.drawable.ui_selection_7,
		R.drawable.ui_selection_8,
		R.drawable.ui_selection_9,
		R.drawable.ui_selection_10,
		R.drawable.ui_selection_11,
		R.drawable.ui_selection_12,
		R.drawable.ui_selection_13,
		R.drawable.ui_selection_14,
		R.drawable.ui_selection_15,
		R.drawable.ui_selection_16,
		R.drawable.ui_selection_17,
		R.drawable.ui_selection_18,
		R.drawable.ui_selection_20,
		R.drawable.ui_selection_21,
		R.drawable.ui_selection_23,
		R.drawable.ui_selection_24,
		R.drawable.ui_selection_25,
		R.drawable.ui_selection_26,
		R.drawable.ui_selection_27,
		R.drawable.ui_selection_28,
		R.drawable.ui_selection_29,
		R.drawable.ui_selection_30,
		R.drawable.ui_selection_31,
		R.drawable.ui_selection_32,
		R.drawable.ui_selection_33,
		R.drawable.ui_selection_34,
		R.drawable.ui_selection_35,
		R.drawable.ui_selection_36,
		R.drawable.ui_selection_37,
		R.drawable.ui_selection_38,
		R.drawable.ui_selection_39,
		R.drawable.ui_selection_41,
		R.drawable.ui_selection_42,
		R.drawable.ui_selection_43,
		R.drawable.ui_selection_44,
		R.drawable.ui_selection_47,
		R.drawable.ui_selection_49,
		R.drawable.ui_selection_51,
		R.drawable.ui_selection_52,
		R.drawable.ui_selection_53,
		R.drawable.ui_selection_54,
		R.drawable.ui_selection_55,
		R.drawable.ui_selection_56,
		R.drawable.ui_selection_57,
		R.drawable.ui_selection_58,
		R.drawable.ui_selection_59,
		R.drawable.ui_selection_60,
		R.drawable.ui_selection_61,
		R.drawable.ui_selection_62,
		R.drawable.ui_selection_63,
		R.drawable.ui_selection_64,
		R.drawable.ui_selection_65,
		R.drawable.ui_selection_66,
		R.drawable.ui_selection_67,
		R.drawable.ui_selection_68,
		R.drawable.ui_selection_69,
		R.drawable.ui_selection_70,
		R.drawable.ui_selection_71,
		R.drawable.ui_selection_72,
		R.drawable.ui_selection_73,
		R.drawable.ui_selection_74,
		R.drawable.ui_selection_75,
		R.drawable.ui_selection_76,
		R.drawable.ui_selection_77,
		R.drawable.ui_selection_78,
		R.drawable.ui_selection_79,
		R.drawable.ui_selection_80,
		R.drawable.ui_selection_81,
		R.drawable.ui_selection_82,
		R.drawable.ui_selection_83,
		R.drawable.ui_selection_84,
		R.drawable.ui_selection_85,
		R.drawable.ui_selection_86,
		R.drawable.ui_selection_87,
		R.drawable.ui_selection_88,
		R.drawable.ui_selection_89,
		R.drawable.ui_selection_90,
		R.drawable.ui_selection_91,
		R.drawable.ui_selection_92,
		R.drawable.ui_selection_93,
		R.drawable.ui_selection_94,
		R.drawable.ui_selection_95,
		R.drawable.ui_selection_96,
		R.drawable.ui_selection_97,
		R.drawable.ui_selection_98,
		R.drawable.ui_selection_99,
		R.drawable.ui_selection_100,
		R.drawable.ui_selection_101,
		R.drawable.ui_selection_102,
		R.drawable.ui_selection_103,
		R.drawable.ui_selection_104
	};
	
	// drawing position of each selection overlay, parallel to SELECTION_RES
	private static Point[] SELECTION_LOCATION = {
		new Point(   0,    0),
		new Point(   0,  317),
		new Point( 159,  718),
		new Point(   0,  632),
		new Point( 121,  919),
		
		new Point( 525,    0),
		new Point( 864,   69),
		new Point( 747,  214),
		new Point( 874,  351),
		new Point(1035,  288),
		new Point(1030,  485),
		new Point( 995,   25),
		new Point(1233,   51),
		new Point(1244,  235),
		new Point(1165,  255),
		new Point(1257,  383),
		new Point( 793,  743),
		new Point( 840,  709),
		new Point(1307,  812),
		new Point(1154, 1060),
		new Point( 716,  968),
		new Point(1174, 1335),
		new Point(1585, 1310),
		new Point(1432,  631),
		new Point(1811,  765),
		new Point(2217,  853),
		new Point(1902,  613),
		new Point(1871,  377),
		new Point(1413,  416),
		new Point(1408,  198),
		
		new Point(1372,    0),
		
		new Point(1719,    0),
		new Point(1882,    0),
		new Point(2313,    0),
		new Point(2396,  394),
		new Point(2365,  592),
		new Point(2647,  471),
		new Point(2799,  798),
		new Point(2676,  884),
		
		new Point(2472, 1027),
		new Point(2266, 1114),
		new Point(3179,  692),
		new Point(2773, 1122),
		
		new Point(3119, 1435),
		new Point(2465, 1269),
		new Point(3113,    0),
		new Point(3388,    0),
		
		new Point(3412,  329),
		new Point(3452,  571),
		
		new Point(  64,    0),
		new Point( 512,    0),
		new Point( 816,    0),
		new Point(1280,    0),
		
		new Point(1024,  141),
		new Point( 736,  144),
		new Point( 863,  256),
		new Point( 688,  256),
		new Point( 560,  256),
		new Point( 337,  256),
		new Point(  43,  432),
		new Point(  36,  665),
		new Point( 368,  592),
		new Point( 624,  592),
		new Point( 880,  572),
		new Point(1040,  531),
		new Point(1267,  634),
		new Point(1329,  486),
		
		new Point(   0,  794),
		new Point(   0, 1040),
		new Point(   0, 1312),
		new Point( 320,  848),
		new Point( 576,  848),
		new Point( 512, 1216),
		new Point( 816, 1200),
		new Point( 816, 1369),
		new Point(1328, 1189),
		
		new Point(1439,  832),
		new Point(1808,  890),
		new Point(1813, 1152),
		new Point(2218,  901),
		new Point(2448,  976),
		new Point(2386, 1248),
		new Point(2992, 1344),
		new Point(3392, 1392),
		new Point(3312, 1040),
		
		new Point(2736, 1088),
		new Point(2608,  816),
		
		new Point(2396,  606),
		new Point(2488,  461),
		new Point(2848,  672),
		new Point(3136,  586),
		new Point(3376,  586),
		
		new Point(3248,  233),
		new Point(3056,  243),
		new Point(2848,  243),
		
		new Point(2544,    0),
		new Point(3008,    0)
	};
	
	/**
	 * A single Matrix shared by every caller of getScratchMatrix. It keeps whatever transform the
	 * previous user left, so each user has to set it fully before drawing and must not hold on to
	 * it.
	 */
	private static final Matrix scratchMatrix = new Matrix();
	
	/**
	 * The sum must equal the number of loader.updateStep(1) calls. init makes one per asset, die,
	 * piece and selection bitmap, initUIScaled one per UI bitmap, and loadMapTiles one per tile. A
	 * new resource group or loop needs a matching term here, or the progress count will be wrong.
	 */
	public static int getLoadingStepCount() {
		int steps = 0;
		steps += ASSET_RES.length;
		steps += DICE_RES.length;
		steps += PIECE_RES.length;
		steps += SELECTION_RES.length;
		steps += UI_RES.length;
		steps += MAP_TILE_COUNTX;
		return steps;
	}
	
	/**
	 * Decodes the asset, dice, piece and selection groups, reporting one step after each bitmap.
	 * UI images and map tiles are loaded by the other two methods. Each array is allocated before
	 * its loop, so if a decode throws, the remaining entries are null.
	 */
	public void init(Resources res, ResourceLoader loader) {
		mAssets = new Bitmap[ASSET_RES.length];
		
		for (int k = 0; k < ASSET_RES.length; k++) {
			mAssets[k] = BitmapFactory.decodeResource(res, ASSET_RES[k]);
			loader.updateStep(1);
		}
		
		mDice = new Bitmap[DICE_RES.length];
		for (int k = 0; k < DICE_RES.length; k++) {
			mDice[k] = BitmapFactory.decodeResource(res, DICE_RES[k]);
			loader.updateStep(1);
		}
		
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// A sample size of 2 decodes pieces at half width and half height, a quarter of the
		// pixels. For example, a 100x80 image becomes 50x40, so drawing code must not assume the
		// packaged size.
		opts.inSampleSize = WarSettings.isLowMemory() ? 2 : 1;
		mPieces = new Bitmap[PIECE_RES.length];
		for (int k = 0; k < PIECE_RES.length; k++) {
			mPieces[k] = BitmapFactory.decodeResource(res, PIECE_RES[k], opts);
			loader.updateStep(1);
		}

		// A fresh Options object, so the piece sample size does not carry over and selection
		// overlays decode at full size. ALPHA_8 requests a bitmap that stores only alpha, one byte
		// per pixel. The colour then comes from the Paint used when drawing.
		opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.ALPHA_8;
		mSelection = new Bitmap[SELECTION_RES.length];
		for (int k = 0; k < SELECTION_RES.length; k++) {
			mSelection[k] = BitmapFactory.decodeResource(res, SELECTION_RES[k], opts);
			loader.updateStep(1);
		}
	}
	
	/**
	 * Separate from init so the UI group goes through the scaling loader. It must run before
	 * getUI, getFactionIcon with large set, or getFactionFlag.
	 */
	public void initUIScaled(Resources res, ResourceLoader loader) {
		mUI = new Bitmap[UI_RES.length];
		for (int k = 0; k < UI_RES.length; k++) {
			mUI[k] = InterfaceView.loadScaledBitmap(res, UI_RES[k]);
			loader.updateStep(1);
		}
	}

	/**
	 * Depends on GameActivity.getGame() already returning a game, because the tile resource names
	 * include that game's map key.
	 */
	public void loadMapTiles(Resources res, ResourceLoader loader) {
		mTileImages = new Bitmap[MAP_TILE_COUNTX];
		
		BitmapFactory.Options opts = new BitmapFactory.Options(); 
		// RGB_565 uses two bytes per pixel and keeps no alpha, against four for ARGB_8888. On low
		// memory this halves tile memory, but any transparency in the tiles is lost.
		opts.inPreferredConfig = WarSettings.isLowMemory() ? 
				Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
		
		int index;
		String pre = "map_"+GameActivity.getGame().getMapResourceKey()+"_";
		for (int k = 0; k < MAP_TILE_COUNTX; k++) {
			// Resolves the tile id by name because the map key is only known at run time. The
			// number is 1-based and padded to two digits: k = 0 gives "01", k = 8 gives "09", k =
			// 9 gives "10", and k = 47 gives "48". The package name is given explicitly for the
			// lookup.
			index = res.getIdentifier(pre + (k < 9 ? "0" : "") + (k + 1), "drawable", "com.ixvavik.war");
			mTileImages[k] = BitmapFactory.decodeResource(res, index, opts);
			loader.updateStep(1);
		}
	}
	
	/**
	 * Returns the shared static instance, not a copy.
	 */
	public static Matrix getScratchMatrix() {
		return scratchMatrix;
	}
	
	public Bitmap getAsset(int index) {
		return mAssets[index];
	}
	
	public Bitmap getUI(int index) {
		return mUI[index];
	}

	public Bitmap getMapTile(int index) {
		return mTileImages[index];
	}
	
	/**
	 * faction selects 0 to 4 within a unit type's group of five. Values outside that range spill
	 * into the next type's images instead of failing.
	 */
	public Bitmap getPiece(int faction, int type) {
		return mPieces[type * 5 + faction];
	}
	
	/**
	 * Uses the same territory index as getSelectionLocation, so the overlay and its drawing
	 * position always come from matching entries.
	 */
	public Bitmap getSelection(int territory) {
		return mSelection[territory];
	}
	
	/**
	 * Coordinates are taken from the fixed table, not computed from the bitmap. The returned Point
	 * is the shared table entry itself, so changing it moves that overlay for every later caller.
	 */
	public Point getSelectionLocation(int territory) {
		return SELECTION_LOCATION[territory];
	}
	
	/**
	 * value is the 1-based die face, 1 to 6, and type is a DICE_TYPE_ constant. For example,
	 * neutral (2) with value 6 gives 11 + 6 = 17, the last entry.
	 */
	public Bitmap getDice(int value, int type) {
		return mDice[DICE_OFFSETS[type] + value];
	}
	
	/**
	 * Large icons come from the UI group and need initUIScaled. Small ones come from the asset
	 * group loaded by init. Both rely on the five faction entries being consecutive from Russia.
	 */
	public Bitmap getFactionIcon(int faction, boolean large) {
		int offset = large ? UI_ICON_RUSSIA_BIG : 
			ASSET_ICON_RUSSIA;
		return large ? mUI[offset + faction] : mAssets[offset + faction];
	}
	
	/**
	 * faction 0 to 4 maps onto UI_FLAG_RUSSIA to UI_FLAG_USA.
	 */
	public Bitmap getFactionFlag(int faction) {
		return mUI[UI_FLAG_RUSSIA + faction];
	}
	
	/**
	 * Recycles every loaded group, then drops the arrays. Calling destroy again only repeats the
	 * null checks, and any getter after destroy throws NullPointerException until the groups are
	 * loaded again.
	 */
	public void destroy() {
		if (mTileImages != null) recycleAll(mTileImages);
		if (mAssets != null) recycleAll(mAssets);
		if (mUI != null) recycleAll(mUI);
		if (mDice != null) recycleAll(mDice);
		if (mPieces != null) recycleAll(mPieces);
		if (mSelection != null) recycleAll(mSelection);
		mTileImages = null;
		mAssets = null;
		mUI = null;
		mDice = null;
		mPieces = null;
		mSelection = null;
	}
	
	private void recycleAll(Bitmap[] set) {
		for (Bitmap b : set) {
			// The loop ends at the first null entry. The load loops fill arrays front to back, so
			// if a load is cut short by an exception, the entries past that point are still null.
			if (b == null) break;
			b.recycle();
		}
	}
}
