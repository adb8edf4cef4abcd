/*
 * Opens a text log whose name carries a timestamp, writes to it with a flush after every call, and
 * closes it. If opening fails, the writer stays null and every later write and close does nothing,
 * so callers need no checks of their own.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JOptionPane;

class LogFile
{
    private  FileWriter fw = null;
    private  String     fname  = null;

    public LogFile( String prefix, String postfix )
    {
        try
        {
            String  t = dateAndTime();

            // With the leading underscore from dateAndTime, prefix "run" and postfix ".txt" give a
            // name of the form run_YYYYMMDD_HHMMSS.txt.
            fname = prefix + t + postfix;

            File file = new File( ImageFilePair.getDirectory( fname ) );
            // mkdir creates only the last directory level, so a missing parent directory makes the
            // constructor fail and report it.
            if( !file.exists() && !file.mkdir() )
                throw( new Exception( "Could not create directory for result logging." ) );

            fw = new FileWriter( fname );
        }
        catch( Exception e )
        {
            System.err.println( "Logfile::Logfile. Cannot open logfile  " +
                                fname + "\n" + e.toString() );
            JOptionPane.showMessageDialog( I3S.frame, "Logfile::Logfile. Cannot open logfile  " +
                                           fname + " for writing." );
            fw = null;
        }
    }

    public void writeNL( String s )
    {
        write( s + System.getProperty( "line.separator" ) );
    }

    public void write( String s )
    {
        if( fw == null )
            return;

        try
        {
            fw.write( s );
            // Flushing each write keeps the text on disk even if close is never reached.
            fw.flush();
        }
        catch( IOException e )
        {
            System.err.println( "LogFile::write. Cannot write to logfile " +
                                fname + "\nCause: " + e.toString() );
            JOptionPane.showMessageDialog( I3S.frame, "LogFile::write. Cannot write to logfile " +
                                           fname + "\nCause: " + e.toString() );
        }
    }

    public void close()
    {
        if( fw == null )
            return;

        try
        {
            fw.close();
        }
        catch( IOException e )
        {
            System.err.println( "Logfile::close. Cannot close logfile " +
                                fname + ".\n" );
            JOptionPane.showMessageDialog( I3S.frame, "Logfile::close. Cannot close logfile " +
                                           fname );
        }
    }

    public String getFileName()
    {
        return fname;
    }

    public static String dateAndTime()
    {
        Date dateObject = new Date();
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(dateObject);
        // Builds "_YYYYMMDD_HHMMSS", with every field but the year padded to two digits so the
        // names of one prefix sort by time.
        String s = "_";

        s += calendar.get(GregorianCalendar.YEAR);

        // MONTH counts from 0, so the zero pad applies below 9 and one is added afterwards; March
        // gives 2, padded to "03".
        if (calendar.get(GregorianCalendar.MONTH) < 9)
            s += "0";

        s += calendar.get(GregorianCalendar.MONTH) + 1;

        if (calendar.get(GregorianCalendar.DAY_OF_MONTH) < 10)
            s += "0";

        s += calendar.get(GregorianCalendar.DAY_OF_MONTH) + "_";

        if (calendar.get(GregorianCalendar.HOUR_OF_DAY) < 10)
            s += "0";

        s += calendar.get(GregorianCalendar.HOUR_OF_DAY);

        if (calendar.get(GregorianCalendar.MINUTE) < 10)
            s += "0";
        s += calendar.get(GregorianCalendar.MINUTE);

        if (calendar.get(GregorianCalendar.SECOND) < 10)
            s += "0";
        s += calendar.get(GregorianCalendar.SECOND);

        return s;
    }
}
