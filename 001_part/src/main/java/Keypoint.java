import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Marker stored as a center and four points: p1/p2 span the major axis and p3/p4 the minor axis.
 * size is known only from the first constructor, and -1 marks it unknown.
 */
class Keypoint
{
    private Point2D center;
    private Point2D p1;
    private Point2D p2;
    private Point2D p3;
    private Point2D p4;

    private double size = -1.0;

    /*
     * Construct a simple keypoint with size.
     */
    Keypoint( Point2D f, double size )
    {
        // Example: f = (10, 20) and size 4 give p1 (8, 20), p2 (12, 20), p3 (10, 18), p4 (10, 22).
        this.size = size;
        double h          = size / 2.0;

        center = new Point2D( f );

        p1 = new Point2D( f.getX() - h, f.getY() );  // left
        p2 = new Point2D( f.getX() + h, f.getY() );  // right
        p3 = new Point2D( f.getX(), f.getY() - h );  // above
        p4 = new Point2D( f.getX(), f.getY() + h );  // below
    }

    /*
     * Construct a keypoint from four corner points around center.
     */
    Keypoint( Point2D p1, Point2D p2, Point2D p3, Point2D p4 )
    {
        this.p1 = new Point2D( p1 );
        this.p2 = new Point2D( p2 );
        this.p3 = new Point2D( p3 );
        this.p4 = new Point2D( p4 );

        // Construct center point
        //
        center  = new Point2D( ( p1.getX() + p2.getX() ) / 2.0, ( p1.getY() + p2.getY() ) / 2.0 );

        // This center is the midpoint of p1 and p2 only; p3 and p4 do not affect it.
        size = -1.0;
    }

    void cmpBoundingBox( double boundingBox[] )
    {
        center.cmpBoundingBox( boundingBox );
    }

    /*
     * Return the four corner points.
     */
    Point2D   getP1()
    {
        return p1;
    }

    Point2D   getP2()
    {
        return p2;
    }

    Point2D   getP3()
    {
        return p3;
    }

    Point2D   getP4()
    {
        return p4;
    }

    /*
     * Read a keypoint.
     */
    public static Keypoint read( DataInputStream dis, StringBuffer e ) throws IOException
    {
        Point2D p1;
        Point2D p2;
        Point2D p3;
        Point2D p4;

        try
        {
            // Two leading values are skipped; the center is computed from the corner points.
            dis.readDouble();
            dis.readDouble();
            p1      = new Point2D( dis.readDouble(), dis.readDouble() );
            p2      = new Point2D( dis.readDouble(), dis.readDouble() );
            p3      = new Point2D( dis.readDouble(), dis.readDouble() );
            p4      = new Point2D( dis.readDouble(), dis.readDouble() );
        }
        catch( IOException ex )
        {
            e.append( "Error while reading keypoint data." );
            // The message is added and the exception rethrown, so the caller still aborts the
            // whole read.
            throw ex;
        }
        return new Keypoint( p1, p2, p3, p4 );
    }

    /*
     * Write a keypoint.
     */
    public void write( DataOutputStream dos, StringBuffer e ) throws IOException
    {
        try
        {
            // The center leads, as read expects, though read computes it again.
            dos.writeDouble( center.getX() );
            dos.writeDouble( center.getY() );
            dos.writeDouble( p1.getX() );
            dos.writeDouble( p1.getY() );
            dos.writeDouble( p2.getX() );
            dos.writeDouble( p2.getY() );
            dos.writeDouble( p3.getX() );
            dos.writeDouble( p3.getY() );
            dos.writeDouble( p4.getX() );
            dos.writeDouble( p4.getY() );
        }
        catch( IOException ex )
        {
            e.append( "Error while writing keypoint data." );
            throw ex;
        }
    }

    /*
     * Paint a keypoint using a Graphics2D object and a scale factor
     * for the keypoint point coordinates.
     * This object must be associated with the parent image using scale
     * and offset.
     */
    public void paint( Graphics2D g2d, double scale, int offsetX, int offsetY,
                       int r, int aR, int aG, int aB, int tR, int tG, int tB )
    {
        AffineTransform transform   = g2d.getTransform();
        // The clone is rotated so the original transform can be restored afterwards, and the
        // corner dots are then drawn unrotated.
        AffineTransform transform2  = (AffineTransform)transform.clone();

        // Compute angle of rotation.
        //
        double deltaX = p2.getX() - p1.getX();
        double deltaY = p2.getY() - p1.getY();
        double angle  = 0.0;

        // When the axis is nearly vertical (|deltaX| < 0.01), dividing by deltaX is avoided and
        // the sign of deltaX picks +90 or -90 degrees. atan only returns angles in (-pi/2, pi/2),
        // which is enough because an ellipse looks the same turned by pi.
        if( ( deltaX > -0.01 ) && ( deltaX < 0.01 ) )
        {
            if( deltaX > 0 )
                angle = Math.PI / 2.0;
            else
                angle = -Math.PI / 2.0;
        }
        else
            angle = Math.atan( deltaY / deltaX );

        // The pivot is the center in screen coordinates, so the axis-aligned ellipse below ends up
        // lying along p1-p2.
        transform2.rotate( angle, center.getX() * scale + offsetX, center.getY() * scale + offsetY );
        g2d.setTransform( transform2 );

        double halfMajorAxis = p1.dist( p2 ) * 0.5;
        double halfMinorAxis = p3.dist( p4 ) * 0.5;

        // Draw the ellipse in the rotated coordinate system.
        //
        g2d.setColor( new Color( aR, aG, aB ) );
        g2d.draw( new Ellipse2D.Double(
                      ( center.getX() - halfMajorAxis ) * scale + offsetX,
                      ( center.getY() - halfMinorAxis ) * scale + offsetY,
                      2.0 * halfMajorAxis * scale,
                      2.0 * halfMinorAxis * scale ) );

        g2d.setTransform( transform );
        g2d.setColor( new Color( tR, tG, tB ) );
        // Each 5x5 dot is shifted by 2 so it is centered on its point.
        g2d.fillOval( (int)( p1.getX() * scale + offsetX - 2.0 ), (int)( p1.getY() * scale + offsetY - 2.0 ), 5, 5 );
        g2d.fillOval( (int)( p2.getX() * scale + offsetX - 2.0 ), (int)( p2.getY() * scale + offsetY - 2.0 ), 5, 5 );
        g2d.fillOval( (int)( p3.getX() * scale + offsetX - 2.0 ), (int)( p3.getY() * scale + offsetY - 2.0 ), 5, 5 );
        g2d.fillOval( (int)( p4.getX() * scale + offsetX - 2.0 ), (int)( p4.getY() * scale + offsetY - 2.0 ), 5, 5 );
    }

    /*
     * Compute squared distance to a position (x, y).
     */
    double sqrDist( double x, double y )
    {
        // The square root is skipped because comparing squared distances gives the same nearest
        // point.
        return ( ( x - center.getX() ) * ( x - center.getX() ) +
                 ( y - center.getY() ) * ( y - center.getY() ) );
    }
}
