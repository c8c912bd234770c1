package app.loader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import x.Reader;

/**
 * Holds the pages of a document, draws them and parses the binary
 * document format.
 */
public class DocumentViewer {

    /**
     * The canvas the viewer draws on.
     */
    private Canvas canvas = null;

    private boolean loaded = false;

    /**
     * The soft-key bar.
     */
    private SoftKeyBar style = null;

    /**
     * The primary MIDP application class that is running.
     */
    private Reader reader = null;

    /**
     * TRUE when the paint screen animation completes.
     */
    private boolean animationDone = true;

    /**
     * TRUE when the alternate page is shown.
     */
    private boolean alternate = false;

    /**
     * TRUE when the screen needs to be redrawn.
     */
    public boolean redrawNeeded = false;

    /**
     * TRUE is the paint event has been processed at least once.
     */
    public boolean painted = false;

    /**
     * The page that is currently selected.
     */
    private int pageIndex = 0;

    /**
     * The ID of the last page that was shown.
     */
    private int lastPageId = -1;

    /**
     * Controls the direction of scrolling transitions.
     */
    private int direction = 1;

    /**
     * Controls the position of scrolling transitions.
     */
    private int scrollOffset = 0;

    private int selection = -1;

    /**
     * The sole instance of the document viewer.
     */
    private static DocumentViewer instance = null;

    /**
     * TRUE when the document bytes came from stored data.
     */
    private static boolean overrideLoaded = false;

    /**
     * The page count at the time each page reference was added.
     */
    public Vector pageStarts = new Vector();

    /**
     * The index, label, href, src and alt of each page reference.
     */
    public Vector pageRefs = new Vector();

    /**
     * The vector of pages associated with the viewer.
     */
    public Vector pages = new Vector();

    /**
     * Set TRUE when the viewer may be drawn.
     */
    public boolean ready = false;

    private Graphics backGraphics = null;
    private Graphics frontGraphics = null;
    private Graphics scratchGraphics = null;

    /**
     * The named pages within the viewer.
     */
    private Hashtable pagesByName = null;

    private Image pageImage = null;
    private Image shadowImage = null;
    private Image iconImage = null;

    /**
     * The page last set as the main page.
     */
    public Page mainPage = null;

    /**
     * The alternate page.
     */
    public Page alternatePage = null;

    /**
     * The currently selected page.
     */
    public Page selectedPage = null;

    /**
     * An overlay page.
     */
    public Page overlayPage = null;

    /**
     * The current title for the reader.
     */
    public static String title = null;

    /**
     * The parser state below is shared by every parse method. Each parser resets readPos and reads
     * from bytes[recordOffset + readPos], so only one record can be parsed at a time and a nested
     * call moves the caller's position.
     */
    private static byte[] resourceBytes = null;
    private static Section currentSection = null;
    private static int readPos = 0;
    private static byte stringFlag = 0;
    private static byte tag = 0;
    private static int scratch = 0;
    private static String lastString = null;
    /**
     * Five slots cover the largest fixed group read, the five geometry values of section tag 22.
     */
    private static int[] intValues = { 0, 0, 0, 0, 0 };
    private static int stringLength = 0;
    private static int valueCount = 0;
    private static boolean parsing = false;
    private static int pendingCount = 0;
    private static StringBuffer textBuffer = new StringBuffer();
    private static int recordSize = 0;
    private static String emptyString = new String();
    private static int chunkLength = 0;
    private static Page parsedPage = null;
    private static SoftKeyBar parsedStyle = null;
    private static int[] intArray = null;
    private static Hashtable offsetTable = null;
    private static int tagValue = 0;
    private static String stringValue = null;
    private static String refLabel = null; 
    private static String refHref = null; 
    private static String refSource = null; 
    private static String refAlt = null; 
    private static int refIndex = 0;
    private static int depthCounter = 0;
    private static int offset = 0;
    private static byte outerTag = 0;
    private static boolean moreRecords = true;
    private static Page lastCreatedPage = null;
    private static Page parentPage = null;
    private static SoftKeyBar lastStyle = null;
    private static Section lastSection = null;
    private static Vector pageStack = null;
    private static Vector pendingItems = null;
    private static int createdPages = 0;
    private static int createdSections = 0;
    private static int createdLists = 0;

    private DocumentViewer( Canvas canvas, MIDlet monitor ) {
        this.reader = (Reader) monitor;
        this.canvas = canvas;
        instance = this;
    }

    /**
     * Returns the instance of the document viewer.
     */
    public static DocumentViewer getInstance() {
        if ( instance == null ) {
            // The constructor stores itself in instance. The MIDlet must be an x.Reader, or the
            // cast in the constructor fails.
            new DocumentViewer(
                DocumentLoader.loadMonitor, 
                DocumentLoader.midlet );
        }

        return instance;
    }

    /**
     * Convenience method for returning the page items.
     *
     * @return The items with the given ID, or NULL if not defined.
     */
    public Vector getPageItems( int pageId ) {
        Vector v = null;

        // In alternate mode, only the alternate page is searched, with no fallback to the current
        // page.
        if ( this.isAlternate() ) {
            v = this.getAlternatePage().getItems( pageId );
            if ( v == null ) {
                return null;
            }
        }
        else {
            if ( this.getSelectedPage() != null ) {
                v = this.getSelectedPage().getItems( pageId );
            }

            if ( v == null ) {
                v = getCurrentPage().getItems( pageId );
            }
        }

        return v;
    }

    /**
     * Returns the current page.
     */
    public Page getCurrentPage() {
        // The overlay is shown only while it is enabled. Once it is disabled, the overlay is
        // dropped and does not come back when it is enabled again.
        if ( this.overlayPage != null 
            && DocumentLoader.overlayEnabled ) {
            return this.overlayPage;
        }
        else if ( this.overlayPage != null 
            && ! DocumentLoader.overlayEnabled ) {
            this.overlayPage = null;
        }

        if ( this.alternate ) {
            return this.getAlternatePage();
        }

        // The priority is overlay, then alternate page, then the indexed page. With no pages, null
        // is returned.
        if ( this.pages.size() == 0 ) {
            return null;
        }

        return (Page) this.pages.elementAt( this.pageIndex );
    }

    /**
     * Sets the style.
     */
    public void setStyle( SoftKeyBar style ) {
        this.style = style;
    }

    /**
     * Returns TRUE when the alternate page is shown.
     */
    public boolean isAlternate() {
        return this.alternate;
    }

    /**
     * Returns the left soft-key label of the selected page, or else of the current one.
     */
    public String getLeftKeyLabel() {
        String s = null;

        if ( ! this.isAlternate() ) {
            if ( this.getSelectedPage() != null ) {
                s = this.getSelectedPage().getLeftKeyLabel();
            }

            if ( s == null ) {
                s = this.getCurrentPage().getLeftKeyLabel();
            }

            return s;
        }

        return this.getAlternatePage().getLeftKeyLabel();
    }

    /**
     * Returns the one-based number of the current page.
     */
    public int getPageNumber() {
        return this.pageIndex + 1;
    }

    /**
     * Returns the right soft-key label of the selected page, or else of the current one.
     */
    public String getRightKeyLabel() {
        String s = null;

        if ( ! this.isAlternate() ) {
            if ( this.getSelectedPage() != null ) {
                s = this.getSelectedPage().getRightKeyLabel();
            }

            if ( s == null ) {
                s = this.getCurrentPage().getRightKeyLabel();
            }

            return s;
        }

        return this.getAlternatePage().getRightKeyLabel();
    }

    /**
     * Gets the canvas height.
     */
    public int getCanvasHeight() {
        return DocumentLoader.loadMonitor.getAvailableHeight();
    }

    /**
     * Sets the selected page.
     */
    public void selectPageByName( String pageName ) {
        // Without any named pages, the selection is left unchanged, even when null is passed.
        if ( this.pagesByName == null ) {
            return;
        }

        if ( pageName == null ) {
            this.selectedPage = null;
        }
        else {
            // An unknown name clears the selection.
            this.selectedPage = (Page) this.pagesByName.get( pageName );
        }

        if ( this.selectedPage != null ) {
            this.selectedPage.needsRedraw = true;
        }
    }

    /**
     * Sets the main page and selects it.
     */
    public void setMainPage( Page p ) {
        this.mainPage = p;
        this.selectedPage = this.mainPage;
        this.selectedPage.needsRedraw = true;
    }

    /**
     * Gets the selected page.
     */
    public Page getSelectedPage() {
        if ( this.isAlternate() ) {
            // In alternate mode, the selection is refreshed from the alternate page first, so
            // selectedPage may change here.
            this.updateCurrentPage();
            return this.selectedPage;
        }

        return this.selectedPage;
    }

    /**
     * Returns the canvas width.
     */
    public int getCanvasWidth() {
        return DocumentLoader.loadMonitor.getAvailableWidth();
    }

    /**
     * Returns TRUE when another page may be shown.
     */
    public boolean hasNextPage() {
        if ( this.pageIndex < this.pages.size() - 1 ) {
            return true;
        }

        return false;
    }

    /**
     * Returns TRUE when the user may goto the previous page.
     */
    public boolean hasPreviousPage() {
        if ( this.pageIndex > 0 ) {
            return true;
        }

        return false;
    }

    /**
     * Loads the document, then loads its images and lays out its pages.
     */
    public void refreshPages( byte[] bytes ) {
        int i = 0;
        int imageCount = 0;
        int pageCount = 0;
        int m = 0;

        this.style.setProgressMax( 100 );

        // Read the document.
        this.loadDocument( bytes );

        i = 0;
        imageCount = DocumentLoader.images.size();
        pageCount = this.pages.size();

        // The cache keys are cleared before the images load.
        DocumentLoader.cacheKeys = null;

        for ( ; i < imageCount ; i++ ) {
            DocumentLoader.getInstance().loadNextImage();

            if ( this.style != null ) {
                // Images and page layouts share the 20 to 100 part of the progress bar. With 3
                // images and 2 pages, the first image gives 20 + 80 * 1 / 5 = 36 and the last page
                // gives 100. When there are no images and no pages, neither loop runs, so the
                // division never happens.
                this.style.setProgress(
                    20 + 80 * ( i + 1 ) / ( imageCount + pageCount ) );
            }
        }

        m = 0;        

        // The alternate page is laid out before the numbered pages. Named pages are laid out last,
        // in updateAllPages.
        if ( this.getAlternatePage() != null ) {
            this.getAlternatePage().layout();
        }

        for ( ; m < pageCount ; m++ ) {
            ( (Page) this.pages.elementAt( m ) ).layout();

            if ( this.style != null ) {
                this.style.setProgress(
                    20 + 80 * ( i + m + 1 ) / ( imageCount + pageCount ) );
            }
        }

        this.updateAllPages();
    }

    /**
     * Handles the menu selection.
     *
     * @return TRUE when the key was consumed.
     */
    public boolean handleCommand( int commandCode ) {
        // While an overlay is shown, any command only dismisses it and counts as consumed.
        if ( this.overlayPage != null 
            && DocumentLoader.overlayEnabled ) {
            this.overlayPage = null;
            return true;
        }

        switch ( commandCode ) {
            case 1: // Next page.
                this.scrollForward();
                this.lastPageId = this.getCurrentPage().pageId;
                this.nextPage();
                this.updateCurrentPage();
                this.getCurrentPage().needsRedraw = true;

                if ( DocumentLoader.getInstance().videoShowing == true ) {
                    DocumentLoader.getInstance().stopLoader();
                }

                this.redrawNeeded = true;
                break;
            case 2: // Previous page.
                this.scrollBackward();
                this.previousPage();
                this.lastPageId = this.getCurrentPage().pageId;
                this.updateCurrentPage();
                this.getCurrentPage().needsRedraw = true;

                if ( DocumentLoader.getInstance().videoShowing == true ) {
                    DocumentLoader.getInstance().stopLoader();
                }

                this.redrawNeeded = true;
                break;
            case 3: // Scroll up.
                if ( ! this.getCurrentPage().canScroll() ) {
                    break;
                }

                // A page that is not yet fully shown scrolls and turns scrolling on without
                // requesting a full redraw.
                if ( ! this.getCurrentPage().fullyShown ) {
                    this.getCurrentPage().scrollUp();
                    this.getCurrentPage().setScrollEnabled( true );
                    break;
                }

                this.getCurrentPage().scrollUp();
                this.redrawNeeded = true;
                break;
            case 4: // Scroll down.
                if ( ! this.getCurrentPage().canScroll() ) {
                    break;
                }

                if ( ! this.getCurrentPage().fullyShown ) {
                    this.getCurrentPage().scrollDown();
                    this.getCurrentPage().setScrollEnabled( true );
                    break;
                }

                this.getCurrentPage().scrollDown();
                this.redrawNeeded = true;
                break;
            case 6: 
                if ( this.getCurrentPage() != null 
                    && this.getCurrentPage().section != null ) {
                    this.getCurrentPage().section.onCommand( commandCode );
                }
              
                break;
            case 7: 
                if ( this.getCurrentPage() != null 
                    && this.getCurrentPage().section != null ) {
                    this.getCurrentPage().section.onCommand( commandCode );
                }
                break;
            case 8: // Leave the alternate page.
                // At the end of the alternate section, the reader is notified, and the alternate
                // page is still left below.
                if ( this.getAlternatePage().section.atEnd() == true ) {
                    this.reader.commandAction( null, null );
                }
                else if ( this.getAlternatePage().section.hasBack() ) {
                    this.setAlternate( false );
                    this.updateCurrentPage();
                    this.redrawNeeded = true;

                    return true;
                }
                else {
                    // Otherwise, the section decides the page to show next.
                    this.pageIndex  = this.getAlternatePage().section.getNextIndex();
                }

                this.setAlternate( false );
                this.updateCurrentPage();
                this.redrawNeeded = true;
                break;
            case 9: 
                if ( ! this.getCurrentPage().canScroll() ) {
                    break;
                }

                this.getCurrentPage().setScrollEnabled( true );
                break;
            case 10: 
                if ( ! this.getCurrentPage().canScroll() ) {
                    break;
                }

                this.getCurrentPage().setScrollEnabled( false );
                break;
            case 11: 
                if ( ! this.getCurrentPage().canScroll() ) {
                    break;
                }

                if ( ! this.getCurrentPage().fullyShown ) {
                    this.getCurrentPage().scrollUp();
                    this.getCurrentPage().setScrollEnabled( true );
                    break;
                }

                this.getCurrentPage().setScrollEnabled( false );
                break;
            // Commands not handled here are reported as not consumed.
            default:
                return false;
        }

        return true;
    }

    /**
     * Reads the title and the locale property table of the document.
     */
    public void readDocument( byte[] bytes ) {
        DataInputStream in = null;
        InputStream is = null;
        Hashtable supportedLocales = null;
        String locale = null;
        String s = null;
        byte[] propertyBytes = null;
        int titleType = 0;
        int entrySize = 0;
        int position = 0;
        int tableType = 0;
        int titleLength = 0;
        int tableLength = 0;
        int start = 0;

        locale = DocumentLoader.getInstance().getLocale();

        // Initialize globals.
        DocumentLoader.resetDefaults();
        ReaderCanvas.resetDefaults();

        s = DocumentLoader.getBinaryUrl();

        // The flag is cleared first so that a value from a previous document does not carry over.
        overrideLoaded = false;

        if ( s != null ) {
            bytes = readStoredBytes( s );

            if ( bytes != null ) {
                overrideLoaded = true;
            }
        }

        try {
            if ( bytes != null ) {
                in = new DataInputStream( new ByteArrayInputStream( bytes ) );
            }
            else {
                is = this.getClass().getResourceAsStream( "/document" );
                in = new DataInputStream( is );
            }

            // The file starts with a type byte and a 4-byte length. Type 14 is the title, stored
            // as US-ASCII.
            titleType = in.readUnsignedByte();
            titleLength = in.readInt();

            if ( titleType == 14 ) { // The title
                propertyBytes = new byte[ titleLength ];
                in.readFully( propertyBytes, 0, titleLength );
                title = new String( propertyBytes, "us-ascii" );
            }

            tableType = in.readUnsignedByte();
            tableLength = in.readInt();

            readPos = 0;

            supportedLocales = new Hashtable();

            // Type 13 is the locale property table. Each entry is a 4-byte size, one skipped byte,
            // a name string and property values.
            if ( tableType == 13 ) { // The property table
                propertyBytes = new byte[ tableLength ];
                in.readFully( propertyBytes, 0, tableLength );
                in.close();

                // Index each locale record by its name.
                while ( readPos < tableLength ) {
                    // valueCount must be 1 here, because the shared value may have been left
                    // larger by an earlier read.
                    valueCount = 1;
                    readInts( propertyBytes, 0, tableLength );

                    // The entry size counts from just after the size field. An entry at 0 with
                    // size 10 records position 4, and the next entry starts at 14.
                    entrySize = intValues[ 0 ];
                    position = readPos;
                    readPos++;

                    readString( propertyBytes, 0, tableLength );
                    // Each name maps to the position just after its size field.
                    supportedLocales.put( lastString, new Integer( position ) );

                    readPos = position + entrySize;
                }

                // The device locale is tried first, then "def". When neither exists, nothing more
                // is read.
                if ( supportedLocales.containsKey( locale ) ) {
                    position = ( (Integer) 
                        supportedLocales.get( locale ) ).intValue();
                }
                else if ( supportedLocales.containsKey( "def" ) ) {
                    position = ( (Integer)
                        supportedLocales.get( "def" ) ).intValue();
                }
                else {
                    readPos = 0;
                    return;
                }

                // Stepping back 4 bytes re-reads the chosen entry's size field.
                readPos = position - 4;

                valueCount = 1;
                readInts( propertyBytes, 0, tableLength );

                entrySize = intValues[ 0 ];
                start = readPos;

                // The property values are read and skipped.
                while ( position < entrySize ) {
                    // Types 1 to 7 carry a string and 8 and 9 carry one int, because valueCount is
                    // still 1. Unknown types consume only their type byte.
                    switch ( propertyBytes[ readPos++ ] ) {
                        case 1:
                            readString( propertyBytes, 0, tableLength );
                            break;
                        case 2:
                            readString( propertyBytes, 0, tableLength );
                            break;
                        case 3:
                            readString( propertyBytes, 0, tableLength );
                            break;
                        case 4:
                            readString( propertyBytes, 0, tableLength );
                            break;
                        case 5:
                            readString( propertyBytes, 0, tableLength );
                            break;
                        case 6:
                            readString( propertyBytes, 0, tableLength );
                            break;
                        case 7:
                            readString( propertyBytes, 0, tableLength );
                            break;
                        case 8:
                            readInts( propertyBytes, 0, tableLength );
                            break;
                        case 9:
                            readInts( propertyBytes, 0, tableLength );
                            break;
                    }

                    // position counts the bytes read since the size field, so the loop stops at the
                    // entry end.
                    position = ( readPos - start );
                }
            }
        }
        catch ( Exception ioe ) {
        }

        // readPos is shared with the record parsers, so it is left at 0 for them.
        readPos = 0;
    }

    /**
     * Loads the document bytes that the URL names, from the record-store cache or the network.
     */
    private static byte[] readStoredBytes( String s ) {
        try {
            return DocumentLoader.loadBytes( s );
        }
        catch ( IOException e ) {
            return null;
        }
    }

    /**
     * Reads the document bytes and parses them.
     */
    public void loadDocument( byte[] resources ) {
        byte[] bytes = null;
        InputStream is = null;

        this.style.setProgress( 0 );

        // Without supplied bytes, the packaged "/document" resource is read instead.
        if ( resources != null ) {
            bytes = resources;
        }
        else {
            // Read the document resource into a byte array.
            try {
                is = this.getClass().getResourceAsStream( "/document" );
               
                bytes = DocumentLoader.readAll( is );
            }
            catch ( Exception ioe ) {
            }
        }

        this.style.setProgress( 5 );

        // The record parse moves progress from 5 to 20.
        parseRecords( bytes, this.style );

        this.style.setProgress( 20 );

        // Allow the garbage collector to release unused space.
        System.gc();
    }

    /**
     * Paints the display.
     *
     * @param g The graphics context to use for drawing.
     */
    public void paint( Graphics g ) {
        Page selected = null;

        // On the first paint only, the selection is taken from the shown page.
        if ( this.painted == false ) {
            this.updateCurrentPage();
            this.painted = true;
        }

        // While a video is shown, painting is skipped entirely.
        if ( DocumentLoader.getInstance().videoShowing == true ) {
            return;
        }

        // Only the current page may play the page transition. The selected page is drawn over it
        // without one.
        this.paintPage( g, this.getCurrentPage(), true );

        selected = this.getSelectedPage();

        if ( selected != null ) {
            this.paintPage( g, selected, false );
        }

        this.getCurrentPage().finishPaint();

        // Re-establish translation.
        g.translate( -1 * g.getTranslateX(), -1 * g.getTranslateY() );
    }

    /**
     * Sets the alternate page mode.
     */
    public void setAlternate( boolean b ) {
        if ( DocumentLoader.getInstance().videoShowing == true ) {
            DocumentLoader.getInstance().stopLoader();
        }

        this.alternate = b;

        // When leaving the alternate mode, the alternate page must exist, because it is marked for
        // redraw.
        if ( b == false ) {
            this.redrawNeeded = true;
            this.alternatePage.needsRedraw = true;
        }

        this.updateCurrentPage();
    }

    /**
     * Returns TRUE when the viewer is ready.
     */
    public boolean isReady() {
        return this.ready;
    }

    /**
     * Paints the specified page in the graphics context.
     */
    public void paintPage( Graphics g, Page p, boolean currentPage ) {
        // Reset translation.
        g.translate( -1 * g.getTranslateX(), -1 * g.getTranslateY() );

        // Center page if bounds are small enough to fit entirely on screen.
        if ( p.getWidth() < getCanvasWidth() )
            p.offsetX = ( ( getCanvasWidth() - p.getWidth() ) / 2 );
        // Smaller pages are centred. For example, a 200-pixel-wide page on a 240-pixel canvas gets
        // offsetX 20.
        if ( p.getHeight() < getCanvasHeight() )
            p.offsetY = ( ( getCanvasHeight() - p.getHeight() ) / 2 );

        p.setOffset( 0, 0 );

        // The transition runs only after a page has been left, so the first page appears without
        // scrolling.
        if ( animationDone == false && lastPageId > -1 && currentPage ) {
            p.setScrollEnabled( false );
            this.scrollPage( g );
        }
        else {
            p.paint( g, this.redrawNeeded );
        }

        g.translate( -1 *  g.getTranslateX(), -1 *  g.getTranslateY() );
    }

    /**
     * Starts a transition towards the previous page.
     */
    private void scrollBackward() {
        animationDone = false;
        direction = -1;
        scrollOffset = 0;
    }

    /**
     * Starts a transition towards the next page.
     */
    private void scrollForward() {
        animationDone = false;
        direction = 1;
        scrollOffset = 0;
    }

    /**
     * Makes the selection of the shown page the main page.
     */
    private void updateCurrentPage() {
        if ( this.isAlternate() ) {
            if ( this.getAlternatePage() == null 
                || this.getAlternatePage().getSelection() == null ) {
                return;
            }

            this.setMainPage( this.getAlternatePage().getSelection() );
        }
        else {
            if ( this.getCurrentPage() == null 
                || this.getCurrentPage().getSelection() == null ) {
                return;
            }

            this.setMainPage( this.getCurrentPage().getSelection() );
        }
    }

    /**
     * Scrolls the display.
     */
    private void scrollPage( Graphics g ) {
        Displayable canvas = DocumentLoader.loadMonitor;

        Page fg = this.getCurrentPage();

        if ( fg == null ) {
            this.animationDone = true;
            return;
        }

        // Moving forward, the page enters from the right edge. Moving backward, it enters from the
        // left.
        if ( direction == 1 ) {
            fg.setOffset( canvas.getWidth() - scrollOffset, 0 );
        }
        else {
            fg.setOffset( -1 * canvas.getWidth() + scrollOffset, 0 );
        }

        // The page moves 8 pixels per paint. On a 240-pixel canvas, it is painted 31 times, the
        // last time at x = 0.
        scrollOffset += 8;

        fg.paint( g, true );

        // Because this check follows the paint, the final frame lands exactly at offset 0.
        if ( scrollOffset > canvas.getWidth() ) {
            this.animationDone = true;
            scrollOffset = 0;
            return;
        }
    }

    /**
     * Sets the selected page.
     */
    public void setPageIndex( int pageIndex ) {
        // The transition direction is chosen before the index is checked.
        if ( pageIndex < this.pageIndex ) {
            this.scrollBackward();
        }

        if ( pageIndex > this.pageIndex ) {
            this.scrollForward();
        }

        if ( pageIndex >= 0 && pageIndex < this.pages.size() ) {
            this.pageIndex = pageIndex;
            this.updateCurrentPage();

            this.redrawNeeded = true;
        }
    }

    /**
     * Selects the next page to be displayed.
     */
    private void nextPage() {
        if ( this.pages.size() == 0 ) {
            return;
        }

        if ( this.pageIndex >= ( this.pages.size() - 1 ) ) {
            return;
        }

        this.redrawNeeded = true;

        this.pageIndex += 1;
    }

    /**
     * Selects the previous page to be displayed.
     */
    private void previousPage() {
        if ( this.pages.size() == 0 ) {
            return;
        }

        if ( this.pageIndex == 0 ) {
            return;
        }

        this.redrawNeeded = true;

        this.pageIndex -= 1;
    }

    /**
     * Sets the alternate page.
     */
    public void setAlternatePage( Page page ) {
        this.alternatePage = page;
    }

    /**
     * Returns the alternate page.
     */
    public Page getAlternatePage() {
        return this.alternatePage;
    }

    /**
     * Adds a page reference to the document page references.
     */
    public void addPageRef( String label, String href, 
        String src, String alt, int pid ) {

        DocumentLoader.getInstance().preloadImage( src );
        DocumentLoader.getInstance().preloadImage( alt );

        // Each reference adds five entries to pageRefs, in the order id, label, href, src, alt.
        // Reference n therefore starts at 5 * n, and the second reference uses entries 5 to 9.
        this.pageRefs.addElement( new Integer( pid ) );
        // One entry is added per reference: the page count at that moment.
        this.pageStarts.addElement( new Integer( this.pages.size() ) );
        this.pageRefs.addElement( label );
        this.pageRefs.addElement( href );
        this.pageRefs.addElement( src );
        this.pageRefs.addElement( alt );
    }

    /**
     * Adds a page to the viewer.
     */
    public void addPage( Page page ) {
        this.pages.addElement( page );
    }

    /**
     * Adds a named page to the viewer.
     */
    public void addNamedPage( Page page ) {
        if ( this.pagesByName == null ) {
            this.pagesByName = new Hashtable();
        }

        // A page with a name already in use replaces the earlier page.
        this.pagesByName.put( page.name, page );
    }

    /**
     * Lays out all named pages.
     */
    public void updateAllPages() {
        String s = null;

        if ( this.pagesByName == null ) {
            return;
        }

        for ( Enumeration en = this.pagesByName.keys();
            en.hasMoreElements(); ) {
            s = (String) en.nextElement();
            ( (Page ) this.pagesByName.get( s ) ).layout();
        }
    }

    /**
     * Sets the current overlay page.
     */
    public void setOverlayPage( Page page ) {
        this.overlayPage = page;
    }

    /**
     * Reads a section from the binary structure.
     *
     * @return the section object initialized from the binary structure.
     */
    public static Section parseSection( byte[] bytes, int recordOffset, 
        int byteCount ) {

        createdSections++;

        currentSection = new Section();

        readPos = 0;

        if ( byteCount > 0 )  {
            parsing = true;
        }
        else {
            parsing = false;
        }

        while ( parsing ) {
            tag = bytes[ recordOffset + readPos++ ];

            // Tags below 20 carry one int, 20 and 21 carry two, and 22 carries five. Tag bytes of
            // 0x80 and above are negative, so they also take one int and match no case.
            if ( tag < 23 ) { // Integer value
                if ( tag < 20 ) {
                    valueCount = 1;
                }
                else if ( tag >= 20 && tag < 22 ) {
                    valueCount = 2;
                }
                else if ( tag >= 22 ) {
                    valueCount = 5;
                }

                readInts( bytes, recordOffset, byteCount );
            }
            else if ( tag >= 23 && tag <= 27 ) { // String value
                if ( tag == 25 ) { // A text block
                    readTextBlock( bytes, recordOffset, byteCount );
                }
                else {
                    readString( bytes, recordOffset, byteCount );
                }
            }
            else if ( tag == 28 ) {
                readIntArray( bytes, recordOffset, byteCount );
            }
            else { // Unknown tag ends the record.
                // An unknown tag ends the section without consuming any value bytes. The switch
                // below then matches nothing.
                parsing = false;
            }

            switch ( tag ) {
                case 0: // The top margin value.
                    currentSection.topMargin = intValues[ 0 ];
                    break;
                case 1: // The left margin value.
                    currentSection.leftMargin = intValues[ 0 ];
                    break;
                case 2: // The right margin value.
                    currentSection.rightMargin = intValues[ 0 ];
                    break;
                case 3: // The bottom margin value.
                    currentSection.bottomMargin = intValues[ 0 ];
                    break;
                case 4: // The top padding value.
                    currentSection.topPadding = intValues[ 0 ];
                    break;
                case 5: // The left padding value.
                    currentSection.leftPadding = intValues[ 0 ];
                    break;
                case 6: // The right padding value.
                    currentSection.rightPadding = intValues[ 0 ];
                    break;
                case 7: // The border width.
                    currentSection.setBorderWidth( intValues[ 0 ] );
                    break;
                case 8: // The border color.
                    currentSection.setBorderColor( intValues[ 0 ] );
                    break;
                case 9: // The bottom padding value.
                    currentSection.bottomPadding = intValues[ 0 ];
                    break;
                case 10: // The indentation.
                    currentSection.indent = intValues[ 0 ];
                    break;
                case 11: // The width.
                    currentSection.width = intValues[ 0 ];
                    break;
                case 12: // The height.
                    currentSection.height = intValues[ 0 ];
                    break;
                case 13: // The alignment of the section.
                    currentSection.align = intValues[ 0 ];
                    break;
                case 14: // The color of the section.
                    currentSection.setColor( intValues[ 0 ] );
                    break;
                case 15: // The font size.
                    currentSection.fontSize = intValues[ 0 ];
                    break;
                case 16: // The font weight.
                    currentSection.bold = ( intValues[ 0 ] == 1 );
                    break;
                case 17: // The block display mode.
                    currentSection.isBlock = ( intValues[ 0 ] == 1 );
                    break;
                case 18: // The underline font style of the section.
                    currentSection.underline = ( intValues[ 0 ] == 1 );
                    break;
                case 19: // The hidden state of the section.
                    currentSection.hidden = ( intValues[ 0 ] == 1 );
                    break;
                case 20: // The range.
                    currentSection.setRange( intValues[ 0 ], intValues[ 1 ] );
                    break;
                case 21: // The span.
                    currentSection.setSpan( intValues[ 0 ], intValues[ 1 ] );
                    break;
                case 22: // The geometry of the section.
                    currentSection.setGeometry( intValues[ 0 ],
                        intValues[ 1 ], intValues[ 2 ], intValues[ 3 ],
                        intValues[ 4 ] );
                    break;
                case 23: // The anchor value for the section.
                    currentSection.setAnchor( lastString );
                    break;
                case 24: // Soft key bar.
                    // A soft key bar name resolves only if a style record registered it earlier,
                    // so style records must come before the sections that use them.
                    if ( DocumentLoader.getInstance().styles.get( lastString ) != null ) {
                        currentSection.style = 
                            (SoftKeyBar) DocumentLoader.getInstance().styles.get( lastString );
                    }

                    break;
                case 26: // Source image.
                    currentSection.sourceName = lastString;
                    DocumentLoader.getInstance().preloadImage( currentSection.sourceName );
                    break;
                case 27: // Image path without a leading slash.
                    currentSection.path = lastString;
                  
                    // One leading slash is removed, so "/img.png" is stored and preloaded as
                    // "img.png".
                    if ( currentSection.path.startsWith( "/" ) ) {
                        currentSection.path = 
                            currentSection.path.substring( 1 );
                    }

                    DocumentLoader.getInstance().preloadImage( currentSection.path );
                  
                    break;
                case 28: // The start and end values for each block.
                    currentSection.offsets = intArray;
                    break;
            }

            // readPos is relative to recordOffset, so this stops at the end of this record.
            if ( readPos >= byteCount ) {
                parsing = false;
            }
        }

        return currentSection;
    }

    /**
     * Reads valueCount 4-byte integer values from the byte array.
     */
    private static void readInts( byte[] bytes, int recordOffset, 
        int byteCount ) {
        // valueCount must be set before the call and must not exceed 5. Each value is 4 bytes,
        // big-endian. For example, 00 00 01 2C gives 300.
        for ( int i = 0; i < valueCount; i += 1 ) {
            intValues[ i ] = 0;
            // The 0xFF mask stops a negative byte from sign-extending and overwriting the bits
            // already shifted in.
            scratch = ( 0xFF & bytes[ ( recordOffset + readPos++ ) ] );
            intValues[ i ] |= scratch;
            intValues[ i ] <<= 8;
            scratch = ( 0xFF & bytes[ ( recordOffset + readPos++ ) ] );
            intValues[ i ] |= scratch;
            intValues[ i ] <<= 8;
            scratch = ( 0xFF & bytes[ ( recordOffset + readPos++ ) ] );
            intValues[ i ] |= scratch;
            intValues[ i ] <<= 8;
            scratch = ( 0xFF & bytes[ ( recordOffset + readPos++ ) ] );
            intValues[ i ] |= scratch;
        }
    }

    /**
     * Reads a count followed by that many 4-byte integer values.
     */
    private static void readIntArray( byte[] bytes, int recordOffset, 
        int byteCount ) {
        valueCount = 1;

        readInts( bytes, recordOffset, byteCount );
        // The first int is the element count, so 2 values take 4 + 8 = 12 bytes. As a side effect,
        // valueCount is left equal to this count.
        valueCount = intValues[ 0 ];
        // A new array is built on each call, so every section, page and style keeps its own
        // offsets or colors.
        intArray = new int[ valueCount ];

        for ( int i = 0; i < valueCount; i += 1 ) {
            intArray[ i ] = 0;
            scratch = ( 0xFF & bytes[ ( recordOffset + readPos++ ) ] );
            intArray[ i ] |= scratch;
            intArray[ i ] <<= 8;
            scratch = ( 0xFF & bytes[ ( recordOffset + readPos++ ) ] );
            intArray[ i ] |= scratch;
            intArray[ i ] <<= 8;
            scratch = ( 0xFF & bytes[ ( recordOffset + readPos++ ) ] );
            intArray[ i ] |= scratch;
            intArray[ i ] <<= 8;
            scratch = ( 0xFF & bytes[ ( recordOffset + readPos++ ) ] );
            intArray[ i ] |= scratch;
        }
    }

    /**
     * Reads a length-prefixed string, followed by a flag byte, from the
     * byte array.
     */
    public static String readString( byte[] bytes, int recordOffset, 
        int byteCount ) {
        stringLength = 0;
        scratch = 0;

        // A string is a 4-byte big-endian length, then one flag byte, then that many bytes. A
        // length of 7 therefore consumes 12 bytes in all.
        scratch = ( 0xFF & bytes[ ( recordOffset + readPos++ ) ] );
        stringLength |= scratch;
        stringLength <<= 8;
        scratch = ( 0xFF & bytes[ ( recordOffset + readPos++ ) ] );
        stringLength |= scratch;
        stringLength <<= 8;
        scratch = ( 0xFF & bytes[ ( recordOffset + readPos++ ) ] );
        stringLength |= scratch;
        stringLength <<= 8;
        scratch = ( 0xFF & bytes[ ( recordOffset + readPos++ ) ] );
        stringLength |= scratch;
  
        // The flag byte is always consumed, even when the length is zero.
        stringFlag = bytes[ recordOffset + readPos++ ];
  
        if ( stringLength == 0 ) {
            lastString = new String();
        }
        else {
            try {
                lastString = decodeModifiedUtf8( bytes, 
                    ( recordOffset + readPos ), stringLength );
            }
            catch ( Exception ioe ) {
                // When decoding fails, a marker text is used, but readPos still advances by the
                // full length, so the following tags are read from the right place.
                lastString = "** unsupported encoding **";
                System.out.println( 
                    "IOException:" + ioe.getMessage() );
            }
        }

        // The stored length includes the two bytes that decodeModifiedUtf8 skips. A 3-character
        // ASCII string is stored with length 5.
        readPos += stringLength;
        return lastString;
    }

    /**
     * Decodes modified UTF-8, skipping the two leading bytes.
     */
    private static String decodeModifiedUtf8( byte[] bytes, int offset, 
        int utflen ) throws UTFDataFormatException {
        int c = 0;
        int char2 = 0;
        int char3 = 0;
        int count = offset;
        // Decoding begins two bytes in, past the leading pair that the stored length also counts.
        int countPlus = offset + 2;
        int endOffset = count + utflen;
        // utflen must be at least 2. A smaller value makes the StringBuffer constructor throw.
        StringBuffer s = new StringBuffer( utflen - 2 );

        while ( countPlus < endOffset ) {
            c = (int) bytes[ countPlus ] & 0xff;
            switch ( c >> 4 ) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    // 0xxxxxxx
                    countPlus++;
                    s.append( (char) c );
                    break;
                case 12:
                case 13:
                    // 110x xxxx   10xx xxxx
                    countPlus += 2;
                    // The bounds check comes before the continuation byte is read, so a truncated
                    // sequence throws instead of reading past the string.
                    if ( countPlus > endOffset ) {
                        throw new UTFDataFormatException();
                    }

                    // The signed byte does not matter here, because only the bits under 0xC0 and
                    // 0x3F are used.
                    char2 = (int) bytes[ countPlus - 1 ];
                    if ( ( char2 & 0xC0 ) != 0x80 ) {
                        throw new UTFDataFormatException();
                    }

                    // For example, C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
                    s.append( (char) ( ( ( c & 0x1F ) << 6 ) | ( char2 & 0x3F ) ) );
                    break;
                case 14:
                    // 1110 xxxx  10xx xxxx  10xx xxxx
                    countPlus += 3;
                    if ( countPlus > endOffset ) {
                        throw new UTFDataFormatException();
                    }

                    char2 = (int) bytes[ countPlus - 2 ];
                    char3 = (int) bytes[ countPlus - 1 ];
                    if ( ( char2 & 0xC0 ) != 0x80 || ( char3 & 0xC0 ) != 0x80 ) {
                        throw new UTFDataFormatException();
                    }

                    // For example, E2 82 AC gives (0x2 << 12) | (0x02 << 6) | 0x2C = 0x20AC.
                    s.append( (char) ( ( ( c & 0x0F ) << 12 ) | ( ( char2 & 0x3F ) << 6 ) | ( ( char3 & 0x3F ) << 0 ) ) );
                    break;
                // A stray continuation byte or a 4-byte lead byte is rejected. Only 1- to 3-byte
                // forms are decoded.
                default:
                    // 10xx xxxx, 1111 xxxx
                    throw new UTFDataFormatException();
            }
        }

        return new String( s );
    }

    /**
     * Reads a block of text chunks into the current section.
     */
    public static String readTextBlock( byte[] bytes, int offset, int length ){
        int max = 0;
        int start = 0;
        boolean reading = true;
        int value = 0;
        int low = 0;
        String s = "";

        // The leading byte is skipped.
        value = (int) bytes[ offset + readPos++ ];

        valueCount = 1;

        // The 4-byte size counts the chunk bytes that follow it, not the size field itself.
        readInts( bytes, offset, length );
        max = intValues[ 0 ];
        // The block ends when readPos reaches start + max.
        start = readPos;

        while ( reading ) {
            value = (int) bytes[ offset + readPos++ ];

            if ( ( value & 0x80 ) != 0 ) { // Two-byte length.
                low = (int) bytes[ offset + readPos++ ] & 0xFF;

                chunkLength = ( ( value & 0x7F ) << 8 );          
                chunkLength = chunkLength | low;
            }
            else {
                chunkLength = value;
            }

            if ( chunkLength < 0 ) {
                chunkLength = chunkLength * -1;
            }
       
            // A zero length byte stands for a line break and carries no payload.
            if ( value == 0 ) {
                currentSection.appendText( "\n" );
            }
            else {
                // Decode from byte array into a string.
                s = "";

                try {
                    // Each chunk length also counts the two leading bytes that decodeModifiedUtf8
                    // skips. A chunk that fails to decode adds empty text, but readPos still
                    // advances past it.
                    s = decodeModifiedUtf8( bytes, offset + readPos, chunkLength );
                }
                catch ( Exception e ) {
                }

                currentSection.appendText( s );
                readPos += chunkLength;
            }
 
            // Only the text of the last chunk is returned. All chunks have already been appended
            // to currentSection, so this must run only while parseSection has set currentSection.
            if ( readPos >= ( start + max ) ) {
                reading = false;
            }
        }

        return s;
    }

    /**
     * Reads a page from the binary structure.
     *
     * @return The page.
     */
    public static Page parsePage( byte[] bytes, int recordOffset, int byteCount ) {
        boolean modified = false;

        try {
            createdPages++;

            // The page to be updated.
            parsedPage = new Page();

            readPos = 0;

            if ( byteCount > 0 )  {
                parsing = true;
            }
            else {
                parsing = false;
            }

            while ( parsing ) {
                tag = bytes[ recordOffset + readPos++ ];

                // Tags 0 to 9 carry a string, 10 to 28 one int, 29 and 30 two ints, and 31 an int
                // array.
                if ( tag <= 9 ) {
                    readString( bytes, recordOffset, byteCount );
                }
                else if ( tag >= 10 && tag <= 30 ) {
                    if ( tag < 29 ) {
                        valueCount = 1;
                    }
                    else {
                        valueCount = 2;
                    }

                    readInts( bytes, recordOffset, byteCount );
                }
                else if ( tag == 31 ) {
                    readIntArray( bytes, recordOffset, byteCount );
                }
                else { // Unknown tag ends the record.
                    parsing = false;
                }

                switch ( tag ) {
                    case 1: // The target resource for the page.
                        parsedPage.setTarget( 
                            DocumentLoader.getInstance().getPage( lastString ) );
                        break;
                    case 2: // The name of the page.
                        parsedPage.name = lastString;
                        break;
                    case 3: // The label to be displayed as the title of the page.
                        parsedPage.label = lastString;
                        break;
                    case 4: // The content.
                        parsedPage.content = lastString;
                        break;
                    case 5: // The description of the page.
                        parsedPage.description = lastString;
                        break;
                    case 6: // The URL of the page.
                        parsedPage.url = lastString;
                        break;
                    case 7: // The path to the icon for the page.
                        parsedPage.iconPath = lastString;
                        break;
                    case 8: // The title of the section.
                        parsedPage.title = lastString;
                        break;
                    case 9: // The name for the page object.
                        parsedPage.setName( lastString );
                        break;
                    case 10: // The ID for the page object.
                        parsedPage.pageId = intValues[ 0 ];
                        break;
                    case 11: // The ID for the page object, also used as the indent.
                        parsedPage.pageId = intValues[ 0 ];
                    case 12: // The indent.
                        parsedPage.indent = intValues[ 0 ];
                        break;
                    case 13: // The line height.
                        parsedPage.lineHeight = intValues[ 0 ];
                        break;
                    case 14: // The font size to be used by the page.
                        parsedPage.fontSize = intValues[ 0 ];
                        break;
                    case 15: // The top padding of the section.
                        parsedPage.topPadding = intValues[ 0 ];
                        break;
                    case 16: // The depth.
                        parsedPage.depth = intValues[ 0 ];
                        break;
                    case 17: // The height.
                        parsedPage.setHeight( intValues[ 0 ] );
                        break;
                    case 18: // The width.
                        parsedPage.setWidth( intValues[ 0 ] );
                        break;
                    case 19: // The cell spacing.
                        parsedPage.spacing = intValues[ 0 ];
                        break;
                    case 20: // The table alignment.
                        parsedPage.alignment = intValues[ 0 ];
                        break;
                    case 21: // The column width.
                        parsedPage.columnWidth = intValues[ 0 ];
                        break;
                    case 22: // The number of columns.
                        parsedPage.columns = intValues[ 0 ];
                        break;
                    case 23: // The enabled flag.
                        parsedPage.active = ( intValues[ 0 ] == 1 );
                        break;
                    case 24: // The focusable flag.
                        parsedPage.focusable = ( intValues[ 0 ] == 1 );
                        break;
                    case 25: // The centered flag.
                        parsedPage.centered = ( intValues[ 0 ] == 1 );
                        break;
                    case 26: // The bordered flag.
                        parsedPage.bordered = ( intValues[ 0 ] == 1 );
                        break;
                    case 27: // The hidden flag.
                        parsedPage.hidden = ( intValues[ 0 ] == 1 );
                        break;
                    case 28: // The alignment.
                        parsedPage.align = intValues[ 0 ];
                        break;
                    case 29: // Two flags.
                        parsedPage.setFlags( 
                          ( intValues[ 0 ] == 1 ), ( intValues[ 1 ] == 1 ) );
                        break;
                    case 30: // The size.
                        parsedPage.setSize( 
                          ( intValues[ 0 ] ), ( intValues[ 1 ] ) );
                        modified = true;
                        break;
                    case 31: // The start and end values for each block.
                        parsedPage.offsets = intArray;
                        break;
                }

                if ( readPos >= byteCount ) {
                    parsing = false;
                }
            }

            // A page without a size tag is given a size of 0 by 0.
            if ( ! modified ) {
                parsedPage.setSize( 0, 0 );
            }
        }
        catch ( Exception e ) {
        }

        // When an exception occurs, the page is returned with the fields read so far, and the
        // caller still skips the full record length.
        return parsedPage;
    }


    /**
     * Reads a soft key bar style from the binary structure.
     */
    public static SoftKeyBar parseStyle( byte[] bytes, int recordOffset, 
        int byteCount ) {
        parsedStyle = new SoftKeyBar();

        readPos = 0;

        if ( byteCount > 0 )  {
            parsing = true;
        }
        else {
            parsing = false;
        }

        while ( parsing ) {
            tag = bytes[ recordOffset + readPos++ ];

            // Tags below 9 carry one int, 9 carries three, 10 an int array, and 11 to 13 a string.
            if ( tag < 9 ) {
                valueCount = 1;
                readInts( bytes, recordOffset, byteCount );
            }
            else if ( tag == 9 ) {
                valueCount = 3;
                readInts( bytes, recordOffset, byteCount );
            }
            else if ( tag == 10 ) { 
                readIntArray( bytes, recordOffset, byteCount );
            }
            else if ( tag > 10 && tag <= 13 ) {
                readString( bytes, recordOffset, byteCount );
            }
            else { // Unknown tag ends the record.
                parsing = false;
            }

            switch ( tag ) {
                case 1: // The *face* to be used by the font.
                    parsedStyle.fontFace = intValues[ 0 ];
                    break;
                case 2: // The style to be used by the font.
                    parsedStyle.fontStyle = intValues[ 0 ];
                    break;
                case 3: // The size to be used by the font.
                    parsedStyle.fontSize = intValues[ 0 ];
                    break;
                case 4: // The color index.
                    parsedStyle.colorIndex = intValues[ 0 ];
                    break;
                case 5: // The x-position of the softkey bar label.
                    parsedStyle.labelX = intValues[ 0 ];
                    break;
                case 6: // The y-position of the softkey bar label.
                    parsedStyle.labelY = intValues[ 0 ];
                    break;
                case 7: // The width of the softkey bar.
                    parsedStyle.width = intValues[ 0 ];
                    break;
                case 8: // The height of the softkey bar.
                    parsedStyle.height = intValues[ 0 ];
                    break;
                case 9:
                    // The three ints are passed to Font.getFont as face, style and size, in that
                    // order.
                    Font f = Font.getFont( intValues[ 0 ], intValues[ 1 ],
                        intValues[ 2 ] );
                    parsedStyle.setFont( f );
                    break;
                case 10: // The colors.
                    parsedStyle.colors = intArray;
                    break;
                case 11: // The label to be displayed on the soft key bar.
                    parsedStyle.setCaption( lastString );
                    break;
                case 12: // The key for the localized caption in the language table.
                    parsedStyle.captionKey = lastString;
                    break;
                case 13: // Registers the style under the given name.
                   // The style object itself is stored, so tags that come after this one in the
                   // same record still change the registered style.
                   DocumentLoader.getInstance().styles.put( lastString, parsedStyle );
                   break;
            }

            if ( readPos >= byteCount ) {
                parsing = false;
            }
        }

        return parsedStyle;
    }


    /**
     * Reads items from the binary resources file.
     *
     * @return A vector of items or sub-lists.
     */
    public static Vector parseItems( byte[] bytes, int recordOffset, 
        int byteCount, int initialPosition ) {
        boolean reading = true;
        Vector results = null;

        createdLists++;

        results = new Vector();

        readPos = initialPosition;

        if ( byteCount > 0 ) {
            reading = true;
        }
        else {
            reading = false;
        }

        while ( reading ) {
            tag = bytes[ recordOffset + readPos++ ];

            // Unknown item tags consume only their tag byte, and reading goes on.
            switch ( tag ) {
                case 1: // Character item
                    valueCount = 1;
                    readInts( bytes, recordOffset, byteCount );
                    // The cast keeps the low 16 bits. For example, 0x00010041 becomes 0x41.
                    results.addElement( new Character( (char) intValues[ 0 ] ) );
                    break;
                case 2: // Integer item
                    valueCount = 1;
                    readInts( bytes, recordOffset, byteCount );
                    results.addElement( new Integer( intValues[ 0 ] ) );
                    break;
                case 3: // Begin list item (nested vector)
                    // The nested call continues from the shared readPos and stops at its end tag
                    // 5, so this list resumes after the nested list.
                    results.addElement( parseItems( 
                        bytes, recordOffset, byteCount, readPos ) );
                    break;
                case 4: // String item
                    lastString = readString( bytes, recordOffset, byteCount );
                    results.addElement( lastString );
                    break;
                case 5: // End list item
                    reading = false;
                    break;
                case 6: // NULL
                    results.addElement( null );
                    break;
            }

            if ( readPos >= byteCount ) {
                reading = false;
            }
        }

        return results;
    }

    /**
     * Reads the command labels and colors.
     */
    public static void parseDocumentInfo( byte[] bytes, int recordOffset, 
        int byteCount ) {
        readPos = 0;

        if ( byteCount > 0 )  {
            parsing = true;
        }
        else {
            parsing = false;
        }

        while ( parsing ) {
            tag = bytes[ recordOffset + readPos++ ];

            // Every recognised tag also turns the reader commands on. Unknown tags consume only
            // their tag byte.
            switch ( tag ) {
                case 1: // The show command label string.
                    lastString = readString( bytes, recordOffset, byteCount );
                    ReaderCanvas.showCommand = lastString;
                    ReaderCanvas.commandsEnabled = true;
                    break;
                case 2: // The hide command label string.
                    lastString = readString( bytes, recordOffset, byteCount );
                    ReaderCanvas.hideCommand = lastString;
                    ReaderCanvas.commandsEnabled = true;
                    break;
                case 3: // The back command label string.
                    lastString = readString( bytes, recordOffset, byteCount );
                    ReaderCanvas.backCommand = lastString;
                    ReaderCanvas.commandsEnabled = true;
                    break;
                case 4: // The select command label string.
                    lastString = readString( bytes, recordOffset, byteCount );
                    ReaderCanvas.selectCommand = lastString;
                    ReaderCanvas.commandsEnabled = true;
                    break;
                case 5: // The index command label string.
                    lastString = readString( bytes, recordOffset, byteCount );
                    ReaderCanvas.indexCommand = lastString;
                    ReaderCanvas.commandsEnabled = true;
                    break;
                case 6: // The white color.
                    valueCount = 1;
                    readInts( bytes, recordOffset, byteCount );
                    ReaderCanvas.whiteColor = intValues[ 0 ];
                    ReaderCanvas.commandsEnabled = true;
                    break;
                case 7: // The black color.
                    valueCount = 1;
                    readInts( bytes, recordOffset, byteCount );
                    ReaderCanvas.blackColor = intValues[ 0 ];
                    ReaderCanvas.commandsEnabled = true;
                    break;
            }

            if ( readPos >= byteCount ) {
                parsing = false;
            }
        }
    }

    /**
     * Assigns document metadata.
     */
    public static void parseMetadata( byte[] bytes, int recordOffset, 
        int byteCount ) {
        readPos = 0;

        if ( byteCount > 0 )  {
            parsing = true;
        }
        else {
            parsing = false;
        }

        while ( parsing ) {
            tag = bytes[ recordOffset + readPos++ ];

            switch ( tag ) {
                case 1: // The refresh mode.
                    valueCount = 1;
                    readInts( bytes, recordOffset, byteCount );
                    DocumentLoader.refreshMode = intValues[ 0 ];
                    break;
                case 2: // The expiry offset as two 32-bit words.
                    valueCount = 2;
                    readInts( bytes, recordOffset, byteCount );

                    DocumentLoader.expiryOffset = 0;
                    // The expiry is sent as a high word followed by a low word.
                    // The masks stop sign extension. Words 1 and -1 give 0x1FFFFFFFF = 8589934591,
                    // whereas an unmasked -1 would set all 64 bits.
                    long high = intValues[ 0 ] & 0xffffffffL;
                    long low = intValues[ 1 ] & 0xffffffffL;

                    DocumentLoader.expiryOffset |= high;
                    DocumentLoader.expiryOffset <<= 32;
                    DocumentLoader.expiryOffset |= low;

                    break;
                case 3: // The refresh period.
                    readString( bytes, recordOffset, byteCount );
                    DocumentLoader.refreshPeriod = lastString;
                    break;
                case 4: // The base URL.
                    readString( bytes, recordOffset, byteCount );
                    DocumentLoader.defaultBaseUrl = lastString;
                    break;
                case 5: // The offset within the file to the properties.
                    valueCount = 1;

                    // Assign the object for the offset table.
                    if ( offsetTable == null ) {
                        // The table is created once and kept across documents. A name seen again
                        // replaces its earlier offset.
                        offsetTable = new Hashtable();
                    }

                    // The offset int comes before the locale name.
                    readInts( bytes, recordOffset, byteCount );
                    readString( bytes, recordOffset, byteCount );
                    offsetTable.put( lastString, new Integer( intValues[ 0 ] ) );
                    break;
            }

            if ( readPos >= byteCount ) {
                parsing = false;
            }
        }
    }

    /**
     * Reads a value, a string and an item list and passes them to the
     * innermost open page.
     */
    public static void parsePageInfo( byte[] bytes, int recordOffset, 
        int byteCount ) {
        readPos = 0;

        if ( byteCount > 0 )  {
            parsing = true;
        }
        else {
            parsing = false;
        }

        // These are reset so that a missing tag passes 0 or null instead of a value left over from
        // an earlier record.
        intValues[ 0 ] = 0;
        lastString = null;
        pendingItems = null;

        tagValue = intValues[ 0 ];
        stringValue = lastString;

        while ( parsing ) {
            tag = bytes[ recordOffset + readPos++ ];

            switch ( tag ) {
                case 1: // The integer value.
                    valueCount = 1;
                    readInts( bytes, recordOffset, byteCount );
                    tagValue = intValues[ 0 ];
                    break;
                case 2: // The string value.
                    readString( bytes, recordOffset, byteCount );
                    stringValue = lastString;
                    break;
                case 3: // The item list.
                    pendingItems = parseItems( bytes, recordOffset, byteCount, readPos );
                    break;
            }

            if ( readPos >= byteCount ) {
                parsing = false;
            }
        }

        // The values go to the innermost open page. With no page open, they are dropped.
        if ( pageStack.size() != 0 ) {
            lastCreatedPage = (Page) pageStack.lastElement();
            lastCreatedPage.setPageInfo( tagValue, stringValue, pendingItems );
        }
    }

    /**
     * Reads a page reference and adds it to the viewer.
     */
    public static void parseReference( byte[] bytes, int recordOffset, 
        int byteCount ) {
        readPos = 0;

        if ( byteCount > 0 )  {
            parsing = true;
        }
        else {
            parsing = false;
        }

        // Missing tags leave these fields null, and the identifier 0.
        refLabel = null; 
        refHref = null; 
        refSource = null; 
        refAlt = null; 
        refIndex = 0;

        intValues[ 0 ] = 0;
        lastString = null;

        tagValue = intValues[ 0 ];
        stringValue = lastString;

        while ( parsing ) {
            tag = bytes[ recordOffset + readPos++ ];

            switch ( tag ) {
                case 1: // The page label.
                    lastString = readString( bytes, recordOffset, byteCount );
                    refLabel = lastString;
                    break;
                case 2: // The link.
                    lastString = readString( bytes, recordOffset, byteCount );
                    refHref = lastString;
                    break;
                case 3: // The image source.
                    lastString = readString( bytes, recordOffset, byteCount );
                    refSource = lastString;
                    break;
                case 4: // The alternate image.
                    lastString = readString( bytes, recordOffset, byteCount );
                    refAlt = lastString;
                    break;
                case 5: // The page identifier.
                    valueCount = 1;
                    readInts( bytes, recordOffset, byteCount );
                    refIndex = intValues[ 0 ];
                    break;
            }

            if ( readPos >= byteCount )
                parsing = false;
        }

        try {
            // Exceptions raised while adding the reference are ignored, so one bad reference does
            // not stop the parse.
            getInstance().addPageRef( refLabel, refHref, refSource, refAlt, refIndex );
        }
        catch ( Exception e ) {
        }
    }

    /**
     * Reads the records of the document and builds its pages.
     */
    public static void parseRecords( byte[] bytes, SoftKeyBar style ) {
        // The parse state is reset so that pages from a previous document are not used as parents.
        depthCounter = 0;
        offset = 0;
        lastCreatedPage = null;
        parentPage = null;
        lastStyle = null;
        lastSection = null;
        pageStack = null;
        pendingItems = null;

        if ( overrideLoaded ) {
            bytes = readStoredBytes( DocumentLoader.getBinaryUrl() );
        }

        readPos = 0;
        int length = bytes.length;
    
        if ( length > 0 )  {
            moreRecords = true;
        }
        else {
            moreRecords = false;
        }

        byte[] resourceBytes = bytes;
        int recordLength = 0;
        boolean childRecord = false;
        boolean headerRecord = false;
        pageStack = new Vector();

        while ( moreRecords ) {
            childRecord = false;
            headerRecord = false;

            outerTag = resourceBytes[ offset++ ];

            // Every record except a 0xFF byte carries a 4-byte big-endian length after its tag
            // byte. A 0xFF byte stands alone, and after masking with 0x7f it becomes tag 127,
            // which closes the open parent.
            if ( outerTag != -1 ) {
                valueCount = 1;
                readPos = 0;
                readInts( resourceBytes, offset, length );
                offset += readPos;
                recordLength = intValues[ 0 ];
            }

            // The high bit marks a record that opens a parent.
            if ( ( outerTag & 0x80 ) != 0 ) {
                // A child record stays on pageStack after it is parsed, so the records that follow
                // attach to it until a tag 127 record pops it.
                childRecord = true;
            }

            // Check for a section header flag.
            if ( ( outerTag & 0x40 ) != 0 ) {
                headerRecord = true;
            }

            // The flag bits come off in two steps. For example, 0xC4 sets both flags, 0xC4 & 0x7f
            // gives 0x44, and 0x44 & 0xbf gives type 4. The header bit is kept only for 127, so
            // the close tag can still be recognised.
            outerTag = (byte) ( outerTag & 0x7f );

            // Tag 127 closes the open parent; other tags drop the header bit.
            if ( outerTag == 127 ) {
                headerRecord = false;
            }
            else {
                outerTag = (byte) ( outerTag & 0xbf );       
            }

            // Record parsers measure readPos from the record start (offset), while offset itself
            // is absolute within the byte array.
            switch ( outerTag ) {
                case 0: // Metadata.
                    parseMetadata( resourceBytes, offset, recordLength );
                    // The offset always moves by the declared record length, not by what the
                    // record parser consumed. Parsing therefore stays aligned when a parser stops
                    // early on an unknown tag or swallows an exception.
                    offset += recordLength;
                    break;
                case 1: // Style definitions.
                    lastStyle = parseStyle( resourceBytes, offset, recordLength );
                    offset += recordLength;
                    break;
                case 2: // Localized command labels.
                    String s = DocumentLoader.getInstance().getLocale();

                    // These are absolute positions taken from the metadata tag 5 entries, so a
                    // metadata record must come before this one. The locale name is tried first,
                    // then "default", then "def". Parsing continues from the chosen block, not
                    // from the end of this record.
                    if ( offsetTable.containsKey( s ) ) {
                        offset = ( (Integer) offsetTable.get( s ) ).intValue();
                    }
                    else if ( offsetTable.containsKey( "default" ) ) {
                        offset = ( (Integer) offsetTable.get( "default" ) ).intValue();
                    }
                    else {
                        offset = ( (Integer) offsetTable.get( "def" ) ).intValue();
                    }

                    offset += 1;

                    // The block's own 4-byte length follows its tag byte.
                    valueCount = 1;
                    readPos = 0;
                    readInts( resourceBytes, offset, length );
                    recordLength = intValues[ 0 ];
                    offset += 4;

                    parseDocumentInfo( resourceBytes, offset, recordLength );
                    offset += recordLength;
                    break;
                case 3: // Page reference.
                    parseReference( resourceBytes, offset, recordLength );
                    offset += recordLength;
                    break;
                case 4: // Page definitions.
                    lastCreatedPage = parsePage( resourceBytes, offset, recordLength );
                    offset += recordLength;

                    // Only top-level page records become viewer pages. Nested ones become children
                    // of the innermost open page.
                    if ( pageStack.size() > 0 ) {
                        parentPage = (Page) pageStack.lastElement();
                        parentPage.addChild( lastCreatedPage );
                    }
                    else {
                        getInstance().addPage( lastCreatedPage );
                    }

                    if ( childRecord ) {
                        pageStack.addElement( lastCreatedPage );
                    }

                    break;
                case 5: // Section definitions.
                    lastSection = parseSection( resourceBytes, offset, recordLength );
                    offset += recordLength;

                    if ( pageStack.size() != 0 ) {
                        lastCreatedPage = (Page) pageStack.lastElement();

                        // Add the section to the page.
                        if ( headerRecord == true ) {
                            lastCreatedPage.setHeader( lastSection );
                        }
                        else if ( lastSection.isBlock == true ) {
                            lastCreatedPage.prependSection( lastSection );
                        }
                        else {
                            lastCreatedPage.appendSection( lastSection );
                        }
                    }

                    break;
                case 6: // Main page or named page.
                    lastCreatedPage = parsePage( resourceBytes, offset, recordLength );

                    // A page record without a name becomes the main page. A named one can later be
                    // chosen with selectPageByName. Neither is attached to a parent.
                    if ( lastCreatedPage.name == null ) {
                        getInstance().setMainPage( lastCreatedPage );
                    }
                    else {
                        getInstance().addNamedPage( lastCreatedPage );
                    }

                    offset += recordLength;

                    if ( childRecord ) {
                        pageStack.addElement( lastCreatedPage );
                    }

                    break;
                case 7: // Page reference elements.
                    lastCreatedPage = parsePage( resourceBytes, offset, recordLength );
                    DocumentLoader.getInstance().putPage( lastCreatedPage );

                    offset += recordLength;

                    if ( pageStack.size() > 0 ) {
                        parentPage = (Page) pageStack.lastElement();
                        parentPage.addChild( lastCreatedPage );
                    }

                    if ( childRecord ) {
                        pageStack.addElement( lastCreatedPage );
                    }

                    break;
                case 8: // Child or header page elements.
                    lastCreatedPage = parsePage( resourceBytes, offset, recordLength );
                    offset += recordLength;

                    if ( pageStack.size() > 0 ) {
                        parentPage = (Page) pageStack.lastElement();

                        if ( headerRecord == true ) {
                            parentPage.setHeaderPage( lastCreatedPage );
                        }
                        else {
                            // A child of a focusable parent takes the parent's width and height
                            // before it is added.
                            if ( parentPage.focusable == true ) {
                                lastCreatedPage.setWidth( parentPage.getWidth() );
                                lastCreatedPage.setHeight( parentPage.getHeight() );
                            }

                            parentPage.addChild( lastCreatedPage );
                        }
                    }

                    if ( childRecord ) {
                        pageStack.addElement( lastCreatedPage );
                    }

                    break;
                case 9: // The alternate page.
                    lastCreatedPage = parsePage( resourceBytes, offset, recordLength );
                    offset += recordLength;

                    getInstance().setAlternatePage( lastCreatedPage );

                    if ( childRecord ) {
                        pageStack.addElement( lastCreatedPage );
                    }

                    break;
                case 10: // The overlay page.
                    lastCreatedPage = parsePage( resourceBytes, offset, recordLength );
                    offset += recordLength;

                    getInstance().setOverlayPage( lastCreatedPage );

                    if ( childRecord ) {
                        pageStack.addElement( lastCreatedPage );
                    }

                    break;
                case 11: // A listing of items that belong to the page.
                    // Item lists in their own record start at position 0 of the record. Lists
                    // inside page information start at the current readPos instead.
                    pendingItems = parseItems( resourceBytes, offset, recordLength, 0 );

                    if ( pageStack.size() > 0 ) {
                        lastCreatedPage = (Page) pageStack.lastElement();
                        lastCreatedPage.script = pendingItems;
                    }

                    offset += recordLength;
                    break;
                case 12: // Page information.
                    parsePageInfo( resourceBytes, offset, recordLength );
                    offset += recordLength;
                    break;
                case 13: // Skipped record.
                    offset += recordLength;
                    break;
                case 14: // Skipped record.
                    offset += recordLength;
                    break;
                // Tag 127 pops the innermost open page. When no page is open, it ends the whole
                // parse.
                case 127: // End of the containing page.
                    if ( pageStack.size() > 0 ) {
                        pageStack.removeElementAt( pageStack.size() - 1 );
                    }
                    else {
                        moreRecords = false;
                    }

                    break;
                // An unrecognised record type stops parsing, because its length cannot be trusted
                // to skip it.
                default: // Pad byte or unknown type.
                    moreRecords = false;
            }

            if ( offset >= length ) {
                moreRecords = false;
            }
            else if ( style != null ) {
                // Record parsing fills the 5 to 20 part of the progress bar. For example, halfway
                // through gives 5 + (50 * 15) / 100 = 12.
                style.setProgress(
                    5 + ( ( offset * 100 / length ) * 15 ) / 100 );
            }
        }
    }
}
