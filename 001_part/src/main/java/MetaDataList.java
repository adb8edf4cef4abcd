import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The metadata of a database (metadata.xml) or of one fingerprint: named members in the order
 * they were added, no name held twice.
 */
public class MetaDataList
{
    /**
     * Members in the order they were first added; addMember replaces in place, so a name keeps its
     * first position.
     */
    ArrayList<MetaDataElement> members = new ArrayList<MetaDataElement>();

    String fileName     = null;
    String databaseName = null;
    String ref1         = null;
    String ref2         = null;
    String ref3         = null;

    /**
     * Adds a member, or replaces the member of the same name in its place.
     */
    public void addMember( String name, int type, Number value, ArrayList<String> enumStrings )
    {
        MetaDataElement e = new MetaDataElement( name, type, value, enumStrings );

        for( int i = 0; i < members.size(); i++ )
        {
            if( name.equals( members.get( i ).getName() ) )
            {
                members.set( i, e );
                return;
            }
        }
        members.add( e );
    }

    /**
     * Layout: int count, then each member's own data. readData must follow the same order.
     */
    public void writeData( DataOutputStream dos ) throws IOException
    {
        dos.writeInt( members.size() );
        for( int i = 0; i < members.size(); i++ )
            members.get( i ).writeData( dos );
    }

    /**
     * Reads the members written by writeData in place of the current ones.
     */
    public void readData( DataInputStream dis ) throws IOException
    {
        // Cleared first, so a read that fails partway leaves only the members read so far. A count
        // of zero or less leaves the list empty.
        members.clear();

        int num = dis.readInt();

        for( int i = 0; i < num; i++ )
        {
            MetaDataElement e = new MetaDataElement();
            e.readData( dis );
            members.add( e );
        }
    }

    public void setFileName( String fileName )
    {
        this.fileName = fileName;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setDatabaseName( String databaseName )
    {
        this.databaseName = databaseName;
    }

    public void setRef1( String ref1 )
    {
        this.ref1 = ref1;
    }

    public void setRef2( String ref2 )
    {
        this.ref2 = ref2;
    }

    public void setRef3( String ref3 )
    {
        this.ref3 = ref3;
    }

    /**
     * Writes the database name, the reference point names and all members to the file
     * named by getFileName. MetaDataXML reads it back.
     */
    public void writeXML() throws IOException
    {
        // The file is written as UTF-8, so names outside ASCII such as Länge survive the round
        // trip.
        FileWriter fout = new FileWriter( fileName, StandardCharsets.UTF_8 );

        try
        {
            fout.write( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" );
            fout.write( "<i3sdatabase>\n" );
            // A field never set is written as the text null. The spaces inside each tag are
            // trimmed again by MetaDataXML.
            fout.write( "    <name> " + databaseName + " </name>\n" );
            fout.write( "    <ref1> " + ref1 + " </ref1>\n" );
            fout.write( "    <ref2> " + ref2 + " </ref2>\n" );
            fout.write( "    <ref3> " + ref3 + " </ref3>\n" );
            fout.write( "    <metadatalist>\n" );
            for( int i = 0; i < members.size(); i++ )
                members.get( i ).writeXML( fout );
            fout.write( "    </metadatalist>\n" );
            fout.write( "</i3sdatabase>\n" );
        }
        finally
        {
            // Closed in finally so the file handle is released even when a write fails.
            fout.close();
        }
    }
}
