/*
 * Collects a new owner's name and country, then starts the season. buildScreen draws the fixed
 * parts once into an off-screen image and loads the fonts that paint and the key handlers use.
 * hideNotify frees them, so showNotify must run before the next paint. Key releases move focus
 * through the name field, the country chooser and START, and wrap the country index around
 * RaceConstants.COUNTRY_NAMES. START with a non-blank name initializes the Owner singleton with
 * STARTING_FUNDS and hands control back to the MIDlet.
 */
package app.core;

import com.ralvidor.bc.midlet.MainBC;
import core.Screen;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.options.GameOptions;
import app.race.Owner;
import app.racing.constants.RaceConstants;
import app.ui.GameCanvasScreen;
import text.BitmapFont;
import text.TextInputField;

/**
 * New game: the owner's name, the owner's country and START, which begins a season with the
 * starting funds.
 */
public class FlagSetupCanvas extends GameCanvasScreen implements Screen
{
    /**
     * Cash the owner starts with, passed to Owner.initialize when START is confirmed.
     */
    private static final int STARTING_FUNDS = 50000;

    /**
     * Null until setMidlet runs; both navigations check it, so without it the keys still work but
     * the screen never leaves.
     */
    private MainBC midlet;

    // 0 = name field, 1 = country, 2 = START
    private int focusIndex;
    /**
     * Index into RaceConstants.COUNTRY_NAMES, starting at 0 and kept in range by the wrapping
     * arithmetic in keyReleased; it is passed unchanged to Owner.initialize.
     */
    private int country;

    private TextInputField nameField;
    private Image background;
    private int labelFont;
    private int baseFont;
    private int fieldFont;
    private int backFont;
    private int backFocusedFont;
    private int countryY;

    /**
     * True only while FIRE is held on START, from keyPressed to keyReleased, so the button paints
     * as pressed.
     */
    private boolean startFocused;
    /**
     * True while the game action 20 is held; paint then uses the highlighted Back font.
     */
    private boolean backFocused;

    public final void handleEvent( int eventType, Object[] args )
    {
    }

    public final void setMidlet( MainBC midlet )
    {
        this.midlet = midlet;
    }

    public final void onStart()
    {
    }

    public final void onStop()
    {
    }

    public final void onDispose()
    {
    }

    /**
     * Rebuilds the background buffer and the name field on every showNotify. The field is
     * recreated with the old field's text, so a name typed before the screen was hidden survives.
     * Its width is 12 times the width of 'A' in the field font.
     */
    private void buildScreen()
    {
        background = GameOptions.getBuffer( getWidth(), getHeight() );
        Graphics g = background.getGraphics();
        g.setColor( 0 );
        g.fillRect( 0, 0, getWidth(), getHeight() );
        try
        {
            int y = 0;
            Image mt = Image.createImage( "/m_top.png" );
            g.drawImage( mt, 0, y, Graphics.TOP | Graphics.LEFT );
            y += mt.getHeight();
            mt = Image.createImage( "/m_lstop.png" );
            g.drawImage( mt, 0, y, Graphics.TOP | Graphics.LEFT );
            y += mt.getHeight();
            mt = Image.createImage( "/m_ls.png" );
            g.drawImage( mt, 0, y, Graphics.TOP | Graphics.LEFT );
            mt = null;
            // The title font is needed for this one string only, so it is freed at once; the fonts
            // loaded below stay until hideNotify.
            int font = BitmapFont.addImage( Image.createImage( "/font/f_ih" ) );
            BitmapFont.setSpacing( font, -6, -6 );
            BitmapFont.drawString( g, font, "NEW GAME", getWidth() - 4, 2, Graphics.RIGHT | Graphics.TOP );
            BitmapFont.removeFont( font );

            baseFont = BitmapFont.addImage( Image.createImage( "/font/f_wq" ) );
            BitmapFont.setSpacing( baseFont, 0, 1 );
            labelFont = BitmapFont.addImage( Image.createImage( "/font/f_yq" ) );
            BitmapFont.setSpacing( labelFont, 0, 0 );
            fieldFont = BitmapFont.addImage( Image.createImage( "/font/f_bq" ) );
            BitmapFont.setSpacing( fieldFont, 0, 0 );
            y += 8;
            BitmapFont.drawString( g, labelFont, "OWNER NAME:", 5, y, Graphics.TOP | Graphics.LEFT );
            y += BitmapFont.lineHeight( labelFont ) + 2;
            nameField = new TextInputField( nameField == null ? null : nameField.getText(), 12, 5, y, 12 * BitmapFont.charWidth( fieldFont, 'A' ), BitmapFont.lineHeight( fieldFont ) + 4, fieldFont, 0 );
            nameField.setColor( 0x9F9F9F );
            nameField.setCursorColor( 0xFFD39B0A );
            nameField.setShowBorder( focusIndex == 0 );
            y += BitmapFont.lineHeight( fieldFont ) + 12;
            BitmapFont.drawString( g, labelFont, "COUNTRY:", 5, y, Graphics.TOP | Graphics.LEFT );
            // paint draws the country chooser at this height, because it changes with each key and
            // cannot be baked into the background.
            countryY = y + BitmapFont.lineHeight( labelFont ) + 2;

            backFont = BitmapFont.addImage( Image.createImage( "/font/f_wqo" ) );
            BitmapFont.setSpacing( backFont, -2, 0 );
            backFocusedFont = BitmapFont.addImage( Image.createImage( "/font/f_gqo" ) );
            BitmapFont.setSpacing( backFocusedFont, -2, 0 );
        }
        catch( IOException ex )
        {
            ex.printStackTrace();
        }
    }

    protected final void showNotify()
    {
        buildScreen();
        // Passes false only while the name field has focus; keyReleased sets the same flag as
        // focus leaves or re-enters the field.
        setKeyReleased( focusIndex != 0 );
    }

    protected final void hideNotify()
    {
        // Drops the buffer and frees every font handle that buildScreen kept, so a paint before
        // the next showNotify would find them gone.
        background = null;
        BitmapFont.removeFont( baseFont );
        BitmapFont.removeFont( labelFont );
        BitmapFont.removeFont( fieldFont );
        BitmapFont.removeFont( backFont );
        BitmapFont.removeFont( backFocusedFont );
    }

    public final void keyPressed( int keyCode )
    {
        // Presses only set highlight flags; every action happens on release, which clears them
        // again.
        int action = getGameAction( keyCode );
        if( focusIndex == 2 && action == FIRE )
        {
            startFocused = true;
            repaint();
        }
        if( action == 20 )
        {
            backFocused = true;
            repaint();
        }
    }

    public final void keyReleased( int keyCode )
    {
        int action = getGameAction( keyCode );
        // The game action 20 leaves from any focus. It is checked before the switch, so the name
        // field never receives it.
        if( action == 20 )
        {
            backFocused = false;
            if( midlet != null )
                midlet.navigate( -1, null );
            return;
        }
        switch( focusIndex )
        {
            case 0:
                if( action == FIRE )
                {
                    nameField.setShowBorder( false );
                    setKeyReleased( true );
                    focusIndex = 1;
                }
                else
                {
                    // Every key but FIRE, UP and DOWN included, goes to the field for editing, so
                    // only FIRE moves focus off it.
                    nameField.handleKey( action, keyCode );
                }
                break;
            case 1:
                if( action == LEFT )
                {
                    // The length is added before subtracting because Java's % keeps the sign of
                    // the left operand. With 5 names, LEFT from 0 gives (0 + 5 - 1) % 5 = 4, the
                    // last name.
                    country = ( country + RaceConstants.COUNTRY_NAMES.length - 1 ) % RaceConstants.COUNTRY_NAMES.length;
                }
                else if( action == RIGHT )
                {
                    // RIGHT from the last index wraps back to 0.
                    country = ( country + 1 ) % RaceConstants.COUNTRY_NAMES.length;
                }
                else if( action == FIRE || action == DOWN )
                {
                    focusIndex = 2;
                }
                else if( action == UP )
                {
                    focusIndex = 0;
                    // Turns the flag off again as the field regains focus, matching showNotify.
                    setKeyReleased( false );
                    nameField.setShowBorder( true );
                }
                break;
            case 2:
                if( action == FIRE )
                {
                    // Cleared before the name check, so a refused START still pops the button back
                    // up.
                    startFocused = false;
                    // As on the login screen, nothing is started without a name.
                    if( nameField.getText().trim().length() > 0 )
                    {
                        // The trimmed name is stored, so surrounding spaces never reach the owner.
                        Owner.getInstance().initialize( nameField.getText().trim(), STARTING_FUNDS, country );
                        if( midlet != null )
                            midlet.navigate( -1, null );
                    }
                }
                else if( action == UP )
                {
                    focusIndex = 1;
                }
                break;
        }
        // Repaints after every release, even for keys that changed nothing.
        repaint();
    }

    public final void paint( Graphics g )
    {
        g.drawImage( background, 0, 0, Graphics.TOP | Graphics.LEFT );
        nameField.paint( g );
        // The focused chooser is drawn in labelFont as its highlight; the arrows show that LEFT
        // and RIGHT cycle it.
        BitmapFont.drawString( g, focusIndex == 1 ? labelFont : baseFont, "< " + RaceConstants.COUNTRY_NAMES[country] + " >", 5, countryY, Graphics.TOP | Graphics.LEFT );
        GameOptions.setColors( 0xFFD39B0A, 0xFFF9C573, 0xFF9E7512 );
        // The three colors are set right before the START button is drawn; its last two flags
        // follow focus on START and the held FIRE key.
        GameOptions.drawButton( g, "START", baseFont, getWidth() >> 1, getHeight() - 2, BitmapFont.stringWidth( baseFont, "START" ) + 4, BitmapFont.lineHeight( baseFont ) + 2, Graphics.HCENTER | Graphics.BOTTOM, true, focusIndex == 2, startFocused );
        BitmapFont.drawString( g, backFocused ? backFocusedFont : backFont, "Back", 0, getHeight(), Graphics.LEFT | Graphics.BOTTOM );
    }
}
