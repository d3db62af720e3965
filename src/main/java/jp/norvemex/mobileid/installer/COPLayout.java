/*
 * Merges a parsed COP layout into the launcher's current home screen and returns the merged
 * Layout. parseLayout parses the stream, drops VPL application items whose full package is
 * installed, fetches the current desktop through the launcher facade and drops its items that
 * start outside the facade's row and column counts. It then builds one occupancy Grid per screen
 * and marks the current desktop items and restricted spaces. Next it removes COP items that
 * duplicate current ones, sorts the rest and places each on its own screen or a later one, sending
 * items that find no room to a shared overflow folder. Finally it appends the current items. The
 * grid map, the overflow folder and the reused mToRemove list carry state between these phases, so
 * the placement helpers only work after parseLayout has built the grids.
 */
package jp.norvemex.mobileid.installer;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import jp.norvemex.mobileid.installer.LayoutManager.Layout;
import jp.norvemex.mobileid.installer.launcher.IDLauncherFacade;
import jp.norvemex.mobileid.installer.launcher.IDLauncherFacadeFactory;
import jp.norvemex.mobileid.installer.launcher.model.Desktop;
import jp.norvemex.mobileid.installer.launcher.model.DesktopFolder;
import jp.norvemex.mobileid.installer.launcher.model.DesktopItem;
import jp.norvemex.mobileid.installer.launcher.model.ItemType;
import jp.norvemex.mobileid.installer.launcher.model.LauncherInfo;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.logging.Logger;

/**
 * Holds per-parse state in instance fields; parseLayout clears mToRemove between phases but never
 * resets mOverflowFolder, mOverflowFolderAdded or mAddAllToFolder.
 */
public class COPLayout
{
	static Logger log = Logger.forClass(COPLayout.class);
	
	/**
	 * Occupancy grid per screen index, keyed 0..DEFAULT_SCREENS-1; a get for any other index
	 * returns null, which the placement loop treats as "no such screen".
	 */
	private SparseArray<Grid> mNewDesktopGrid;
	/**
	 * Starts at 5 and is overwritten with the launcher's maximum home screen count when the facade
	 * supplies it.
	 */
	private int DEFAULT_SCREENS = 5;
	/**
	 * Created lazily by the first overflowed item and added to the COP desktop at the end of
	 * parseLayout.
	 */
	private DesktopFolder mOverflowFolder = null;
	private boolean mOverflowFolderAdded = false;
	/**
	 * Once set, every later desktop-container item goes straight to the overflow folder instead of
	 * being placed on a grid.
	 */
	private boolean mAddAllToFolder = false;
	/**
	 * Reused by each removal phase: items are collected here and removed after the loop, so no
	 * list is changed while it is being iterated.
	 */
	final ArrayList<DesktopItem> mToRemove = new ArrayList<DesktopItem>();
	
	/**
	 * Tries the folder's own screen and each later one, taking the first grid whose
	 * adjustItemLocation accepts it; if none does, the folder keeps its screen priority and no
	 * grid records it.
	 */
	private void addFolderToOneSpot( DesktopFolder folder )
	{
		int     screen = folder.getScreenPriority();

		for ( ; screen < DEFAULT_SCREENS; screen++ )
		{
			if ( mNewDesktopGrid.get(screen).itemMightFit( folder ) &&
				  mNewDesktopGrid.get(screen).adjustItemLocation( folder )
			    )
			{
				// If it fits, we're okay and Grid mutators will have set x, y
				folder.setScreenPriority( screen );
				break;
			}
		}
	}

	/**
	 * Uses the facade's row and column counts and falls back to 4x4 if the launcher's facade lacks
	 * those methods.
	 */
	private void addNewGrid( LauncherInfo launcherInfo, int screen )
	{
		Grid grid;
		
		try
		{
			grid = new Grid( launcherInfo.getHomescreenRows( ), launcherInfo.getHomescreenColumns( ) );
		}
		catch ( NoSuchMethodError e )
		{
			log.errorWithThrowable( "facade hasn't implemented homescreen rows/cols", e );
			// Guess 4x4
			grid = new Grid( 4, 4 );
		}
		
		mNewDesktopGrid.append( screen,  grid );		
	}
	
	/**
	 * Switches on overflow mode for all later items. Only applications and shortcuts become folder
	 * children; every item, widgets included, is queued in mToRemove so it leaves the COP desktop.
	 */
	private void addToOverflowFolder( DesktopItem item )
	{
		mAddAllToFolder = true;

		if ( item.getItemType() == ItemType.APPLICATION || item.getItemType() == ItemType.SHORTCUT )
		{
			// The container is set to -1 before the item becomes a child of the overflow folder.
			item.setContainer( -1L );
			
			if ( mOverflowFolder == null )
				initOverflowFolder( item.getScreenPriority() );
			
			mOverflowFolder.addChild( item );
			
			if ( log.isDebugEnabled() )
				log.debug( "addToOverflowFolder(): Item added to overflow folder" );
		}

		mToRemove.add( item );		
	}
	
	/**
	 * Returns true only when no screen has more than one free cell and exactly one screen has
	 * exactly one, e.g. free counts 0,1,0,0,0 give true, while 0,1,1,0,0 or any 2 give false.
	 */
	private boolean checkOneSpot( )
	{
		int		numScreensWithOneSpot = 0;
		boolean result = false;
		
		for ( int screen = 0; screen < DEFAULT_SCREENS; screen++ )
		{
			if ( log.isVerboseEnabled( ) )
				log.verbose( "checkOneSpot(): screen = " + screen + " has " + mNewDesktopGrid.get(screen).mSpacesAvailible + " space(s) available." );
			
			if ( mNewDesktopGrid.get(screen).mSpacesAvailible > 1 )
				return ( false );
			else if ( mNewDesktopGrid.get(screen).mSpacesAvailible == 1 )
				numScreensWithOneSpot++;
		}
		
		if ( numScreensWithOneSpot == 1 )
		{
			result = true;
		}

		return ( result );
	}

	/**
	 * Same test as checkOneSpot() limited to screens from startScreen onward; with free counts
	 * 3,0,1,0,0 and startScreen 2 it returns true, because screen 0 is not looked at.
	 */
	private boolean checkOneSpot( int startScreen )
	{
		int		numScreensWithOneSpot = 0;
		boolean result = false;
		
		for ( int screen = startScreen; screen < DEFAULT_SCREENS; screen++ )
		{
			if ( log.isVerboseEnabled( ) )
				log.verbose( "checkOneSpot(): screen = " + screen + " has " + mNewDesktopGrid.get(screen).mSpacesAvailible + " space(s) available." );
			
			if ( mNewDesktopGrid.get(screen).mSpacesAvailible > 1 )
				return ( false );
			else if ( mNewDesktopGrid.get(screen).mSpacesAvailible == 1 )
				numScreensWithOneSpot++;
		}
		
		if ( log.isVerboseEnabled( ) )
			log.verbose( "checkOneSpot(): screensWithOneSpot = " + numScreensWithOneSpot );
		
		if ( numScreensWithOneSpot == 1 )
		{
			result = true;
		}

		return ( result );
	}

	/**
	 * Maps 0 to 1, 1 to 3, 2 to 4 and anything else (including negatives) to screen + 1; starting
	 * at 0 the sequence is 1, 3, 4, 5, so screen 2 is skipped. The result always exceeds the
	 * input, so the placement loop ends once it reaches a screen with no grid.
	 */
	private int computeNextScreen( int screen )
	{
		int nextScreen;

		if ( screen == 0 )
			nextScreen = 1;
		else if ( screen > 0 && screen < 3 )
			nextScreen = screen + 2;
		else
			nextScreen = screen + 1;
		
		if ( log.isVerboseEnabled( ) )
			log.verbose( "computeNextScreen(): current = " + screen + ", next = " + nextScreen );
		
		return ( nextScreen );
	}
	
	/**
	 * The screen passed in is the screen priority of the first overflowed item.
	 */
	private void initOverflowFolder( int defaultScreen )
	{
		if ( log.isDebugEnabled( ) )
			log.debug( "initOverflowFolder(): Creating overflow folder." );
		
		if ( mOverflowFolder == null )
		{
			mOverflowFolder = new DesktopFolder( );
			mOverflowFolder.setItemType( ItemType.FOLDER );
			mOverflowFolder.setTitle( "" );
			mOverflowFolder.setScreenPriority( defaultScreen );
		}

		// The flag makes sure the folder reserves a grid cell only once, however many items
		// overflow.
		if ( ! mOverflowFolderAdded )
		{
			mOverflowFolderAdded = true;
			
			addFolderToOneSpot( mOverflowFolder );
			
			if ( log.isDebugEnabled( ) )
				log.debug( "initOverflowFolder(): Overflow folder added to last spot on new desktop; folder = " + mOverflowFolder.toStringLite( ) );
		}
	}
	
	// An ugly way to detect if restricted item occupies the entire screen
	private static boolean takesEntireScreen( DesktopItem item )
	{
		// A negative cellX marks a restricted space that covers the whole screen; parseLayout then
		// resets it to cover the full grid.
		return ( item.getItemType( ) == ItemType.RESTRICTED && item.getCellX( ) < 0 );
	}
	
	/**
	 * Parses the COP layout and merges its items into the launcher's current desktop.
	 * Returns null if the launcher facade cannot be reached.
	 */
	public Layout parseLayout( InputStream inputStream, Context context, String screenImageDir )
      throws IOException, URISyntaxException
  {
 	  Layout    layout = new Layout( );
 	  Desktop   desktop;
 	  LauncherInfo launcherInfo;
 	  IDLauncherFacade facade;
 		
  	// The stream is closed in finally whether or not parsing succeeds; parse errors are logged and
  	// rethrown to the caller.
  	try
 	  {
 	  	layout.parse( inputStream, context, screenImageDir );
 	  	
 	  	log.debug( "parseLayout(): Parse successful" );
 	  	
 	  	if ( log.isVerboseEnabled( ) )
 	  		layout.getDesktop( ).log( log );
 	  }
 	  catch ( Exception e )
 	  {
		  log.errorWithThrowable( "parseLayout(): Error parsing the layout", e );
		  throw e;
 	  }
 	  finally
 	  {
 	  	if ( inputStream != null )
 	  		inputStream.close( );
 	  }
 	  
 	 // Remove all VPLs from layout if the full app is installed 
 	 if ( log.isDebugEnabled( ) )
     log.debug( "parseLayout(): Removing VPLs from layout if full app is installed" );
 	 
 	 // An application item is dropped when its intent package ends in ".vpl" and the package with
 	 // ".vpl" removed is installed, e.g. "com.example.app.vpl" is dropped if "com.example.app" is
 	 // installed. Intent.parseUri can throw URISyntaxException, which leaves parseLayout.
 	 if ( layout.getDesktop( ) != null && layout.getDesktop( ).getDesktopItems( ) != null )
 	 {
   	 for ( DesktopItem desktopItem : layout.getDesktop( ).getDesktopItems( ) )
   	 {
   	   if ( desktopItem.getItemType() == ItemType.APPLICATION )
       {
   	     Intent intent = Intent.parseUri( desktopItem.getIntent( ), 0 );
   	     
   	     if ( intent != null )
   	     {
   	       if ( intent.getPackage( ) != null &&
   	            intent.getPackage( ).endsWith( ".vpl" ) &&
   	            Util.hasInstall( intent.getPackage( ).replace( ".vpl", "" ), context ) )
   	       {
   	         mToRemove.add( desktopItem );
   	       }
   	     }
       }
   	 }
 	 }
 	 
 	 if ( log.isDebugEnabled( ) )
     log.debug( "parseLayout(): Removing " + mToRemove.size( ) + " VPLs." );
 	 
 	 for ( DesktopItem remdesktopItem : mToRemove )
 	 {
 	   layout.getDesktop( ).removeDesktopItem( remdesktopItem );
 	 }

 	  log.debug( "parseLayout(): Calling facade.getDesktop()" );
 	  
 	  try
 	  {
	    // A failure here returns null and discards the already parsed layout.
	    facade = IDLauncherFacadeFactory.getFacadeInstance( );
	  	desktop = facade.getDesktop( );
	  	launcherInfo = facade.getLauncherInfo( );
 	  }
 	  catch ( Exception e )
 	  {
 	    log.warn( "parseLayout(): Could not get facade or invoke getDesktop() method-FATAL; Exception: " + e.getMessage( ) );
 	    return ( null );
 	  }

 	  try
 	  {
   	  mNewDesktopGrid = new SparseArray<Grid>( );
 	    // If this throws, DEFAULT_SCREENS keeps its earlier value; the SparseArray is already
 	    // assigned on the line before, so grids can still be built.
 	    DEFAULT_SCREENS = launcherInfo.getMaxHomeScreens( );
 	  }
 	  catch ( Exception e )
 	  {
 	    log.info( "parseLayout(): Could not invoke getMaxHomeScreens() method-defaults to 5; Exception: " + e.getMessage( ) );
 	  }

 	  // Determine screen size and number of screens from the facade rather than from
 	  // the layout
 	  int numRow, numCol;
 	  // Only NoSuchMethodError falls back to 4x4; any other exception from these calls leaves
 	  // parseLayout.
 	  try
 	  {
 	    numCol = launcherInfo.getHomescreenColumns( );
 	    numRow = launcherInfo.getHomescreenRows( );
 	  }
 	  catch ( NoSuchMethodError e )
 	  {
 	    // Guess 4x4
 	    numRow = numCol = 4;
 	  }
 	  
 	  if ( log.isDebugEnabled( ) )
 	    log.debug( "parseLayout(): Checking desktop items outside returned by the launcher of row index = " + numRow + ", column index = " + numCol );
 	  // Remove items outside of boundaries specified by IDLauncher
    mToRemove.clear( );
    if ( desktop.getDesktopItems( ) != null )
    {
      // Only each item's start cell is checked against the bounds, not its span; on a 4x4 screen
      // an item at x=4 is removed, while one at x=3 is kept.
      for ( DesktopItem desktopItem : desktop.getDesktopItems( ) )
      {
        // Careful; could be full screen widget that we need to check agains either of these
        if ( desktopItem.getCellX( ) >= numCol )
        {
          mToRemove.add( desktopItem );
          continue;
        }
        
       	if ( desktopItem.getCellY( ) >= numRow )
       		mToRemove.add( desktopItem );
      }
    }
 	  
 	  if ( mToRemove.size( ) > 0 )
 	  {
 	    log.warn( "parseLayout(): Removing " + mToRemove.size( ) + " items outside of published ROW/COL boundaries from facade.getDesktop()." );
 	  }
 	  
    if ( desktop.getDesktopItems( ) != null )
    {
      for ( DesktopItem desktopItem : mToRemove )
      {
       	desktop.getDesktopItems( ).remove ( desktopItem );
      }
    }
    
    if ( log.isDebugEnabled( ) )
  	 	log.debug( "parseLayout(): Initializing GRID" );
   	  
  	// Builds one grid per screen from 0 to DEFAULT_SCREENS-1, all sized from the facade again.
  	for ( int screen = 0; screen < DEFAULT_SCREENS; screen++ )
  	  addNewGrid( launcherInfo, screen  );
  	
  	if ( log.isDebugEnabled( ) )
  	  log.debug( "parseLayout(): Adding current desktop items to the GRID" );

 	  if ( desktop.getDesktopItems( ) != null )
 	  {
 	    // Current items are marked before any COP item is placed, so COP items can only take cells
 	    // the current desktop leaves free; items with a container other than -100 reserve no
 	    // cells.
 	    for ( DesktopItem item : desktop.getDesktopItems( ) )
 	    {
 	  	  // Only items placed directly on the desktop container
 	  	  if ( item.getContainer( ).longValue( ) == -100L )
 	  	    mNewDesktopGrid.get( item.getScreenPriority( ) ).addItem( item );
 	  	}
 	  }
 	  
 	  // Check for duplicate desktop items
 	if ( log.isDebugEnabled( ) )
	   	 log.debug( "parseLayout(): Checking for duplicate items between current desktop and COP desktop" );
     mToRemove.clear( );
     List<DesktopItem> desktopItemList = layout.getDesktop( ).getDesktopItems( );
     for ( DesktopItem desktopItem : desktopItemList )
     {
       if ( desktop.getDesktopItems( ) != null )
       {
        	// Duplicates are found with List.contains, i.e. DesktopItem.equals, and removed from
        	// the COP side so the current desktop's copy is the one kept.
        	if ( desktop.getDesktopItems().contains( desktopItem ) )
           	mToRemove.add( desktopItem );
       }
     }

     // Remove all the duplicate desktopItems from the COP desktop
     if ( log.isDebugEnabled( ) )
    	 log.debug( "parseLayout(): Removing " + mToRemove.size( ) + " duplicate items from the COP desktop." );
     
     for ( DesktopItem desktopItem : mToRemove )
     {
       if ( log.isVerboseEnabled( ) )
       	 log.verbose( "parseLayout(): Removing item = " + desktopItem.toStringLite( ) );

        layout.getDesktop( ).removeDesktopItem( desktopItem );
     }

     if ( log.isDebugEnabled( ) )
   	   log.debug( "parseLayout(): Checking restricted cells" );
     // Since we're going off the idea of row/column available from the facade, may need to
     // account for restricted cells that break these boundaries!
     desktopItemList = layout.getRestrictedSpaces( );
     for ( DesktopItem desktopItem : desktopItemList )
     {
       // A full-screen restricted item becomes a span covering the whole grid, so marking it uses
       // up every cell of that screen; e.g. a 4x4 screen with 3 cells in use goes from 13 free
       // cells to 0.
       if ( takesEntireScreen( desktopItem ) )
       {
       	desktopItem.setCellX( 0 );
       	desktopItem.setCellY( 0 );
       	try
       	{
          desktopItem.setSpanX( launcherInfo.getHomescreenColumns( ) );
          desktopItem.setSpanY( launcherInfo.getHomescreenRows( ) );
       	}
       	catch ( NoSuchMethodError e )
       	{
       		log.warn( "parseLayout(): facade hasn't implemented homescreen rows/cols = " + e.getMessage( ) );
       		// Guess 4x4
       		desktopItem.setSpanX( 4 );
       		desktopItem.setSpanY( 4 );
       	}
       }
       
       if ( log.isVerboseEnabled( ) )
      	 log.verbose( "parseLayout(): Adding restricted item to grid; x,y = " + desktopItem.getCellX( ) + "," + desktopItem.getCellY( ) );

       // Restricted cells are marked after current items and before COP placement, so COP items
       // never land on them. A screen the launcher does not have has no grid to restrict.
       if ( mNewDesktopGrid.get( desktopItem.getScreenPriority( ) ) != null )
         mNewDesktopGrid.get( desktopItem.getScreenPriority( ) ).addItem( desktopItem );
     }
     
     if ( log.isDebugEnabled( ) )
     {
       log.debug( "parseLayout(): Printing GRID" );
       
       for ( int screen = 0; screen < DEFAULT_SCREENS; screen++ )
       {
       	// updateMaxValues runs here only with debug logging on; otherwise mMaxWidth and mMaxHeight
       	// keep the full grid size after addItem marks cells, until a placement through
       	// adjustItemLocation recomputes them.
       	mNewDesktopGrid.get( screen ).updateMaxValues( );
       	
       	log.debug( "parseLayout(): Printing screen #" + screen );
       	log.debug( String.format( "available spaces: %d   maxwidth: %d   maxheight: %d", mNewDesktopGrid.get( screen ).mSpacesAvailible, mNewDesktopGrid.get( screen ).mMaxWidth, mNewDesktopGrid.get( screen ).mMaxHeight ) );
       	
       	mNewDesktopGrid.get( screen ).print( );
       }
     }
         
     // Sort based on priority before settling into the new layout 
     if ( log.isDebugEnabled( ) )
   	   log.debug( "parseLayout(): Sorting COP items based on priority." );
   	  
     desktopItemList = layout.getDesktop( ).getDesktopItems( );
     Collections.sort( desktopItemList, new Comparator<DesktopItem>( )
     {
     	public int compare( DesktopItem lhs, DesktopItem rhs )
     	{
        String  lhsKey, rhsKey;
     		
     		// Builds a zero-padded key of priority, screen, row and column, e.g. priority 5,
     		// screen 1, y 2, x 3 gives "005010203"; for values within 0-999 and 0-99 its string
     		// order is the order by priority, then screen, then row, then column.
     		lhsKey = String.format( Locale.ENGLISH, "%03d%02d%02d%02d", lhs.getPriority( ), lhs.getScreenPriority( ), lhs.getCellY( ), lhs.getCellX( ) );
     		rhsKey = String.format( Locale.ENGLISH, "%03d%02d%02d%02d", rhs.getPriority( ), rhs.getScreenPriority( ), rhs.getCellY( ), rhs.getCellX( ) );
     		
     		int result = lhsKey.compareTo( rhsKey );
     		
     		if ( log.isVerboseEnabled( ) )
     		  log.verbose( "compare(): lhsKey = " + lhsKey + ", rhsKey = " + rhsKey + " -- return = " + result );
     		
     		return ( result );
     	}
     });
      
     mToRemove.clear( );
     
     if ( log.isDebugEnabled( ) )
    	 log.debug( "parseLayout(): (" + desktopItemList.size( ) + ") COP items ready to place on the desktop" );
     
 	   int screenPriority;
 	   
     for ( DesktopItem desktopItem : desktopItemList )
     {
     	if ( log.isDebugEnabled( ) )
     		log.debug( "parseLayout(): Attempting to place COP Item = " + desktopItem.toStringLite( ) );
	
 	    if ( log.isDebugEnabled( ) )
 	  	  log.debug( "parseLayout(): Checking for only 1 spot left" );
 	    
 	   // A desktop-container item overflows when overflow mode is already on or when only one free
 	   // cell remains from its screen onward, which leaves that last cell to the overflow folder
 	   // that addToOverflowFolder creates and places.
 	   if ( desktopItem.getContainer( ).longValue( ) == -100L && ( mAddAllToFolder || checkOneSpot( desktopItem.getScreenPriority( ) ) ) )
 	   {
 	  	 if ( log.isDebugEnabled( ) )
 	  		 log.debug( "parseLayout(): Only one spot left on or beyond screen = " + desktopItem.getScreenPriority( ) );
 	  	 
 	    	addToOverflowFolder( desktopItem );
 	    }
 	    else
 	    {
        // The grid is null when the item's screen is at or beyond DEFAULT_SCREENS; items outside
        // the desktop container also take this branch and are placed on a grid.
        Grid grid = mNewDesktopGrid.get( desktopItem.getScreenPriority( ) );

        if ( log.isVerboseEnabled( ) && grid != null )
        {
        	log.verbose( "parseLayout(): Starting with screen #" + desktopItem.getScreenPriority( ) + " below:" );
        	grid.print( );
        }
        
 	      // itemMightFit is a quick filter on counts and run lengths; adjustItemLocation does the
 	      // real search and may change the item's x and y.
 	      if ( grid != null && grid.itemMightFit( desktopItem ) )
 	      {
 	        if ( grid.adjustItemLocation( desktopItem ) )
 	        {
 	        	if ( log.isDebugEnabled( ) )
 	        		log.debug( "parseLayout(): Item placed on screen = " + desktopItem.getScreenPriority( ) + ", x=" + desktopItem.getCellX( ) + ", y=" + desktopItem.getCellY( ) );
 	        	
 	          continue;
 	        }
 	      }
 	      
 	      // Fallback screens follow computeNextScreen, so an item from screen 0 tries 1, 3, 4 and
 	      // so on; the item's screen priority is changed only when one of them accepts it.
 	      screenPriority = computeNextScreen( desktopItem.getScreenPriority( ) );
 	      
 	      boolean addedToScreen = false;

 	      while ( ! addedToScreen )
 	      {
 	        if ( log.isDebugEnabled( ) )
 	        	log.debug( "parseLayout(): Trying screen = " + screenPriority );
 	        
 	        // Screen may not exist in the grid
 	        grid = mNewDesktopGrid.get( screenPriority );
 	        
 	        // Walking past the last grid means no screen had room, so the item overflows and the
 	        // loop ends.
 	        if ( grid == null )
 	        {
 	        	log.warn( "parseLayout(): Failed to fit item.(a); Desktop Grid does not have screen = " + screenPriority + " - adding to overflow folder." );
 	        	
 	        	addToOverflowFolder( desktopItem );
 	        	break;
 	        }
 	        else
 	        {
   	      	if ( grid.itemMightFit( desktopItem ) )
   	        {
   	          addedToScreen = grid.adjustItemLocation( desktopItem );
   	          
   	          if ( addedToScreen )
   	          {
   	            desktopItem.setScreenPriority( screenPriority );
   	            
   	            if ( log.isDebugEnabled( ) )
   	              log.debug( "parseLayout(): Item placed on screen = " + desktopItem.getScreenPriority( ) + ", x=" + desktopItem.getCellX( ) + ", y=" + desktopItem.getCellY( ) );
   	          }
   	          else
   	          {
   	        	  if ( log.isDebugEnabled( ) )
   	        		  log.debug( "parseLayout(): Item will not fit on screen = " + screenPriority );
   	        	  
   	            screenPriority = computeNextScreen( screenPriority );
   	          }
   	        }
   	        else
 	          {
   	          if ( log.isDebugEnabled( ) )
 	        		log.debug( "parseLayout(): Item will not fit on screen = " + screenPriority );
 	        	  
 	        	screenPriority = computeNextScreen( screenPriority );
 	          }
 	        }
 	      }
 	    }
     }
     
     if ( log.isDebugEnabled( ) )
    	 log.debug( "parseLayout(): Removing items from desktop that moved to a folder or could not be placed in a folder; i.e. widgets." );
     
     // Overflowed items are removed only now because the list being iterated above is the COP
     // desktop's own list.
     if ( mToRemove.size( ) > 0 )
     {
       for ( DesktopItem desktopItem : mToRemove )
       {
         layout.getDesktop( ).removeDesktopItem( desktopItem );
         
         if ( log.isDebugEnabled( ) )
          	 log.debug( "parseLayout(): Removed item from desktop = " + desktopItem.getId( ) + ", title = " + desktopItem.getTitle( ) + ", type = " + desktopItem.getType( ) );
       }
     }
     
     // The folder is added after the removals above, so its children leave the desktop while the
     // folder itself stays on it.
     if ( mOverflowFolder != null )
     	layout.getDesktop( ).addDesktopItem( mOverflowFolder );
     
     // Add any remaining current items to the final list
     if ( desktop.getDesktopItems( ) != null )
     {
       // The result holds the placed COP items, the overflow folder if any, and then every current
       // item that survived the bounds check.
       layout.getDesktop( ).getDesktopItems( ).addAll( desktop.getDesktopItems( ) );
     }
     
     return ( layout );
   }
	
	/**
	 * Occupancy map for one screen: mGrid.get(row).get(col) is true when the cell is taken, with
	 * cached free-cell statistics that itemMightFit reads.
	 */
	class Grid
	{
		int		mNumRows;
		int		mNumCols;
		int		mMaxWidth;
		int		mMaxHeight;
		/**
		 * Count of false cells; markUsed only decreases it, and only for cells that were free.
		 */
		int		mSpacesAvailible;
		/**
		 * Row-major: one list per row, each holding one Boolean per column, all false at
		 * construction.
		 */
		ArrayList<ArrayList<Boolean>> mGrid;
		
		Grid( int rows, int cols )
		{
			Boolean[] tmp;
			
			mNumRows = rows;
			mNumCols = cols;
			mMaxWidth = mNumCols;
			mMaxHeight = mNumRows;
			mSpacesAvailible = mNumRows * mNumCols;
			
			mGrid = new ArrayList<ArrayList<Boolean>>( mNumRows );
			
			for ( int row = 0; row < mNumRows; row++ )
			{
				tmp = new Boolean[mNumCols];
				Arrays.fill( tmp,  Boolean.FALSE );
				mGrid.add( row, new ArrayList<Boolean>( Arrays.asList( tmp ) ) );
			}
		}
		
	  /**
	   * Returns false when the rectangle runs past the last row or column, e.g. x=2, w=3 on 4
	   * columns gives endCol 4, or when any covered cell is taken.
	   */
	  private boolean itemFits( int x, int y, int width, int height )
	  {
	    ArrayList<Boolean> column;
	    int  endRow;
	    int  endCol;
	    int  row, col;
	    boolean candidate = true;

	  	if ( log.isVerboseEnabled( ) )
	  		log.verbose( "itemFits(): x=" + x + ", y=" + y + ", w=" + width + ", h=" + height );
	  	
	  	endRow = ( y + height - 1 );
	  	
	  	if ( endRow >= mNumRows )
	  		return ( false );
	  	
	  	for ( row = y; row <= endRow; row++ )
	  	{
	  		column = mGrid.get( row );
	  		endCol = ( x + width - 1 );
	  		
	  		if ( endCol >= mNumCols )
	  			return ( false );
	  		
	  		for ( col = x; col <= endCol; col++ )
	  		{
	  			if ( column.get( col ) )
	  			{
	  				candidate = false;
	  				break;
	  			}
	  		}
	  		
	  		if ( ! candidate )
	  			break;
	  	}
	  	
	  	return ( candidate );
	  }
	  
	  /**
	   * Sets each covered cell without a bounds check, so callers must keep the rectangle inside
	   * the grid; cells already taken are not counted again, so overlapping current and restricted
	   * items do not push mSpacesAvailible below the real number of free cells.
	   */
	  private void markUsed( int x, int y, int width, int height, boolean maxValues )
	  {
	  	int		row;
	  	int		col;
	  	int		endRow;
	  	int		endCol;
	  	ArrayList<Boolean> column;
	  	
	  	if ( log.isVerboseEnabled( ) )
	  		log.verbose( "markUsed(): x=" + x + ", y=" + y + ", w=" + width + ", h=" + height + "; updateMax=" + maxValues );
	  	
	  	endRow = ( y + height - 1 );
	  	
	  	for ( row = y; row <= endRow; row++ )
	  	{
	  		column = mGrid.get( row );
	  		endCol = ( x + width - 1 );

	  		for ( col = x; col <= endCol; col++ )
	  		{
	  			if ( ! column.get( col ) )
	  			{
	  				mSpacesAvailible--;
	  				column.set( col, true );
	  			 }
	  		}
	  	}
	  	
	  	// Placement passes true so later itemMightFit checks see the new runs; addItem passes
	  	// false.
	  	if ( maxValues )
	  		updateMaxValues( );
	  }
	  
		/**
		 * Recomputes the longest vertical and the longest horizontal run of free cells, each on
		 * its own, not the largest free rectangle. On a 4x4 grid with only row 1, column 1 taken,
		 * both maxima stay 4 from column 0 and row 0.
		 */
		final void updateMaxValues( )
		{
			int		col, row;
			int		maxHeight;
			int		maxWidth;
			int		numInCol;
			int		numInRow;
			
			// Longest run of free cells in any column
			maxHeight = 0;
			
			for ( col = 0; col < mNumCols; col++ )
			{
				numInCol = 0;
				
				for ( row = 0; row < mNumRows; row++ )
				{
					if ( mGrid.get( row ).get( col ) )
					{
						numInCol = 0;
					}
					else
					{
						// A taken cell resets the run to zero, so only unbroken runs count.
						if ( ++numInCol > maxHeight )
							maxHeight = numInCol;
					}
				}
			}
			
			// Another sweep across rows
			maxWidth = 0;
			
			for ( row = 0; row < mNumRows; row++ )
			{
				numInRow = 0;
				ArrayList<Boolean> rowItem = mGrid.get( row );
				
				for ( col = 0; col < mNumCols; col++ )
				{
					if ( rowItem.get( col ) )
					{
						numInRow = 0;
					}
					else
					{
						if ( ++numInRow > maxWidth )
							maxWidth = numInRow;
					}
				}
			}

			mMaxHeight = maxHeight;
			mMaxWidth = maxWidth;
			
			if ( log.isDebugEnabled( ) )
				log.debug( "updateMaxValues(): " + String.format( "maxWidth: %d   maxHeight: %d", maxWidth, maxHeight ) );
		}
		
		void addItem( DesktopItem item )
		{
			markUsed( item.getCellX( ), item.getCellY( ), item.getSpanX( ), item.getSpanY( ), false );
		}
		
		/**
		 * Searches in a fixed order: the desired cell, then the same row leftward and then
		 * rightward, then rows above from nearest upward, then rows below, each row scanned from
		 * column 0. The first fit is marked, and the item's x and y are updated; its screen is
		 * not. E.g. a 1x1 item wanting (2,1) when only that cell is taken in the row moves to x=1.
		 */
		boolean adjustItemLocation( DesktopItem item )
		{
			int		desiredX, desiredY;
			int		x, y;
			int		width, height;
			
			desiredX = item.getCellX( );
			desiredY = item.getCellY( );
			width = item.getSpanX( );
			height = item.getSpanY( );
			
			if ( log.isDebugEnabled( ) )
				log.debug( "adjustItemLocation(): Trying desired location" );
			
			// Success at the desired spot leaves the item's coordinates as they are.
			if ( itemFits( desiredX, desiredY, width, height ) )
			{
				markUsed( desiredX, desiredY, width, height, true );
				return ( true );
			}

			// Try the same row; to the left
			if ( log.isDebugEnabled( ) )
				log.debug( "adjustItemLocation(): Trying same row; to the left." );
			
			for ( x = desiredX - 1; x >= 0; x-- )
			{
				if ( itemFits( x, desiredY, width, height ) )
				{
					markUsed( x, desiredY, width, height, true );
					item.setCellX( x );
					return ( true );
				}
			}
			

			// Now the same row to the right
			if ( log.isDebugEnabled( ) )
				log.debug( "adjustItemLocation(): Trying same row; to the right." );
			
			for ( x = desiredX + 1; x < mNumCols; x++ )
	    {
	      if ( itemFits( x, desiredY, width, height ) )
	      {
	        markUsed( x, desiredY, width, height, true );
	        item.setCellX( x );
	        return ( true );
	      }
	    }
			
			// Now rows above
			if ( log.isDebugEnabled( ) )
				log.debug( "adjustItemLocation(): Trying rows above." );
			
			// Rows above are tried before rows below, so an item may move up even when a free cell
			// lies just beneath it.
			for ( y = desiredY - 1; y >= 0; y-- )
			{
				for ( x = 0; x < mNumCols; x++ )
	      {
	        if ( itemFits( x, y, width, height ) )
	        {
	          markUsed( x, y, width, height, true );
	          item.setCellX( x );
	          item.setCellY( y );
	          return ( true );
	        }
	      }
			}
			
			// Finally, rows below
			if ( log.isDebugEnabled( ) )
				log.debug( "adjustItemLocation(): Trying rows below." );
			
			for ( y = desiredY + 1; y < mNumRows; y++ )
			{
				for ( x = 0; x < mNumCols; x++ )
	      {
	        if ( itemFits( x, y, width, height ) )
	        {
	          markUsed( x, y, width, height, true );
	          item.setCellX( x );
	          item.setCellY( y );
	          return ( true );
	        }
	      }
			}
			
			// If still not placed, we have to ditch it
			if ( log.isDebugEnabled( ) )
				log.debug( "adjustItemLocation(): Unable to place item on screen." );
			
			return ( false );
		}
				
		/**
		 * A necessary but not sufficient test: a 2x2 item with 5 free cells still fails if the
		 * longest horizontal free run is 1.
		 */
		boolean itemMightFit( DesktopItem item )
		{
			boolean result = false;
			
			if ( log.isVerboseEnabled( ) )
				log.verbose( "itemMightFit(): Spaces Available = " + mSpacesAvailible );

			// Area, width and height must each be within the cached free count and run lengths.
			if ( ( item.getSpanX( ) * item.getSpanY( ) ) <= mSpacesAvailible &&
 	  	     item.getSpanX( ) <= mMaxWidth &&
 	  	     item.getSpanY( ) <= mMaxHeight )
 	  	  result = true;

			return ( result );
		}
		
		/**
		 * Logs one debug line per row, X for a taken cell and 0 for a free one, between pipes.
		 */
		void print( )
		{
			int		col;
			
			for ( int row = 0; row < mNumRows; row++ )
			{
				StringBuilder sb = new StringBuilder( );
				ArrayList<Boolean> items = mGrid.get( row );
				
				sb.append( '|' );
				
				for ( col = 0; col < mNumCols; col++ )
				{
					sb.append( items.get( col ) ? "X" : "0" );
				}
				
				sb.append( '|' );
				
				log.debug( sb.toString( ) );
			}
		}
	}
}
