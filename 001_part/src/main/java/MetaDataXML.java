/*
 * Parses a metadata XML file with the JDK's DOM parser into a MetaDataList. The root must be
 * i3sdatabase, and its name and ref1 to ref3 children become the list's database and reference
 * point names. Each metadata element below the root becomes a member whose type word is looked up
 * in types. Members get no value, only their type and, for enums, their value texts. A missing
 * file, a wrong root, a missing tag or an unknown type word each gives null rather than a partial
 * list.
 */
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a metadata.xml file as written by MetaDataList.writeXML.
 */
public class MetaDataXML
{
    // The type words in the order of the MetaDataElement type numbers.
    private static final List<String> types = Arrays.asList( "yesno", "number", "smallmediumlarge", "enum" );

    private String fileName;

    public MetaDataXML( String fileName )
    {
        this.fileName = fileName;
    }

    /**
     * @return The metadata list, or null when the file is missing or not a metadata file.
     */
    public MetaDataList read()
    {
        File file = new File( fileName );

        // isFile is false both for a missing path and for a folder, so either returns null before
        // any parsing.
        if( !file.isFile() )
            return null;

        try
        {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( file ).getDocumentElement();

            if( !root.getTagName().equals( "i3sdatabase" ) )
                return null;

            MetaDataList mdl = new MetaDataList();

            mdl.setDatabaseName( text( root, "name" ) );
            mdl.setRef1( text( root, "ref1" ) );
            mdl.setRef2( text( root, "ref2" ) );
            mdl.setRef3( text( root, "ref3" ) );

            NodeList list = root.getElementsByTagName( "metadata" );

            for( int i = 0; i < list.getLength(); i++ )
            {
                Element m    = (Element)list.item( i );
                // child looks only at direct children, so a type or name tag nested one level
                // deeper is not found.
                Element t    = child( m, "type" );
                // The type word is the text before any enum values.
                int     type = types.indexOf( t.getFirstChild().getNodeValue().trim() );

                // indexOf is case-sensitive: "Number" gives -1 and rejects the whole file, not
                // just this member.
                if( type == -1 )
                    return null;

                ArrayList<String> enumStrings = null;

                if( type == MetaDataElement.ENUM )
                {
                    enumStrings = new ArrayList<String>();
                    // getElementsByTagName searches all descendants of the type element in
                    // document order, so the enum strings come back in the order they were
                    // written.
                    NodeList values = t.getElementsByTagName( "value" );
                    for( int k = 0; k < values.getLength(); k++ )
                        enumStrings.add( values.item( k ).getTextContent().trim() );
                }
                // addMember replaces an earlier member of the same name, so a repeated name keeps
                // its first position but takes the last definition.
                mdl.addMember( text( m, "name" ), type, null, enumStrings );
            }
            return mdl;
        }
        catch( Exception e )
        {
            return null;
        }
    }

    private static Element child( Element parent, String tag )
    {
        for( Node n = parent.getFirstChild(); n != null; n = n.getNextSibling() )
        {
            if( n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals( tag ) )
                return (Element)n;
        }
        return null;
    }

    private static String text( Element parent, String tag )
    {
        // A missing tag makes child return null and this call throw, and read's catch turns that
        // into a null list.
        return child( parent, tag ).getTextContent().trim();
    }
}
