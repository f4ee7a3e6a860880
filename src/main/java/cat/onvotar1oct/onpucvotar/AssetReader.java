/*
 * Helpers for reading bundled assets as text or lines, hashing an asset and normalising text for
 * search, reached through one eagerly created shared instance. readDatabaseLines and computeMd5
 * both read from the assets "database/" folder through MyApp.appContext. readAsset instead uses
 * the context passed to it. formatDistance and stripAccents are standalone helpers; Place uses
 * stripAccents to build the lower-case fields it searches.
 */
package cat.onvotar1oct.onpucvotar;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.ArrayList;

public class AssetReader
{
    Context context;
    /**
     * Created when the class loads, so getInstance never returns null and no locking is needed.
     */
    private static AssetReader instance = new AssetReader ();

    private AssetReader ()
    {
    }

    public static AssetReader getInstance ()
    {
        return instance;
    }

    public static String formatDistance (long distance)
    {
        // Integer division truncates to hundreds of metres before rounding, so the result is
        // truncated to one decimal, not rounded: 1234 gives 1234/100 = 12, then 12/10 = 1.2, shown
        // as "1.2 Km"; 999 stays "999 m".
        if (distance >= 1000L) return (float) Math.round (distance / 100L) / 10.f + " Km";
        return distance + " m";
    }

    public String readAsset (Context context, String filename)
    {
        String result = "";
        try
        {
            // Decoding uses the platform default charset, unlike readDatabaseLines, which forces
            // UTF-8.
            BufferedReader reader = new BufferedReader (new InputStreamReader (context.getAssets ().open (filename)));

            // do reading, usually loop until end of file reading
            StringBuilder sb = new StringBuilder ();
            String mLine = reader.readLine ();
            while (mLine != null)
            {
                // Lines are appended with no separator, so the returned text has no line breaks.
                sb.append (mLine);
                mLine = reader.readLine ();
            }
            reader.close ();
            result = sb.toString ();
        }
        catch (IOException e)
        {
        }
        // Any read failure yields the empty string, or what was built before the failure if it
        // came after the first line.
        return result;
    }

    public ArrayList<Object> flatten (Object[][] objects)
    {
        ArrayList<Object> result = new ArrayList<Object> ();
        // Row-major order: all of row 0, then all of row 1, and so on; rows may have different
        // lengths.
        for (int i = 0; i < objects.length; i++)
            for (int j = 0; j < objects[i].length; j++)
                result.add (objects[i][j]);
        return result;
    }

    public void setContext (Context context)
    {
        this.context = context;
    }

    public String[] readDatabaseLines (String filename)
    {
        ArrayList<String> lines = new ArrayList<> ();
        BufferedReader reader = null;
        try
        {
            InputStream is = MyApp.appContext.getAssets ().open ("database/" + filename);
            // An IOException stops reading, and the lines read so far are still returned; a
            // missing file gives an empty array.
            reader = new BufferedReader (new InputStreamReader (is, "UTF-8"));

            String line;
            while ((line = reader.readLine ()) != null) lines.add (line);
        }
        catch (IOException e)
        {
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close ();
                }
                catch (IOException e)
                {
                }
            }
        }
        return lines.toArray (new String[0]);
    }

    public String computeMd5 (String filename)
    {
        String result = "";
        long length = 0;
        try
        {
            // The descriptor is opened only to learn the byte length used to size the buffer; if
            // it cannot be opened, the empty string is returned.
            AssetFileDescriptor fd = MyApp.appContext.getAssets ().openFd ("database/" + filename);
            length = fd.getLength ();
            fd.close ();

        }
        catch (Exception e)
        {
            return result;
        }

        byte [] buffer = new byte [ (int) length ];
        try
        {
            InputStream is = MyApp.appContext.getAssets ().open ("database/" + filename);
            DataInputStream dis = new DataInputStream (is);
            dis.readFully (buffer);
            dis.close ();
        } catch (IOException ignored) {}
        MessageDigest md = null;
        try
        {
            md = MessageDigest.getInstance ("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            System.out.println ("Exception while encrypting to md5");
            e.printStackTrace ();
        }
        md.update (buffer, 0, buffer.length);
        byte[] bytes = md.digest ();
        // The signum 1 makes the digest read as positive. toString(16) drops leading zero digits,
        // which is why the loop below pads to the 32 hex characters of a 16-byte MD5.
        result = new BigInteger (1, bytes).toString (16);
        while (result.length() < 32) result = "0" + result;
        return result;
    }

    public String stripAccents (String s)
    {
        String nfdNormalizedString = Normalizer.normalize (s, Normalizer.Form.NFD);
        // NFD splits an accented letter into its base letter plus a combining mark, and the regex
        // removes the marks, so "é" becomes "e".
        return nfdNormalizedString.replaceAll ("[\\p{InCombiningDiacriticalMarks}]", "");
    }
}
