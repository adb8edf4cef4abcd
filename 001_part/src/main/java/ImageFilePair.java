import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/*
 *
 * Some static functions for finding paths and names etc. for an image in a
 * file with extension .fgp and another image in a file of another type.
 * Used by other classes.
 *
 *
 */
class ImageFilePair
{

    String s   = null;
    String ext = null;


    /**
     * Probes the image extensions in a fixed order, lowercase before uppercase, and returns the
     * first match. On no match the reason is appended to exceptionText and null is returned, so
     * exceptionText must be non-null whenever s is.
     */
    static public String getImageFilePath( String s, StringBuffer exceptionText )
    {
        if( s == null )
            return null;

        if( exists( s, ".jpg" ) )
            return s.replaceAll( "\\.fgp$", ".jpg" );
        if( exists( s, ".jpeg" ) )
            return s.replaceAll( "\\.fgp$", ".jpeg" );
        if( exists( s, ".gif" ) )
            return s.replaceAll( "\\.fgp$", ".gif" );
        if( exists( s, ".JPG" ) )
            return s.replaceAll( "\\.fgp$", ".JPG" );
        if( exists( s, ".JPEG" ) )
            return s.replaceAll( "\\.fgp$", ".JPEG" );
        if( exists( s, ".GIF" ) )
            return s.replaceAll( "\\.fgp$", ".GIF" );

        exceptionText.append( "Could not find a corresponding image file for " + s );

        return null;
    }

    /**
     * Same probing as getImageFilePath but for the thumbnail, which carries "_thmb" before the
     * extension, e.g. "a.fgp" gives "a_thmb.jpg".
     */
    static public String getImageFilePathThumb( String s, StringBuffer exceptionText )
    {
        if( s == null )
            return null;

        if( exists( s, "_thmb.jpg" ) )
            return s.replaceAll( "\\.fgp$", "_thmb.jpg" );
        if( exists( s, "_thmb.jpeg" ) )
            return s.replaceAll( "\\.fgp$", "_thmb.jpeg" );
        if( exists( s, "_thmb.gif" ) )
            return s.replaceAll( "\\.fgp$", "_thmb.gif" );
        if( exists( s, "_thmb.JPG" ) )
            return s.replaceAll( "\\.fgp$", "_thmb.JPG" );
        if( exists( s, "_thmb.JPEG" ) )
            return s.replaceAll( "\\.fgp$", "_thmb.JPEG" );
        if( exists( s, "_thmb.GIF" ) )
            return s.replaceAll( "\\.fgp$", "_thmb.GIF" );

        exceptionText.append( "Could not find a corresponding thumbnail image file for " + s );

        return null;
    }

    /**
     * Replaces whatever follows the last dot with ".fgp", e.g. "dir/a.jpg" gives "dir/a.fgp". A
     * path with no dot makes lastIndexOf return -1, and substring then throws.
     */
    static public String getFgpFilePath( String s )
    {
        if( s == null )
            return null;
        return s.substring( 0, s.lastIndexOf( '.' ) ) + ".fgp";
    }


    /**
     * Returns only the name part of the found image. It is null when no image exists or the path
     * holds no separator. The search error text is discarded.
     */
    static public String getImageFileName( String s )
    {
        String filePath = getImageFilePath( s, new StringBuffer() );

        if( filePath == null )
            return null;

        // Both separator kinds are checked so Windows and Unix paths both work, and the later one
        // wins.
        int k = filePath.lastIndexOf( '/' );

        if( k < filePath.lastIndexOf( '\\' ) )
            k = filePath.lastIndexOf( '\\' );

        if( k == -1 )
            return null;

        return filePath.substring( k + 1, filePath.length() );
    }

    // Returns the extension including the dot, i.e. ".jpeg" etc.
    //
    static public String getImageFileExtension( String s, StringBuffer exceptionText )
    {
        if( s == null )
            return null;


        if( exists( s, ".jpg" ) )
            return ".jpg";
        if( exists( s, ".jpeg" ) )
            return ".jpeg";
        if( exists( s, ".gif" ) )
            return ".gif";
        if( exists( s, ".JPG" ) )
            return ".JPG";
        if( exists( s, ".JPEG" ) )
            return ".JPEG";
        if( exists( s, ".GIF" ) )
            return ".GIF";

        exceptionText.append( "Could not find a corresponding image file for " + s );

        return null;
    }

    /**
     * Keeps the trailing separator, e.g. "c:\img\a.fgp" gives "c:\img\", so callers can append a
     * file name directly. A bare name gives null.
     */
    static public String getDirectory( String filePath )
    {
        if( filePath == null )
            return null;

        int k = filePath.lastIndexOf( '/' );

        if( k < filePath.lastIndexOf( '\\' ) )
            k = filePath.lastIndexOf( '\\' );

        if( k == -1 )
            return null;
        else
            return filePath.substring( 0, k + 1 );
    }


    // Finds the last directory in a file path string.
    //
    static public String getLastDirectory( String filePath )
    {
        if( filePath == null )
            return null;

        int k = filePath.lastIndexOf( '/' );

        if( k < filePath.lastIndexOf( '\\' ) )
            k = filePath.lastIndexOf( '\\' );

        if( k == -1 )
            return null;

        // Drops the file name, then keeps what follows the next separator back, e.g. "a/b/c.fgp"
        // gives "b" and "b/c.fgp" gives "b".
        String filePath2  = filePath.substring( 0, k );

        k = filePath2.lastIndexOf( '/' );

        if( k < filePath2.lastIndexOf( '\\' ) )
            k = filePath2.lastIndexOf( '\\' );

        if( k == -1 )
            return filePath2;

        return filePath2.substring( k + 1 );
    }


    // newName is considered to be the name of the image file,
    // with extension.
    //
    static public boolean renameBoth( String filePath, String newName, StringBuffer exceptionText )
    {
        File file         = new File( filePath );
        File newImageFile = new File( getDirectory( filePath ) + newName );

        // The image is renamed first. If the fgp rename then fails, the image is renamed back so
        // both files keep matching names.
        if( !file.renameTo( newImageFile ) )
        {
            exceptionText.append( "Renaming " + filePath + " " +
                                  "failed, a file with the new name possibly already exists. Nothing has changed." );
            return false;
        }

        File fgpFile = new File( getFgpFilePath( filePath ) );

        // The fgp name is newName with its extension swapped, so newName must contain a dot.
        String newFgpName = newName.substring( 0, newName.lastIndexOf( '.' ) ) + ".fgp";

        if( !fgpFile.renameTo( new File( getDirectory( filePath ) + newFgpName ) ) )
        {
            // Restores the old image name so it pairs with the unchanged fgp file again. The
            // result of this rename is not checked.
            newImageFile.renameTo( file );
            exceptionText.append( "Renaming " + getFgpFilePath( filePath ) + " " +
                                  "failed, a file with the new name possibly already exists." );
            return false;
        }

        return true;
    }


    // newName is considered to be the name of the image file,
    // with extension.
    //
    // Returns true on success.
    //
    static public boolean copyBoth( String filePath, String newFilePath,
                                    String newName, StringBuffer exceptionText )
    {
        // The image is copied first. copyFile refuses to overwrite, so an existing target stops
        // here with nothing written.
        if( !copyFile( filePath, newFilePath + File.separator + newName, exceptionText ) )
            return false;

        // getFgpFilePath also works on the bare newName, since it only looks at the last dot.
        if( !copyFile( getFgpFilePath( filePath ), newFilePath + File.separator  +
                       getFgpFilePath( newName ), exceptionText ) )
        {
            // If we have created the image file on the other side but could
            // not create the fgp file, delete the image file.

            ( new File( newFilePath + File.separator + newName ) ).delete();

            exceptionText.append( "The corresponding image file has been " +
                                  "deleted as well." );

            return false;
        }

        return true;
    }


    /*
     *
     * Shortens a long file name to desired length according to the following:
     *
     * If the number of characters in the string is <= maxNumChar, the string is returned
     * as it is. Otherwise the shortest tail starting at a "\" or "/" that fits is kept,
     * or else just the last characters. The kept part is prepended with a "...".
     *
     */
    static public String shortenFileName( String s, int maxNumCharacters )
    {
        // Example: "C:/photos/trip/a.jpg" (20 chars) with max 12. The tails from index 2 and 9 are
        // too long for 9 chars, the tail from 14 ("/a.jpg", 6 chars) fits, and the result is
        // ".../a.jpg".
        int sepIndex = -1;

        if( s == null )
            return null;

        if( s.length() <= maxNumCharacters )
            return s;

        while( true )
        {
            if( s.length() - sepIndex <= maxNumCharacters - 3 )
                break;

            int k = s.indexOf( '/', sepIndex + 1 );

            if( k < s.indexOf( '\\', sepIndex + 1 ) )
                k = s.indexOf( '\\', sepIndex + 1 );

            if( k == -1 )
                break;

            sepIndex = k;
        }

        // If no separator tail fits, only the last maxNumCharacters-3 characters are kept.
        // Math.max keeps the index within the string when maxNumCharacters is below 3, which
        // yields just "...".
        if( s.length() - sepIndex > maxNumCharacters - 3 )
            sepIndex = s.length() - Math.max( maxNumCharacters - 3, 0 );

        return "..." + s.substring( sepIndex );
    }

    /**
     * Refuses to overwrite an existing output. The whole input is held in one array sized from
     * file.length() cast to int.
     */
    static public boolean copyFile( String inputFileName, String outputFileName,
                                    StringBuffer e )
    {
        File file = new File( inputFileName );

        if( ( !file.isFile() ) || ( !file.canRead() ) )
        {
            e.append( "A problem occurred when trying to read " + inputFileName );
            return false;
        }

        // I don't know if a buffered stream is faster.
        //
        int  fileSize   = (int)file.length();
        byte byteBuffer[] = new byte[fileSize];

        if( ( new File( outputFileName ) ).exists() )
        {
            e.append( outputFileName + " already exists. Cannot overwrite" );
            return false;
        }

        if( !readFile( inputFileName, byteBuffer, fileSize ) )
        {
            e.append( "A problem occurred when trying to read " + inputFileName );
            return false;
        }
        if( !writeFile( outputFileName, byteBuffer, fileSize ) )
        {
            e.append( "A problem occurred when trying to write " + outputFileName );
            return false;
        }

        return true;
    }


    /*
     *
     * Writes contents of data to a file with a certain size [bytes].
     *
     */
    private static boolean writeFile( String fileName, byte[] data, int size )
    {
        DataOutputStream dataOutputStream = null;

        try
        {
            dataOutputStream = new DataOutputStream( new FileOutputStream( fileName ) );
            dataOutputStream.write( data, 0, size );
            dataOutputStream.close();
        }
        catch( Exception e )
        {
            return false;
        }
        finally
        {
            try { if( dataOutputStream != null ) dataOutputStream.close(); } catch( Exception e ) { }
        }

        return true;
    }


    /*
     *
     * Reads contents of a file into data. Size indicates the number of bytes.
     *
     */
    private static boolean readFile( String fileName, byte[] data, int size )
    {
        DataInputStream dataInputStream = null;

        try
        {
            dataInputStream = new DataInputStream( new FileInputStream( fileName ) );
            dataInputStream.readFully( data, 0, size );
            dataInputStream.close();
        }
        catch( Exception e )
        {
            return false;
        }
        finally
        {
            try { if( dataInputStream != null ) dataInputStream.close(); } catch( Exception e ) { }
        }

        return true;
    }

    private static boolean exists( String s, String extension )
    {
        // Builds the candidate by putting the extension in place of the ".fgp" that ends s, and
        // tests only that the file exists.
        File f = new File( s.replaceAll( "\\.fgp$", extension ) );

        return f.exists();
    }
}
