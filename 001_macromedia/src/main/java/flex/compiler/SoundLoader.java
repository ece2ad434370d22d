/*
 * Turns an MP3 file into a SWF event sound definition. load resolves the location through the
 * thread's PathResolver to a file or URL, reads all its bytes, and hands them to mp3, which walks
 * the MPEG frame headers and wraps the frames in a DefineSound. The resulting Definition is
 * registered with define, so a later load of the same name returns it from getDefinition without
 * reading the file again. The loader answers no class or package lookups and serves only the
 * "audio/mpeg" resource type.
 */
package flex.compiler;

import flex.compiler.linker.Loader;
import flex.compiler.linker.ResourceLoader;
import flex.compiler.reflect.Definition;
import flex.compiler.reflect.LoadResourceException;
import flex.util.PathResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import macromedia.swf.tags.DefineSound;
import macromedia.util.FileUtils;

/**
 * Loads MP3 files as event sounds: each becomes a DefineSound tag exported under the symbol name.
 */
public class SoundLoader extends Loader implements ResourceLoader
{
    private static final String[] mimeTypes = new String[]{ "audio/mpeg" };

    /**
     * Bit rates in kbps, indexed by the header's four-bit bit-rate field; mp3 rejects indexes 0
     * and 15 before any lookup.
     */
    private static final int[][] bitRates = {
        { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 },  // MPEG 1
        { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 } };    // MPEG 2 and 2.5

    public String[] resourceTypes()
    {
        return mimeTypes;
    }

    public boolean canLoadResource( String mimeType )
    {
        return mimeTypes[0].equals(mimeType);
    }

    protected boolean hasClassName( String classname )
    {
        return false;
    }

    public boolean hasPackageName( String packageName )
    {
        return false;
    }

    /**
     * Loads the MP3 file at the location; a definition already known under the name is returned as
     * is. A file that is not MPEG audio layer III at 11, 22 or 44 kHz fails.
     */
    public Definition load( String mimeType, String location, String name ) throws LoadResourceException
    {
        try
        {
            Definition d = getDefinition( name );
            // A known name is returned even for another MIME type, while an unknown name with an
            // unhandled type yields null.
            if( d != null || !canLoadResource( mimeType ) )
                return d;

            Object uri = PathResolver.getThreadLocalPathResolver().resolveLocation( location );
            InputStream in;
            long modified;
            if( uri instanceof File )
            {
                File file = (File)uri;
                in = new FileInputStream( file );
                modified = file.lastModified();
                // The location is replaced by the resolved absolute path, or by the URL text
                // below; that is what error messages and the Definition record.
                location = file.getAbsolutePath();
            }
            else if( uri instanceof URL )
            {
                URLConnection connection = ((URL)uri).openConnection();
                in = connection.getInputStream();
                modified = connection.getLastModified();
                location = uri.toString();
            }
            else
            {
                // A location that resolves to neither a File nor a URL, null included, loads
                // nothing.
                return null;
            }

            DefineSound sound = mp3( FileUtils.readBytes( in ), location );
            sound.name = name;
            d = new Definition( name, this );
            d.setTag( sound );
            d.setLocation( location );
            d.setLocationTime( modified );
            // The version is the modification time in whole seconds, so 1500 ms gives 1.
            d.setVersion( modified / 1000 );
            define( d );
            return d;
        }
        catch( IOException e )
        {
            // Read failures and the format errors thrown by mp3 both surface as
            // LoadResourceException.
            throw new LoadResourceException( e );
        }
    }

    /**
     * Makes a DefineSound of the MP3 frames in the data, skipping an ID3v2 tag in front and
     * anything after the last whole frame (such as an ID3v1 tag).
     */
    private static DefineSound mp3( byte[] mp3, String location ) throws IOException
    {
        int start = 0;
        if( mp3.length > 10 && mp3[0] == 'I' && mp3[1] == 'D' && mp3[2] == '3' )
        {
            // The ID3v2 size is stored as four bytes of seven bits each. The 10 added is the tag's
            // own header, and a set footer flag in byte 5 adds 10 more.
            start = 10 + ((mp3[6] & 0x7f) << 21 | (mp3[7] & 0x7f) << 14 | (mp3[8] & 0x7f) << 7 | (mp3[9] & 0x7f));
            if( (mp3[5] & 0x10) != 0 )
                start += 10;
        }
        // Bytes are skipped until an 11-bit frame sync appears or the data runs out.
        while( start + 1 < mp3.length && !((mp3[start] & 0xff) == 0xff && (mp3[start + 1] & 0xe0) == 0xe0) )
            start++;

        DefineSound sound = new DefineSound();
        int frames = 0;
        int samplesPerFrame = 0;
        int offset = start;
        while( offset + 4 <= mp3.length )
        {
            int b1 = mp3[offset + 1] & 0xff, b2 = mp3[offset + 2] & 0xff, b3 = mp3[offset + 3] & 0xff;
            int version = (b1 >> 3) & 3;         // 3: MPEG 1, 2: MPEG 2, 0: MPEG 2.5
            int bitRate = b2 >> 4;
            int rateIndex = (b2 >> 2) & 3;
            // Stops at the first header that is not a layer III frame with a usable bit rate and
            // sample rate; everything from there on is dropped.
            if( (mp3[offset] & 0xff) != 0xff || (b1 & 0xe0) != 0xe0 || version == 1 || ((b1 >> 1) & 3) != 1
                || bitRate == 0 || bitRate == 15 || rateIndex == 3 )
                break;
            // The base rate is halved for MPEG 2 and quartered for MPEG 2.5, so rate index 0 gives
            // 44100, 22050 or 11025 Hz.
            int sampleRate = new int[]{ 44100, 48000, 32000 }[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
            // The frame length in bytes is 144 (MPEG 1) or 72 times the bit rate over the sample
            // rate, plus the padding bit. MPEG 1 at 128 kbps and 44100 Hz gives 417, or 418 when
            // padded.
            int length = (version == 3 ? 144000 : 72000) * bitRates[version == 3 ? 0 : 1][bitRate] / sampleRate + ((b2 >> 1) & 1);
            // A truncated last frame is left out, so offset always ends on a whole frame.
            if( offset + length > mp3.length )
                break;
            if( frames == 0 )
            {
                // Only the first frame sets the rate, channel type and frame size; later frames
                // are counted without those being rechecked.
                if( sampleRate != 11025 && sampleRate != 22050 && sampleRate != 44100 )
                    throw new IOException( "Unsupported MP3 sample rate " + sampleRate + " Hz in " + location + "; use 11025, 22050 or 44100." );
                sound.rate = sampleRate == 11025 ? 1 : sampleRate == 22050 ? 2 : 3;
                // Channel mode 3, mono, gives type 0, and any other mode gives 1.
                sound.type = (b3 >> 6) == 3 ? 0 : 1;
                samplesPerFrame = version == 3 ? 1152 : 576;
            }
            frames++;
            offset += length;
        }
        if( frames == 0 )
            throw new IOException( "No MPEG layer III audio in " + location + "." );

        sound.format = 2;   // MP3
        sound.size = 1;     // 16 bit
        // The long cast keeps the product in range; 100 MPEG 1 frames give 100 × 1152 = 115200
        // samples.
        sound.sampleCount = (long)frames * samplesPerFrame;
        // SeekSamples (SI16, here 0), then the frames
        sound.data = new byte[2 + offset - start];
        // The frames are copied from index 2, leaving the array's two leading zero bytes in front
        // of them.
        System.arraycopy( mp3, start, sound.data, 2, offset - start );
        return sound;
    }
}
