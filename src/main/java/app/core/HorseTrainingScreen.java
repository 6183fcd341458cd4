/*
 * Runs the stables screen in two modes, chosen by whether the Owner singleton holds a horse.
 * Without a horse it lists the horses from HorseRecordStore that the owner's funds allow, and FIRE
 * buys the selected one and opens a name field over the list. With a horse it lists the training
 * actions from ACTIONS plus a SELL row, charging Horse.levelCosts for training and crediting the
 * horse's price on a sale. keyReleased sends a key to an open message first, then to the name
 * field, then to the list. paint works out how many rows fit, and the key handler uses that count
 * to keep the selection in view.
 */
package app.core;

import com.ralvidor.bc.midlet.MainBC;
import core.Screen;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.options.GameOptions;
import app.race.Horse;
import app.race.HorseRecordStore;
import app.race.Owner;
import app.ui.GameCanvasScreen;
import text.BitmapFont;
import text.TextBox;
import text.TextInputField;

/**
 * The stables: an owner without a horse buys one from the stable and names it; an owner with a
 * horse trains it or sells it.
 */
public class HorseTrainingScreen extends GameCanvasScreen implements Screen
{
    // the actions Horse.train handles, each with what it changes
    private static final int[] ACTIONS = { 0, 1, 2, 4, 5, 6, 7, 8 };
    /**
     * Labels for the list rows, matched to ACTIONS by index, so both arrays must keep the same
     * order and length.
     */
    private static final String[] ACTION_NAMES = {
        "REST", "CONDITION+ENERGY", "CONDITION+ENERGY II", "DIRT SPEED",
        "TURF SPEED", "CONDITION", "STAMINA", "RACE RECOVERY"
    };

    private MainBC midlet;
    /**
     * Read once at construction; the screen changes the singleton's horse and funds directly.
     */
    private Owner owner = Owner.getInstance();

    /**
     * Holds at most 60 horses; saleCount says how many of its leading slots refresh filled.
     */
    private Horse[] forSale = new Horse[60];
    private int saleCount;
    private int selected;
    /**
     * Index of the first row drawn; keyReleased moves it so that selected stays inside the window
     * of visibleRows rows.
     */
    private int scroll;
    /**
     * Set by paint from the screen height, so it reflects the last frame drawn.
     */
    private int visibleRows;
    /**
     * Top of the list area below the header images, taken in buildScreen.
     */
    private int listTop;

    /**
     * Non-null only while a just-bought horse is being named; until FIRE or action 20 it takes
     * every key.
     */
    private TextInputField nameField;
    /**
     * The bought horse's stable name, used if the owner leaves the new name blank.
     */
    private String stableName;
    /**
     * A modal notice; while it is set, the next key release only closes it.
     */
    private TextBox message;

    private Image background;
    private int titleFont;
    private int labelFont;
    private int textFont;
    private int fieldFont;
    private int backFont;
    private int backFocusedFont;
    private boolean backFocused;

    public final void handleEvent( int eventType, Object[] args )
    {
        // Any event resets the selection and, without a horse, reloads the sale list.
        refresh();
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

    // Lists the horses for sale, or the training actions and SELL for the owner's horse.
    private void refresh()
    {
        // Both are reset so that a list that shrinks never leaves the selection past its end.
        selected = 0;
        scroll = 0;
        // The owner's funds are passed as the price limit. With a horse the list is not reloaded
        // and saleCount may be stale, but rowCount ignores it then.
        if( owner.horse == null )
            saleCount = HorseRecordStore.getInstance().copyBelowThreshold( forSale, 0, forSale.length, owner.funds );
    }

    private int rowCount()
    {
        // Eight training rows and one SELL row make 9 rows while a horse is owned.
        return owner.horse == null ? saleCount : ACTIONS.length + 1;
    }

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
            // paint starts the cash line just below this point, over the last header image.
            listTop = y;
            titleFont = BitmapFont.addImage( Image.createImage( "/font/f_ih" ) );
            BitmapFont.setSpacing( titleFont, -5, 0 );
            BitmapFont.drawString( g, titleFont, "Stables", getWidth() - 4, 2, Graphics.RIGHT | Graphics.TOP );
            // The title font is used once and freed here; the other fonts stay until hideNotify.
            BitmapFont.removeFont( titleFont );
            labelFont = BitmapFont.addImage( Image.createImage( "/font/f_yq" ) );
            BitmapFont.setSpacing( labelFont, 0, 1 );
            textFont = BitmapFont.addImage( Image.createImage( "/font/f_wq" ) );
            BitmapFont.setSpacing( textFont, 0, 1 );
            fieldFont = BitmapFont.addImage( Image.createImage( "/font/f_bq" ) );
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
        // False only while the name field is open, matching buy and the end of naming in
        // keyReleased.
        setKeyReleased( nameField == null );
    }

    protected final void hideNotify()
    {
        // Frees the buffer and the fonts that buildScreen kept; showNotify must rebuild them
        // before the next paint.
        background = null;
        BitmapFont.removeFont( labelFont );
        BitmapFont.removeFont( textFont );
        BitmapFont.removeFont( fieldFont );
        BitmapFont.removeFont( backFont );
        BitmapFont.removeFont( backFocusedFont );
    }

    private void showMessage( String text )
    {
        // The box is two thirds of the screen wide and centered: on a 240-pixel screen it is 160
        // wide at x = (240 - 160) >> 1 = 40.
        message = new TextBox( getWidth() * 2 / 3, textFont, text );
        message.setPosition( ( getWidth() - message.getWidth() ) >> 1, ( getHeight() - message.getHeight() ) >> 1 );
        message.setBackgroundColor( 0x26465B );
        message.setBorderColor( 0xFFD73C );
    }

    public final void keyPressed( int keyCode )
    {
        // Only the Back highlight is set on press; everything else waits for the release.
        if( getGameAction( keyCode ) == 20 )
        {
            backFocused = true;
            repaint();
        }
    }

    public final void keyReleased( int keyCode )
    {
        int action = getGameAction( keyCode );
        // The key that closes the message does nothing else, not even Back, though the scroll
        // check and repaint below still run.
        if( message != null )
        {
            // a message is closed by the next key
            message = null;
        }
        else if( nameField != null )
        {
            // naming the horse just bought; an empty name keeps the stable's name
            if( action == FIRE || action == 20 )
            {
                // Action 20 confirms the name just as FIRE does, so Back cannot leave while the
                // field is open.
                String name = nameField.getText().trim();
                owner.horse.setName( name.length() > 0 ? name : stableName );
                nameField = null;
                setKeyReleased( true );
                // refresh puts the list in training mode, since the owner now has a horse.
                refresh();
            }
            else
            {
                nameField.handleKey( action, keyCode );
            }
        }
        else if( action == 20 )
        {
            backFocused = false;
            if( midlet != null )
                midlet.navigate( -1, null );
            return;
        }
        else if( action == UP && selected > 0 )
        {
            selected--;
        }
        else if( action == DOWN && selected < rowCount() - 1 )
        {
            selected++;
        }
        else if( action == FIRE && rowCount() > 0 )
        {
            if( owner.horse == null )
                buy( forSale[selected] );
            else if( selected == ACTIONS.length )
                sell();
            else
                train( ACTIONS[selected] );
        }
        // Keeps the selection on screen: with 5 visible rows and scroll at 0, moving to row 5 sets
        // scroll to 5 - 5 + 1 = 1.
        if( selected < scroll )
            scroll = selected;
        else if( selected >= scroll + visibleRows )
            scroll = selected - visibleRows + 1;
        repaint();
    }

    private void buy( Horse horse )
    {
        // A horse the owner cannot afford is refused without a message.
        if( horse.getPrice() > owner.funds )
            return;
        owner.funds -= horse.getPrice();
        stableName = horse.getName();
        // The owner receives new Horse(horse), with the stable name set on it until the owner
        // picks another.
        owner.horse = new Horse( horse );
        owner.horse.setName( stableName );
        // a fresh horse takes the sold one's place in the stable
        HorseRecordStore.getInstance().saveHorse( horse );
        // The field opens at mid-screen, 11 widths of 'A' wide; from here on keyReleased sends
        // keys to it.
        nameField = new TextInputField( null, 11, 5, getHeight() >> 1, 11 * BitmapFont.charWidth( fieldFont, 'A' ), BitmapFont.lineHeight( fieldFont ) + 4, fieldFont, 0 );
        nameField.setColor( 0x9F9F9F );
        nameField.setCursorColor( 0xFFD39B0A );
        nameField.setShowBorder( true );
        setKeyReleased( false );
    }

    private void train( int action )
    {
        // The cost is looked up by action code, not by row index.
        if( Horse.levelCosts[action] > owner.funds )
        {
            showMessage( "NOT ENOUGH CASH FOR THIS TRAINING." );
            return;
        }
        // Funds are charged before the horse is trained.
        owner.funds -= Horse.levelCosts[action];
        owner.horse.train( action );
    }

    private void sell()
    {
        // The price is read before the horse is dropped, and refresh then reloads the sale list
        // against the new funds.
        owner.funds += owner.horse.getPrice();
        owner.horse = null;
        refresh();
        showMessage( "HORSE SOLD." );
    }

    public final void paint( Graphics g )
    {
        g.drawImage( background, 0, 0, Graphics.TOP | Graphics.LEFT );
        int lh = BitmapFont.lineHeight( textFont );
        int y = listTop + 2;
        BitmapFont.drawString( g, labelFont, "CASH:", 5, y, Graphics.TOP | Graphics.LEFT );
        BitmapFont.drawString( g, textFont, GameOptions.formatCount( owner.funds, false ), 5 + BitmapFont.stringWidth( labelFont, "CASH: " ), y, Graphics.TOP | Graphics.LEFT );
        y += lh + 2;
        String[] rows;
        String[] prices;
        Horse horse = owner.horse;
        if( horse == null )
        {
            // An empty sale list shows a notice in place of the heading.
            BitmapFont.drawString( g, labelFont, saleCount == 0 ? "NO HORSE YOU CAN AFFORD." : "HORSES FOR SALE:", 5, y, Graphics.TOP | Graphics.LEFT );
            rows = new String[saleCount];
            prices = new String[saleCount];
            for( int i = 0; i < saleCount; i++ )
            {
                // Each row shows the name, stat 0 (which the tests read as the age) and the sex,
                // with the price on the right.
                rows[i] = forSale[i].getName() + " " + forSale[i].getStat( 0 ) + " " + forSale[i].getSex();
                prices[i] = GameOptions.formatCount( forSale[i].getPrice(), true );
            }
        }
        else
        {
            BitmapFont.drawString( g, textFont, horse.getName() + " " + horse.getStat( 0 ) + " " + horse.getSex(), 5, y, Graphics.TOP | Graphics.LEFT );
            y += lh;
            BitmapFont.drawString( g, textFont, horse.getStyle(), 5, y, Graphics.TOP | Graphics.LEFT );
            y += lh;
            // getStat(7) is evaluated before isTired in this expression. The tests show isTired
            // can raise that stat, so such a change shows on the next paint.
            BitmapFont.drawString( g, labelFont, "CONDITION: " + horse.getStat( 7 ) + ( horse.isTired() ? " TIRED" : "" ), 5, y, Graphics.TOP | Graphics.LEFT );
            rows = new String[ACTIONS.length + 1];
            prices = new String[rows.length];
            for( int i = 0; i < ACTIONS.length; i++ )
            {
                rows[i] = ACTION_NAMES[i];
                prices[i] = GameOptions.formatCount( Horse.levelCosts[ACTIONS[i]], false );
            }
            rows[ACTIONS.length] = "SELL";
            prices[ACTIONS.length] = GameOptions.formatCount( horse.getPrice(), true );
        }
        y += lh + 4;
        // Leaves one line plus 2 pixels at the bottom for Back. With height 320, y at 100 and a
        // line height of 12, (320 - 100 - 12 - 2) / 12 = 17 rows.
        visibleRows = ( getHeight() - y - lh - 2 ) / lh;
        for( int i = scroll; i < rows.length && i < scroll + visibleRows; i++ )
        {
            // The selected row is drawn in labelFont as its highlight.
            int font = i == selected ? labelFont : textFont;
            BitmapFont.drawString( g, font, rows[i], 5, y, Graphics.TOP | Graphics.LEFT );
            BitmapFont.drawString( g, font, prices[i], getWidth() - 2, y, Graphics.TOP | Graphics.RIGHT );
            y += lh;
        }
        if( nameField != null )
        {
            g.setColor( 0x26465B );
            // Panel behind the naming prompt, placed around the field's mid-screen position.
            g.fillRect( 2, ( getHeight() >> 1 ) - lh - 4, getWidth() - 4, 2 * lh + 12 );
            BitmapFont.drawString( g, labelFont, "NAME YOUR HORSE:", 5, ( getHeight() >> 1 ) - lh - 2, Graphics.TOP | Graphics.LEFT );
            nameField.paint( g );
        }
        // The message is drawn after the list and the name panel, so it covers them.
        if( message != null )
            message.paint( g );
        BitmapFont.drawString( g, backFocused ? backFocusedFont : backFont, "Back", 0, getHeight(), Graphics.LEFT | Graphics.BOTTOM );
    }
}
