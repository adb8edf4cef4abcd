/*
 * A list of keypoints that can be filled from parallel coordinate arrays, added to or thinned one
 * point at a time, and saved or loaded as an int count followed by each keypoint's own record.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

class Keypoints extends ArrayList<Keypoint>
{
    public Keypoints()
    {
        super();
    }

    public void fromArray( float vl_x[], float vl_y[], float vl_area[], int tlx, int tly )
    {
        clear();

        int k = 0;

        // Stops at the first x value not above -100, or after 1000 entries; the offsets tlx and
        // tly are added to every point taken.
        while( ( vl_x[k] > -100 ) && ( k < 1000 ) )  // Not the nicest way.
        {
            Point2D f = new Point2D( vl_x[k] + tlx, vl_y[k] + tly );
            double  s = vl_area[k];

            super.add( new Keypoint( f, s ) );
            k++;
        }
    }

    public void read( DataInputStream dis, StringBuffer e ) throws IOException
    {
        try
        {
            clear();

            int num = dis.readInt();
            int i;

            for( i = 0; i < num; i++ )
                super.add( Keypoint.read( dis, e ) );
        }
        catch( IOException ex )
        {
            // Clearing here leaves the list empty rather than holding the keypoints read before
            // the failure.
            clear();
            throw ex;
        }
    }

    public void add( Point2D p )
    {
        // Size 0 puts all four corner points on p itself.
        super.add( new Keypoint( p, 0 ) );
    }

    public void removeNearest( double x, double y )
    {
        double d;
        double dMin = Double.POSITIVE_INFINITY;
        // Stays -1 only when the list is empty; on equal distances the earliest keypoint wins
        // because the test is strict.
        int    iMin = -1;

        for( int i = 0; i < this.size(); i++ )
        {
            if( ( d = this.get( i ).sqrDist( x, y ) ) < dMin )
            {
                iMin = i;
                dMin = d;
            }
        }
        if( iMin == -1 )
        {
            // Something is wrong!
            //
            return;
        }
        this.remove( iMin );
    }

    public void write( DataOutputStream dos, StringBuffer e ) throws IOException
    {
        try
        {
            dos.writeInt( size() );
            for( int i = 0; i < size(); i++ )
                get( i ).write( dos, e );
        }
        catch( IOException ex )
        {
            throw ex;
        }
    }
}
