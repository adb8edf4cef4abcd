/*
 * A named metadata value of one of four kinds (yes/no, number, small/medium/large, or a choice
 * from a list of strings). It can be validated, compared and sorted by name, written to and read
 * from a binary stream in one matching layout, and written as an XML fragment. Number values are
 * held as Double and the other kinds as Integer, which the binary writer relies on. An element
 * made with bad parameters keeps null fields, which isSane reports.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JOptionPane;

public class MetaDataElement implements Comparable<MetaDataElement>
{
    final static int UNDEFINED = -1;
    final static int YESNO     = 0;
    final static int NUMBER    = 1;
    final static int SML       = 2;
    final static int ENUM      = 3;

    String            name;
    Number            value;
    int               type;
    ArrayList<String> enumStrings;

    /**
     * Display width in characters, computed once by getWidth; -1 means not yet computed.
     */
    int               maxWidth = -1;

    public MetaDataElement()
    {
        name        = null;
        type        = UNDEFINED;
        value       = null;
        enumStrings = null;
        maxWidth    = -1;
    }


    public MetaDataElement( MetaDataElement e )
    {
        name  = e.name;
        value = e.value;
        type  = e.type;

        // The list is copied, so later changes to one element's enum strings do not show in the
        // other.
        if( e.enumStrings == null )
            this.enumStrings = null;
        else
            this.enumStrings = new ArrayList<String>( e.enumStrings );

        maxWidth = e.maxWidth;
    }


    public boolean isSane()
    {
        if( name == null || type == UNDEFINED || value == null )
            return false;

        // An enum needs at least two choices to be sane.
        if( type == ENUM && ( enumStrings == null || enumStrings.size() < 2 ) )
            return false;

        return true;
    }


    /*
     * Double-check that parameters are with legal values.
     */
    public MetaDataElement( String name, int type, Number value, ArrayList<String> enumStrings )
    {
        this.name        = null;
        this.type        = UNDEFINED;
        this.value       = null;
        this.enumStrings = null;

        // On rejection the fields stay null and UNDEFINED as set just above, so isSane returns
        // false for this element; value itself is not checked here.
        if( ( type < YESNO || type > ENUM ) || name == null || name.isEmpty() )
        {
            JOptionPane.showMessageDialog( I3S.frame, "Parameter error in MetaDataElement::MetaDataElement." );
            return;
        }

        this.name        = name;
        this.type        = type;
        this.value       = value;
        this.enumStrings = copyEnumStrings( enumStrings );
    }


    @Override
    public int compareTo( MetaDataElement m2 )
    {
        // Null names sort before all others; when both names are null this still returns 1.
        if( m2.name == null )
            return 1;
        if( name == null )
            return -1;
        return name.compareTo( m2.name );
    }


    private ArrayList<String> copyEnumStrings( ArrayList<String> enumStrings )
    {
        if( enumStrings == null )
            return null;

        ArrayList<String> ES = new ArrayList<String>();
        int i;

        for( i = 0; i < enumStrings.size(); i++ )
            ES.add( enumStrings.get( i ) );
        return ES;
    }


    public MetaDataElement copy()
    {
        return new MetaDataElement( name, type, value, enumStrings );
    }


    /**
     * Takes a MetaDataElement parameter, so it overloads Object.equals rather than overriding it;
     * elements that fail isSane never compare equal, not even to themselves.
     */
    public boolean equals( MetaDataElement m2 )
    {
        if( !this.isSane() || !m2.isSane() )
            return false;

        if( name.compareTo( m2.name ) != 0 )
            return false;

        if( type != m2.type )
            return false;

        if( value.getClass() != m2.value.getClass() )
            return false;

        if( ( value.getClass().getName() == "java.lang.Double" ) &&
            ( this.value.doubleValue() != m2.value.doubleValue() ) )
            return false;

        if( ( value.getClass().getName() == "java.lang.Integer" ) &&
            ( this.value.intValue() != m2.value.intValue() ) )
            return false;


        return true;
    }


    public void writeData( DataOutputStream dos ) throws IOException
    {
        // Layout: int name length in bytes, the name bytes, int type, then an int or a double
        // depending on type. readData must follow the same order.
        byte[] nameBytes = name.getBytes();
        // getBytes without a charset uses the platform default, and readData decodes with the
        // default as well, so both ends use that charset.
        dos.writeInt( nameBytes.length ); // 32-bit
        dos.write( nameBytes, 0, nameBytes.length );

        dos.writeInt( type );   // 32-bit

        switch( type )
        {
        case YESNO:
        case SML:
        case ENUM:
            // The casts require value to be an Integer for these three types and a Double for
            // NUMBER; any other class throws ClassCastException.
            dos.writeInt( (Integer)value );
            break;
        case NUMBER:
            dos.writeDouble( (Double)value );
            break;
        }
    }


    public void readData( DataInputStream dis ) throws IOException
    {
        int length = dis.readInt();
        byte[] buffer = readBytes( dis, length );

        name  = new String( buffer );
        type  = dis.readInt();

        // A type outside the four known values reads no value and leaves the old one in place.
        switch( type )
        {
        case YESNO:
        case SML:
        case ENUM:
            value = new Integer( dis.readInt() );
            break;
        case NUMBER:
            value = new Double( dis.readDouble() );
            break;
        }
    }


    private static byte[] readBytes( DataInputStream dis, int length ) throws IOException
    {
        if( length < 0 )
            throw new IOException( "Invalid name length in metadata: " + length );

        // Reading in chunks of at most 8192 bytes means a large length from a damaged stream grows
        // the buffer only as bytes actually arrive; a length of 20000 reads 8192, 8192 and 3616
        // bytes when each read fills its chunk.
        int                   chunkSize = Math.min( length, 8192 );
        ByteArrayOutputStream out       = new ByteArrayOutputStream( chunkSize );
        byte[]                chunk     = new byte[chunkSize];
        int                   remaining = length;

        while( remaining > 0 )
        {
            // read may return fewer bytes than asked, so the loop repeats until remaining reaches
            // 0; -1 means the stream ended early.
            int n = dis.read( chunk, 0, Math.min( remaining, chunk.length ) );
            if( n < 0 )
                throw new EOFException( "Unexpected end of metadata." );
            out.write( chunk, 0, n );
            remaining -= n;
        }
        return out.toByteArray();
    }


    public Number getValue()
    {
        return value;
    }


    public void setValue( Number value )
    {
        // The new value must have the same runtime class as the current one, such as Integer for
        // an Integer; otherwise a dialog is shown and the old value is kept.
        if( value.getClass().getName().compareTo( this.value.getClass().getName() ) != 0 )
        {
            JOptionPane.showMessageDialog( I3S.frame, "Parameter error in MetaDataList::setValue. " +
                                           "Value not of the same type" );
            return;
        }
        this.value = value;
    }


    public String getName()
    {
        return name;
    }


    public void setName( String name )
    {
        this.name = name;
    }


    public int getType()
    {
        return type;
    }


    public void setType( int type )
    {
        this.type = type;
    }


    public int getWidth()
    {
        if( maxWidth != -1 )
            return maxWidth;

        // Width is 7 for yes/no and small/medium/large and 6 for numbers; for enums it is the
        // longest string, but at least 7 and at most 20. Strings of length 5 and 12 give 12, and
        // one of length 25 gives 20. An unknown type leaves -1, which is recomputed on each call.
        switch( type )
        {
        case YESNO:
        case SML:
            maxWidth = 7;
            break;
        case NUMBER:
            maxWidth = 6;
            break;
        case ENUM:
            maxWidth = 7;
            for( int i = 0; i < enumStrings.size(); i++ )
            {
                if( enumStrings.get( i ).length() > maxWidth )
                    maxWidth = enumStrings.get( i ).length();
            }
            if( maxWidth > 20 )
                maxWidth = 20;
            break;
        default:
            break;
        }

        return maxWidth;
    }


    public ArrayList<String> getEnumStrings()
    {
        return enumStrings;
    }


    public boolean enumStringExists( String testString, int except )
    {
        // Index except is skipped so that an entry being renamed is not compared with itself; -1
        // checks every entry.
        for( int i = 0; i < enumStrings.size(); i++ )
            if( i != except && enumStrings.get( i ).compareTo( testString ) == 0 )
                return true;

        return false;
    }


    public void setEnumStrings( ArrayList<String> enumStrings )
    {
        // Stores the given list itself, unlike the constructors, which copy it.
        this.enumStrings = enumStrings;
    }


    public boolean isMatch( String name, int type )
    {
        if( this.name.compareTo( name ) == 0 && type == this.type )
            return true;
        else
            return false;
    }


    public void writeXML( FileWriter fout ) throws IOException
    {
        fout.write( "        <metadata>\n" );
        fout.write( "            <name> " + name + " </name>\n" );
        fout.write( "            <type> " );
        switch( type )
        {
        case YESNO:
            fout.write( "yesno </type>\n" );
            break;
        case NUMBER:
            fout.write( "number </type>\n" );
            break;
        case SML:
            fout.write( "smallmediumlarge </type>\n" );
            break;
        case ENUM:
            // Enum choices are written inside the type element, one value element each, before it
            // closes.
            fout.write( "enum \n" );
            writeEnumXML( fout );
            fout.write( "            </type>\n" );
            break;
        }
        fout.write( "        </metadata>\n" );
    }


    private void writeEnumXML( FileWriter fout ) throws IOException
    {
        for( int i = 0; i < enumStrings.size(); i++ )
            fout.write( "                <value> " + enumStrings.get( i ) + " </value>\n" );
    }
}
