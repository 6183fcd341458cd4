/*
 * Shows a login and account-creation form on a canvas and sends the entered credentials to the
 * shared GatewayClient. showNotify builds a screen-sized background image and creates the two text
 * fields and fonts, and hideNotify releases them again, so paint is only valid between the two. In
 * the form state, key releases move focus from username (0) to password (1) to the CREATE (2) and
 * LOGIN (3) buttons. Firing a button with both fields filled starts a LoginThread and waits in
 * state 1. The static result hooks then swap in a success or error message box and move to state 2
 * or 3.
 */
package app.core;

import com.ralvidor.bc.midlet.MainBC;
import core.Screen;

import java.io.IOException;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.options.GameOptions;
import app.ui.GameCanvasScreen;
import net.GatewayClient;
import text.BitmapFont;
import text.TextBox;
import text.TextInputField;

public class LoginCanvas extends GameCanvasScreen implements Screen
{
    
    // 0 = showing the form, 1 = waiting for the server, 2 = success, 3 = error
    private int state;
    
    /**
     * Fields are prefilled from this instance in buildScreen, and createAccount and login write
     * the typed text back into it before the request starts.
     */
    private GatewayClient gateway = GatewayClient.getInstance();
    
    /**
     * Offscreen image holding everything that doesn't change while the form is shown; filled by
     * buildScreen and dropped in hideNotify.
     */
    private Image background;
    
    /**
     * Font handles from BitmapFont.addImage; they stay valid from buildScreen until hideNotify
     * removes them.
     */
    private int fieldFont;
    private int baseFont;
    private int backFont;
    private int backFocusedFont;
    
    /**
     * 0 and 1 select the username and password fields, 2 and 3 the CREATE and LOGIN buttons, as
     * read by keyReleased and paint.
     */
    private int focusIndex;
    
    private TextInputField usernameField;
    private TextInputField passwordField;
    
    private MainBC midlet;
    
    /**
     * Pressed-state highlights: keyPressed sets them and the matching key release clears them, so
     * a button looks held down between the two events.
     */
    private boolean createFocused;
    private boolean loginFocused;
    private boolean backFocused;
    
    /**
     * Overlay box that paint draws in states 1 to 3; createAccount and login assign it before
     * setting state 1, so it is never null when drawn.
     */
    private TextBox message;
    
    
    /**
     * The Screen callbacks do nothing here; setup and teardown run from showNotify and hideNotify
     * instead.
     */
    public final void handleEvent( int eventType, Object[] args )
    {
    }


    public final void onStop()
    {
    }


    public final void onDispose()
    {
    }


    public final void onStart()
    {
    }
    
    /**
     * May stay null; every navigate call below checks for that first.
     */
    public final void setMidlet( MainBC midlet )
    {
        this.midlet = midlet;
    }
    
    
    /**
     * Draws the static layout into the background from top to bottom, advancing y past each block,
     * and creates the input fields at positions taken from that layout.
     */
    private void buildScreen()
    {
        // get the background image
        if( background == null )
        {
            // The buffer is reused across calls if still held; it is cleared to black below either
            // way.
            background = GameOptions.getBuffer( getWidth(), getHeight() );
        }
        
        // clear the background to black
        Graphics g = background.getGraphics();
        g.setColor( 0 );
        g.fillRect( 0, 0, getWidth(), getHeight() );
        try
        {
            int y = 0;
            Image mt = Image.createImage( "/m_top.png" );
            g.drawImage( mt, 0, y, Graphics.TOP | Graphics.LEFT );
            // y moves past the top strip and then past the second strip, but not past the third
            // image, so the prompt text is drawn over it.
            y += mt.getHeight();
            mt.getHeight();
            mt = Image.createImage( "/m_lstop.png" );
            g.drawImage( mt, 0, y, Graphics.TOP | Graphics.LEFT );
            y += mt.getHeight();
            mt = Image.createImage( "/m_ls.png" );
            g.drawImage( mt, 0, y, Graphics.TOP | Graphics.LEFT );
            mt = null;
            // The title font is only needed once, so it is removed right after the title is drawn
            // into the background.
            int font = BitmapFont.addImage( Image.createImage( "/font/f_ih" ) );
            BitmapFont.setSpacing( font, -6 , -6 );
            BitmapFont.drawString( g, font, "LOGIN", getWidth() - 4, 2, Graphics.RIGHT | Graphics.TOP );
            BitmapFont.removeFont( font );
            
            // draw the prompt text
            baseFont = BitmapFont.addImage( Image.createImage( "/font/f_wq" ) );
            BitmapFont.setSpacing( baseFont, 0, 1 );
            String message = "PLEASE CHOOSE A USERNAME AND PASSWORD TO VIEW NETWORK RACES.";
            // Wrap width is the screen width minus the 5 px left margin and 2 px more. On a 176 px
            // screen that gives 169 px.
            int[] lines = BitmapFont.wrapText( message, baseFont, getWidth() - 5 - 2, false );
            BitmapFont.drawLines( g, baseFont, message, lines, 5, y + 2, Graphics.TOP | Graphics.LEFT );
            // Each wrapped line adds one line height, plus an 8 px gap. For 3 lines of 10 px, y
            // grows by 38.
            y += lines.length * BitmapFont.lineHeight( baseFont ) + 8;
            
            // draw the labels
            int lab = BitmapFont.addImage( Image.createImage( "/font/f_yq" ) );
            BitmapFont.setSpacing( lab, 0, 0 );
            int x = 5;
            String l = "USERNAME: ";
            BitmapFont.drawString( g, lab, l, x, y + 2, Graphics.TOP | Graphics.LEFT );
            fieldFont = BitmapFont.addImage( Image.createImage( "/font/f_bq" ) );
            BitmapFont.setSpacing( fieldFont, 0, 0 );
            // The field starts right after the label text and is 14 'A' widths wide and 4 px
            // taller than a line. If 'A' is 7 px wide, the box is 98 px wide.
            usernameField = new TextInputField( gateway.getUsername(), 14, x + BitmapFont.stringWidth( lab, l ), y + 2, 14 * BitmapFont.charWidth( fieldFont, 'A' ), BitmapFont.lineHeight( fieldFont ) + 4, fieldFont, 1 );
            usernameField.setColor( 0x9F9F9F );
            usernameField.setCursorColor( 0xFFD39B0A );
            
            // The second row starts one field-font line plus 8 px below the first.
            y += BitmapFont.lineHeight( fieldFont ) + 8;
            BitmapFont.drawString( g, lab, "PASSWORD: ", 5, y + 2, Graphics.TOP | Graphics.LEFT );
            l = "PASSWORD: ";
            passwordField = new TextInputField( gateway.getPassword(), 14, x + BitmapFont.stringWidth( lab, l ), y + 2, 14 * BitmapFont.charWidth( fieldFont, 'A' ), BitmapFont.lineHeight( fieldFont ) + 4, fieldFont, 1 );
            passwordField.setColor( 0x9F9F9F );
            passwordField.setCursorColor( 0xFFD39B0A );
            
            // Both labels are now baked into the background, so their font can go; fieldFont stays
            // because the fields keep drawing with it.
            BitmapFont.removeFont( lab );
            
            // backFont also sets the text of every message box, and backFocusedFont is used for
            // the Back label while it is pressed.
            backFont = BitmapFont.addImage( Image.createImage( "/font/f_wqo" ) );
            BitmapFont.setSpacing( backFont, -2, 0 );
            backFocusedFont = BitmapFont.addImage( Image.createImage( "/font/f_gqo" ) );
            BitmapFont.setSpacing( backFocusedFont, -2, 0 );
            
        }
        catch( IOException ex )
        {
            // A failed resource load skips the rest of the build; the exception is only printed.
            ex.printStackTrace();
        }
    }


    /**
     * Rebuilds the background and fields each time the canvas is shown, because hideNotify
     * released them.
     */
    protected final void showNotify()
    {
        buildScreen();
        state = 0;
        if( gateway.getUsername() == null )
        {
            // With no stored username, focus starts in the username field with its border shown.
            // Otherwise it starts on LOGIN.
            focusIndex = 0;
            // setKeyReleased(false) is called whenever a text field gains focus, and
            // setKeyReleased(true) when focus leaves the password field for the buttons.
            setKeyReleased( false );
            usernameField.setShowBorder( true );
        }
        else
        {
            focusIndex = 3;
        }
    }
    

    /**
     * Frees the background and the four fonts that buildScreen keeps; the field font is among
     * them, so the fields can't be painted until showNotify builds again.
     */
    protected final void hideNotify()
    {
        background = null;
        BitmapFont.removeFont( baseFont );
        BitmapFont.removeFont( fieldFont );
        BitmapFont.removeFont( backFont );
        BitmapFont.removeFont( backFocusedFont );
    }


    /**
     * Presses only update highlights; the actions themselves run in keyReleased.
     */
    public final void keyPressed( int keyCode )
    {
        switch( state )
        {
            case 0:
            {
                if( focusIndex == 2 
                        && getGameAction( keyCode ) == FIRE )
                {
                    createFocused = true;
                    loginFocused = false;
                    repaint();
                }
                else if( focusIndex == 3 
                        && getGameAction( keyCode ) == FIRE )
                {
                    createFocused = false;
                    loginFocused = true;
                    repaint();
                }
                // action 20 is the back action
                if( getGameAction( keyCode ) == 20 )
                {
                    backFocused = true;
                    repaint();
                }

            }
            break;

            default:
            break;
        }
        
    }
    

    /**
     * Acts on the key's game action according to the current state and, in the form, the focused
     * element.
     */
    public final void keyReleased( int keyCode )
    {
        int action = getGameAction( keyCode );
        switch( state )
        {
            case 0:
            {
                switch( focusIndex )
                {
                    case 0:
                    {
                        // FIRE or back moves focus from username to password; every other key is
                        // passed to the field as input.
                        if( action == FIRE  || action == 20 )
                        {
                            usernameField.setShowBorder( false );
                            passwordField.setShowBorder( true );
                            focusIndex = 1;
                            repaint();
                        }
                        else
                        {
                            usernameField.handleKey( action, keyCode );
                            repaint();
                        }
                    }
                    break;
                    
                    case 1:
                    {
                        if( action == FIRE || action == 20 )
                        {
                            passwordField.setShowBorder( false );
                            // Focus leaves the text fields here, which is the counterpart of
                            // setKeyReleased(false) above.
                            setKeyReleased( true );
                            focusIndex = 2;
                            repaint();
                        }
                        else
                        {
                            passwordField.handleKey( action , keyCode );
                            repaint();
                        }
                    }
                    break;
                    
                    case 2:
                    {
                        if( action == FIRE )
                        {
                            createFocused = false;
                            repaint();
                            // Both fields must be non-empty. Otherwise the release only clears the
                            // highlight and nothing is sent.
                            if( usernameField.getText().length() > 0 
                                   && passwordField.getText().length() > 0 )
                            {
                                createAccount();
                            }
                        }
                        else if( action == RIGHT )
                        {
                            // RIGHT and LEFT move between the two buttons; UP from either returns
                            // to the username field.
                            focusIndex = 3;
                            repaint();
                        }
                        else if( action == UP )
                        {
                            focusIndex = 0;
                            setKeyReleased( false );
                            usernameField.setShowBorder( true );
                            repaint();
                        }
                    }
                    break;
                    
                    case 3:
                    {
                        if( action == FIRE )
                        {
                            loginFocused = false;
                            repaint();
                            if( usernameField.getText().length() > 0 
                                   && passwordField.getText().length() > 0 )
                            {
                                login();
                            }
                        }
                        else if( action == LEFT )
                        {
                            focusIndex = 2;
                            repaint();
                        }
                        else if( action == UP )
                        {
                            focusIndex = 0;
                            setKeyReleased( false );
                            usernameField.setShowBorder( true );
                            repaint();
                        }
                    }
                    break;
                }
                

                // This check runs after the focus switch, so releasing back on the username field
                // first moves focus to password and then still navigates away.
                if( action == 20 )
                {
                    backFocused = false;
                    repaint();
                    if( midlet != null )
                        midlet.navigate( -1, null );
                }
            }
            break;
            
            // Keys are ignored while waiting; only a result handler leaves state 1.
            case 1:
            {
            }
            break;
            
            case 2:
            {
                // Any key release after success resets the form state and navigates back, or just
                // repaints when no midlet is set.
                state = 0;
                if( midlet != null )
                    midlet.navigate( -1, null );
                else
                    repaint();
            }
            break;
            
            case 3:
            {
                // Only FIRE dismisses an error, and it returns to the form with the typed text
                // kept.
                if( action == FIRE )
                {
                    state = 0;
                    repaint();
                }
            }
            break;
        }
    }
    
    
    /**
     * Centres a box two thirds of the screen wide. On a 176 px screen, 2*176/3 = 117, and (176 -
     * 117) >> 1 = 29 gives the left edge.
     */
    private void createAccount()
    {
        message = new TextBox( getWidth() * 2 / 3, backFont, "CONNECTING TO SERVER..." );
        int y = message.getHeight();
        message.setPosition( ( ( getWidth() - ( ( getWidth() * 2 / 3 ) ) ) >> 1 ), ( ( getHeight() - y ) >> 1 ) );
        message.setBackgroundColor( 0x7F7F7F );
        message.setBorderColor( 0x000000 );
        
        // State is set to 1 before the thread starts, because both result handlers ignore calls in
        // any other state.
        state = 1;
        
        gateway.setUsername( usernameField.getText() );
        gateway.setPassword( passwordField.getText() );
        
        // The true flag marks an account-creation request; login passes false.
        new LoginThread( this, true ).start();
        repaint();
    }
    
    
    /**
     * Same steps as createAccount, but starts the thread with false.
     */
    private void login()
    {
        message = new TextBox( getWidth() * 2 / 3, backFont, "CONNECTING TO SERVER..." );
        int y = message.getHeight();
        message.setPosition( ( ( getWidth() - ( ( getWidth() * 2 / 3 ) ) ) >> 1 ), ( ( getHeight() - y ) >> 1 ) );
        message.setBackgroundColor( 0x7F7F7F );
        message.setBorderColor( 0x000000 );
        
        state = 1;
        
        gateway.setUsername( usernameField.getText() );
        gateway.setPassword( passwordField.getText() );
        
        new LoginThread( this, false ).start();
        repaint();
    }
    
    
    /**
     * A call arriving outside state 1 is dropped. On failure, HTTP status 200 is shown as the name
     * being taken and any other status as a network error.
     */
    private void showCreateResult( boolean success )
    {
        if( state != 1 )
            return;
        
        if( !success )
        {
            if( gateway.getHttpStatus() == HttpConnection.HTTP_OK )
                message = new TextBox( getWidth() * 2 / 3, backFont, "USERNAME IS IN USE" );
            else
                message = new TextBox( getWidth() * 2 / 3, backFont, "ERROR IN NETWORK COMMUNICATIONS.  TRY AGAIN LATER" );
            int y = message.getHeight();
            message.setPosition( ( ( getWidth() - ( ( getWidth() * 2 / 3 ) ) ) >> 1 ), ( ( getHeight() - y ) >> 1 ) );
            message.setBackgroundColor( 0x7F7F7F );
            message.setBorderColor( 0x000000 );
            
            state = 3;
        }
        else
        {
            message = new TextBox( getWidth() * 2 / 3, backFont, "LOGIN SUCCESSFUL.  PRESS ANY KEY TO CONTINUE" );
            int y = message.getHeight();
            message.setPosition( ( ( getWidth() - ( ( getWidth() * 2 / 3 ) ) ) >> 1 ), ( ( getHeight() - y ) >> 1 ) );
            message.setBackgroundColor( 0x7F7F7F );
            message.setBorderColor( 0x000000 );
            
            state = 2;
        }
        
        repaint();
    }
    
    
    /**
     * Same pattern as showCreateResult, but an HTTP 200 failure is reported as bad credentials.
     */
    private void showLoginResult( boolean success )
    {
        if( state != 1 )
            return;
        
        if( !success )
        {
            if( gateway.getHttpStatus() == HttpConnection.HTTP_OK )
                message = new TextBox( getWidth() * 2 / 3, backFont, "USERNAME AND/OR PASSWORD IS INCORRECT" );
            else
                message = new TextBox( getWidth() * 2 / 3, backFont, "ERROR IN NETWORK COMMUNICATIONS.  TRY AGAIN LATER" );
            
            int y = message.getHeight();
            message.setPosition( ( ( getWidth() - ( ( getWidth() * 2 / 3 ) ) ) >> 1 ), ( ( getHeight() - y ) >> 1 ) );
            message.setBackgroundColor( 0x7F7F7F );
            message.setBorderColor( 0x000000 );
            
            state = 3;
        }
        else
        {
            message = new TextBox( getWidth() * 2 / 3, backFont, "LOGIN SUCCESSFUL.  PRESS ANY KEY TO CONTINUE" );
            int y = message.getHeight();
            message.setPosition( ( ( getWidth() - ( ( getWidth() * 2 / 3 ) ) ) >> 1 ), ( ( getHeight() - y ) >> 1 ) );
            message.setBackgroundColor( 0x7F7F7F );
            message.setBorderColor( 0x000000 );
            
            state = 2;
        }
        
        repaint();
    }
    
    
    /**
     * Draw order matters: background first, then the fields and buttons, with the message box last
     * so it covers everything.
     */
    public final void paint( Graphics g )
    {
        g.drawImage( background, 0, 0, Graphics.TOP | Graphics.LEFT );
        
        usernameField.paint( g );
        passwordField.paint( g );
        
        
        GameOptions.setColors( 0xFFD39B0A, 0xFFF9C573, 0xFF9E7512 );
        // Both buttons share the wider of the two label widths plus 4 px, so they come out the
        // same size.
        int width = BitmapFont.stringWidth( baseFont, "CREATE" ) + 4;
        if( BitmapFont.stringWidth( baseFont, "LOGIN" ) + 4 > width )
            width = BitmapFont.stringWidth( baseFont, "LOGIN" ) + 4;
        // CREATE is right-aligned 2 px left of centre and LOGIN left-aligned 2 px right of it,
        // which leaves a 4 px gap; both sit 2 px above the bottom edge.
        GameOptions.drawButton( g, "CREATE", baseFont, ( getWidth() >> 1 ) - 2, getHeight() - 2, width, BitmapFont.lineHeight( baseFont ) + 2, Graphics.RIGHT | Graphics.BOTTOM, true, focusIndex == 2, createFocused );
        GameOptions.drawButton( g, "LOGIN", baseFont, ( getWidth() >> 1 ) + 2, getHeight() - 2, width, BitmapFont.lineHeight( baseFont ) + 2, Graphics.LEFT | Graphics.BOTTOM, true, focusIndex == 3, loginFocused );
        
        // The Back label sits in the bottom-left corner and switches font while back is held.
        BitmapFont.drawString( g, backFocused ? backFocusedFont : backFont, "Back", 0, getHeight(), Graphics.LEFT | Graphics.BOTTOM );
        
        // In state 0, message may still hold an old box, so it is only drawn in states 1 to 3.
        switch( state )
        {
            case 1:
            case 2:
            case 3:
            {
                message.paint( g );
            }
            break;
        }
    }
    
    
    /**
     * Package-level static entry points that expose the gateway and forward results to the private
     * handlers; their state check makes late results harmless.
     */
    static final GatewayClient getGateway( LoginCanvas s )
    {
        return s.gateway;
    }
    
    
    static final void handleCreateResult( LoginCanvas s, boolean success )
    {
        s.showCreateResult( success );
    }
    
    
    static final void handleLoginResult( LoginCanvas s, boolean success )
    {
        s.showLoginResult( success );
    }
    
    
}
