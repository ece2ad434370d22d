/*
 * Turns a visited stream of SWF tags into movie bytes, and collects the debug records that action
 * encoding produces. Each visit method opens a tag with tag(), writes the tag's body into the
 * shared writer, and closes it with end(). end() patches the length and shrinks the header when it
 * can. Sprites visit their inner tags while their own tag is still open, so open tags nest.
 * header() must run first and finish() after the last tag; then writeTo() and writeDebugTo() emit
 * the results.
 */
package macromedia.swf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import macromedia.swf.tags.DebugID;
import macromedia.swf.tags.DefineBits;
import macromedia.swf.tags.DefineBitsJPEG3;
import macromedia.swf.tags.DefineBitsLossless;
import macromedia.swf.tags.DefineButton;
import macromedia.swf.tags.DefineButtonCxform;
import macromedia.swf.tags.DefineButtonSound;
import macromedia.swf.tags.DefineEditText;
import macromedia.swf.tags.DefineFont;
import macromedia.swf.tags.DefineFontInfo;
import macromedia.swf.tags.DefineMorphShape;
import macromedia.swf.tags.DefineShape;
import macromedia.swf.tags.DefineSound;
import macromedia.swf.tags.DefineSprite;
import macromedia.swf.tags.DefineTag;
import macromedia.swf.tags.DefineText;
import macromedia.swf.tags.DefineVideoStream;
import macromedia.swf.tags.DoAction;
import macromedia.swf.tags.DoInitAction;
import macromedia.swf.tags.EnableDebugger;
import macromedia.swf.tags.ExportAssets;
import macromedia.swf.tags.FrameLabel;
import macromedia.swf.tags.GenericTag;
import macromedia.swf.tags.ImportAssets;
import macromedia.swf.tags.PlaceObject;
import macromedia.swf.tags.ProductInfo;
import macromedia.swf.tags.RemoveObject;
import macromedia.swf.tags.ScriptLimits;
import macromedia.swf.tags.SetBackgroundColor;
import macromedia.swf.tags.ShowFrame;
import macromedia.swf.tags.SoundStreamHead;
import macromedia.swf.tags.StartSound;
import macromedia.swf.tags.VideoFrame;
import macromedia.swf.types.ActionList;
import macromedia.swf.types.ButtonCondAction;
import macromedia.swf.types.ButtonRecord;
import macromedia.swf.types.CXForm;
import macromedia.swf.types.ClipActionRecord;
import macromedia.swf.types.CurvedEdgeRecord;
import macromedia.swf.types.FillStyle;
import macromedia.swf.types.GlyphEntry;
import macromedia.swf.types.GradRecord;
import macromedia.swf.types.ImportRecord;
import macromedia.swf.types.LineStyle;
import macromedia.swf.types.Matrix;
import macromedia.swf.types.MorphFillStyle;
import macromedia.swf.types.MorphLineStyle;
import macromedia.swf.types.Rect;
import macromedia.swf.types.Shape;
import macromedia.swf.types.ShapeRecord;
import macromedia.swf.types.ShapeWithStyle;
import macromedia.swf.types.SoundInfo;
import macromedia.swf.types.StraightEdgeRecord;
import macromedia.swf.types.StyleChangeRecord;
import macromedia.swf.types.TextRecord;

/**
 * Encodes the tags it is given into a SWF movie, and the debug records met
 * in their actions into an SWD. Character tags get their ids from the
 * dictionary, and tags refer to characters through it, so referenced
 * characters must be encoded first.
 */
public class TagEncoder extends TagHandler
{
    /**
     * Defining tags register here and referring tags look their ids up here, so one dictionary has
     * to cover every tag of a movie.
     */
    protected Dictionary dict = new Dictionary();
    private Header header;
    /**
     * Holds only the tags, from the first tag through the End tag. header() replaces this encoder
     * with one built for the movie's version.
     */
    private SwfEncoder writer = new SwfEncoder(7);
    /** the size of the file header and movie header, before the first tag */
    private int headerSize;
    /**
     * Counts frames of the main timeline only; showFrame skips frames met inside sprites.
     */
    private int framecount;
    /**
     * Sprite nesting level of the tags being visited; 0 means the main timeline.
     */
    private int depth;
    /**
     * toBytes sets this to null. The tag bookkeeping and debugID test for that before touching it.
     */
    private DebugEncoder debug = new DebugEncoder();

    /**
     * Replaces the dictionary that ids are taken from and registered in; tags encoded afterwards
     * use the new one.
     */
    public void setEncoderDictionary(Dictionary dict)
    {
        this.dict = dict;
    }

    /**
     * Starts the movie; must come before any tag.
     */
    public void header(Header h)
    {
        header = h;
        writer = new SwfEncoder(h.version);
        // A scratch encoder measures the encoded frame rectangle, whose bit-packed size depends on
        // its values.
        SwfEncoder e = new SwfEncoder(h.version);
        writeRect(e, h.size);
        // 8 bytes for signature, version and file length, plus the rectangle, plus 4 bytes for
        // frame rate and frame count. actionEncoder uses this value, so it must be set before any
        // tag is encoded.
        headerSize = 8 + e.size() + 4;
    }

    /**
     * The number of bytes of tags encoded so far.
     */
    public int getPos()
    {
        // Counts from the first tag, not from the start of the file; headerSize more gives the
        // file offset.
        return writer.getPos();
    }

    /**
     * Ends the movie with an End tag.
     */
    public void finish()
    {
        // A zero header word, code 0 with length 0, ends the tag list. writeTo does not add it, so
        // finish must run before writeTo.
        writer.writeUI16(0);
        // Results go into the caller's header object; length is the whole uncompressed file size.
        header.framecount = framecount;
        header.length = headerSize + writer.size();
    }

    public boolean isDebug()
    {
        // True once a DebugID tag set the uuid, or once action encoding added any debug record.
        return debug.uuid != null || debug.size() > 0;
    }

    public void setMainDebugScript(String moduleName)
    {
        debug.mainDebugScript = moduleName;
    }

    /**
     * Writes the movie, compressed if the header says so.
     */
    public void writeTo(OutputStream out) throws IOException
    {
        // The movie header is rebuilt here with the frame count of the tags encoded so far.
        SwfEncoder e = new SwfEncoder(header.version);
        writeRect(e, header.size);
        // Frame rate goes in as 8.8 fixed point, with the whole number in the high byte and a zero
        // fraction: a rate of 12 gives 0x0C00.
        e.writeUI16(header.rate << 8);
        e.writeUI16(framecount);
        // Signature, version and length stay uncompressed in both forms.
        byte[] h = new byte[8];
        h[0] = (byte) (header.compressed ? 'C' : 'F');
        h[1] = 'W';
        h[2] = 'S';
        h[3] = (byte) header.version;
        // The length field is the uncompressed file size, even when the rest is deflated.
        long length = 8 + e.size() + writer.size();
        // Little-endian: a length of 0x1234 writes the bytes 0x34, 0x12, 0, 0.
        for (int i = 0; i < 4; i++)
            h[4 + i] = (byte) (length >> (8 * i));
        out.write(h);
        // Everything after the first 8 bytes is deflated as one stream. Closing z finishes that
        // stream before its bytes are copied out.
        if (header.compressed)
        {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DeflaterOutputStream z = new DeflaterOutputStream(b);
            z.write(e.getByteArray(), 0, e.size());
            z.write(writer.getByteArray(), 0, writer.size());
            z.close();
            out.write(b.toByteArray());
        }
        else
        {
            out.write(e.getByteArray(), 0, e.size());
            out.write(writer.getByteArray(), 0, writer.size());
        }
    }

    public void writeDebugTo(OutputStream out) throws IOException
    {
        // Takes the version from the header, so header() must have run.
        debug.writeTo(out, header.version);
    }

    /**
     * The bytes of a tag encoded alone, referenced characters numbered in
     * the order met; for Tag.equals and Tag.hashCode.
     */
    static byte[] toBytes(Tag tag)
    {
        TagEncoder e = new TagEncoder();
        // With debug null, end() never sees debug offsets as taken. A tag then gets the short
        // header whenever its length and code allow.
        e.debug = null;
        // getId is routed to add, so characters the tag refers to are numbered as they are met
        // instead of needing an earlier definition.
        e.dict = new Dictionary()
        {
            public int getId(DefineTag t)
            {
                return add(t);
            }
        };
        // No header() runs here, so headerSize stays 0 and the writer keeps version 7.
        tag.visit(e);
        // Copies just the size() bytes written, not the whole backing array.
        byte[] b = new byte[e.writer.size()];
        System.arraycopy(e.writer.getByteArray(), 0, b, 0, b.length);
        return b;
    }

    // --------------------------------------------------------------------
    // tag records

    /** the debug record count at the start of each open tag */
    private List marks = new ArrayList();

    /**
     * Starts a tag with a long header, which end() shortens when it can.
     */
    private int tag(int code)
    {
        // Records how many debug records exist now, so end() can tell whether encoding this tag
        // added any.
        marks.add(new Integer(debug != null ? debug.size() : 0));
        int at = writer.getPos();
        // Always starts with the long form: the low 6 bits all set, then a 4-byte length that
        // end() fills in. This lets the body be written before its length is known.
        writer.writeUI16((code << 6) | 0x3f);
        writer.writeUI32(0);
        return at;
    }

    private void end(int at)
    {
        // Body length, not counting the 6-byte long header.
        int length = writer.getPos() - at - 6;
        byte[] b = writer.getByteArray();
        // Reads the code back from the little-endian header word and drops the 6 length bits.
        int code = ((b[at] & 0xff) | (b[at + 1] & 0xff) << 8) >> 6;
        // a shorter header would move the actions whose debug offsets were taken
        int mark = ((Integer) marks.remove(marks.size() - 1)).intValue();
        boolean moved = debug != null && debug.size() != mark;
        // Short form needs three things: a length below the 0x3f escape value, no debug offsets
        // taken inside, and a code not forced long. Example: a 3-byte body moves 4 bytes earlier,
        // the header becomes (code << 6) | 3, and the tag ends at at + 5 instead of at + 9.
        if (length < 0x3f && !moved && !isLongTag(code))
        {
            // Slides the body over the unused length field. System.arraycopy handles the
            // overlapping ranges.
            System.arraycopy(b, at + 6, b, at + 2, length);
            // Rewinds to the tag start and rewrites the 2-byte header. Position and size are then
            // set just past the moved body, which drops the 4 freed bytes.
            writer.truncate(at);
            writer.writeUI16((code << 6) | length);
            writer.setPos(at + 2 + length);
            writer.truncate(at + 2 + length);
        }
        else
        {
            // Keeps the long form and patches the 4-byte length into its slot.
            writer.writeUI32At(at + 2, length);
        }
    }

    /**
     * Tags that players expect with a long header whatever their length.
     */
    private static boolean isLongTag(int code)
    {
        return code == 6 || code == 19 || code == 20 || code == 21 || code == 35 || code == 36;
    }

    private int id(DefineTag t)
    {
        // A null reference encodes as id 0; any other is looked up in the dictionary.
        return t == null ? 0 : dict.getId(t);
    }

    private ActionEncoder actionEncoder()
    {
        // Actions go straight into the shared writer. base is the number of bytes before the first
        // tag, so the encoder can relate writer positions, which start at the first tag, to the
        // file.
        ActionEncoder e = new ActionEncoder(writer, debug);
        e.base = headerSize;
        return e;
    }

    // --------------------------------------------------------------------
    // control tags

    public void showFrame(ShowFrame tag)
    {
        // Frames inside sprites are left to the sprite's own framecount field.
        if (depth == 0)
            framecount++;
        // Empty body, so the header shrinks to 2 bytes unless the code is forced long.
        end(tag(tag.code));
    }

    public void setBackgroundColor(SetBackgroundColor tag)
    {
        int at = tag(tag.code);
        writeRGB(writer, tag.color);
        end(at);
    }

    public void frameLabel(FrameLabel tag)
    {
        int at = tag(tag.code);
        writer.writeString(tag.label);
        // The anchor flag adds one byte after the label, and only when it is set.
        if (tag.anchor)
            writer.writeUI8(1);
        end(at);
    }

    public void enableDebugger(EnableDebugger tag)
    {
        int at = tag(tag.code);
        writer.writeString(tag.password);
        end(at);
    }

    public void enableDebugger2(EnableDebugger tag)
    {
        int at = tag(tag.code);
        // A zero UI16 comes before the password; this is the only difference from enableDebugger.
        writer.writeUI16(0);
        writer.writeString(tag.password);
        end(at);
    }

    public void debugID(DebugID tag)
    {
        int at = tag(tag.code);
        writer.writeBytes(tag.uuid.bytes);
        end(at);
        // Storing the uuid after the tag makes isDebug true.
        if (debug != null)
            debug.uuid = tag.uuid;
    }

    public void scriptLimits(ScriptLimits tag)
    {
        int at = tag(tag.code);
        writer.writeUI16(tag.scriptRecursionLimit);
        writer.writeUI16(tag.scriptTimeLimit);
        end(at);
    }

    public void productInfo(ProductInfo tag)
    {
        int at = tag(tag.code);
        writer.writeUI32(tag.product);
        writer.writeUI32(tag.edition);
        writer.writeUI8(tag.majorVersion);
        writer.writeUI8(tag.minorVersion);
        writer.writeUI32(tag.build);
        // The 64-bit build number goes out as two UI32s, low half first; compileDate is written
        // the same way.
        writer.writeUI32(tag.build >>> 32);
        writer.writeUI32(tag.compileDate);
        writer.writeUI32(tag.compileDate >>> 32);
        end(at);
    }

    public void exportAssets(ExportAssets tag)
    {
        int at = tag(tag.code);
        // Exported characters are looked up with getId, so each must already be in the dictionary.
        writer.writeUI16(tag.exports.size());
        for (Iterator i = tag.exports.iterator(); i.hasNext();)
        {
            DefineTag t = (DefineTag) i.next();
            writer.writeUI16(dict.getId(t));
            writer.writeString(t.name);
        }
        end(at);
    }

    public void importAssets(ImportAssets tag)
    {
        int at = tag(tag.code);
        writer.writeString(tag.url);
        writer.writeUI16(tag.importRecords.size());
        for (Iterator i = tag.importRecords.iterator(); i.hasNext();)
        {
            ImportRecord r = (ImportRecord) i.next();
            // add registers each import record and returns the id that is written for it.
            writer.writeUI16(dict.add(r));
            writer.writeString(r.name);
        }
        end(at);
    }

    public void doAction(DoAction tag)
    {
        int at = tag(tag.code);
        actionEncoder().encode(tag.actionList);
        end(at);
    }

    public void doInitAction(DoInitAction tag)
    {
        int at = tag(tag.code);
        // The sprite is referenced by id, so it must already be in the dictionary.
        writer.writeUI16(dict.getId(tag.sprite));
        actionEncoder().encode(tag.actionList);
        end(at);
    }

    public void placeObject(PlaceObject tag)
    {
        int at = tag(tag.code);
        writer.writeUI16(id(tag.ref));
        writer.writeUI16(tag.depth);
        writeMatrix(writer, tag.matrix);
        // The color transform is optional here and is written without alpha terms.
        if (tag.colorTransform != null)
            writeCXForm(writer, tag.colorTransform, false);
        end(at);
    }

    public void placeObject2(PlaceObject tag)
    {
        int at = tag(tag.code);
        // flags is written unchanged, and each bit decides whether its field follows: 0x02
        // character, 0x04 matrix, 0x08 color transform with alpha, 0x10 ratio, 0x20 name, 0x40
        // clip depth, 0x80 clip actions. The bits must agree with the fields set on the tag.
        int flags = tag.flags;
        writer.writeUI8(flags);
        writer.writeUI16(tag.depth);
        if ((flags & 0x02) != 0)
            writer.writeUI16(id(tag.ref));
        if ((flags & 0x04) != 0)
            writeMatrix(writer, tag.matrix);
        if ((flags & 0x08) != 0)
            writeCXForm(writer, tag.colorTransform, true);
        if ((flags & 0x10) != 0)
            writer.writeUI16(tag.ratio);
        if ((flags & 0x20) != 0)
            writer.writeString(tag.name);
        if ((flags & 0x40) != 0)
            writer.writeUI16(tag.clipDepth);
        if ((flags & 0x80) != 0)
        {
            // Event flags take 4 bytes from SWF version 6 on and 2 bytes before that, judged by
            // the writer's version.
            boolean wide = writer.getSwfVersion() >= 6;
            // A zero UI16 comes before the flag set that covers all events.
            writer.writeUI16(0);
            writeEventFlags(tag.clipActions.allEventFlags, wide);
            for (Iterator i = tag.clipActions.clipActionRecords.iterator(); i.hasNext();)
            {
                ClipActionRecord r = (ClipActionRecord) i.next();
                writeEventFlags(r.eventFlags, wide);
                // Holds the byte count of this record's actions; it is patched once they are
                // written.
                int sizeAt = writer.getPos();
                writer.writeUI32(0);
                // Bit 0x20000 adds a key code byte, which the size includes.
                if ((r.eventFlags & 0x20000) != 0)
                    writer.writeUI8(r.keyCode);
                actionEncoder().encode(r.actionList);
                // The size counts everything after the size field: the key code, if any, and the
                // actions.
                writer.writeUI32At(sizeAt, writer.getPos() - sizeAt - 4);
            }
            // A zero flag word of the same width ends the record list.
            writeEventFlags(0, wide);
        }
        end(at);
    }

    private void writeEventFlags(int flags, boolean wide)
    {
        if (wide)
            writer.writeUI32(flags);
        else
            writer.writeUI16(flags);
    }

    public void removeObject(RemoveObject tag)
    {
        int at = tag(tag.code);
        writer.writeUI16(id(tag.ref));
        writer.writeUI16(tag.depth);
        end(at);
    }

    public void removeObject2(RemoveObject tag)
    {
        int at = tag(tag.code);
        writer.writeUI16(tag.depth);
        end(at);
    }

    public void startSound(StartSound tag)
    {
        int at = tag(tag.code);
        writer.writeUI16(id(tag.sound));
        writeSoundInfo(tag.soundInfo);
        end(at);
    }

    public void soundStreamHead(SoundStreamHead tag)
    {
        int at = tag(tag.code);
        // Packs fields into bits: rate in bits 2 and 3, size in bit 1, type in bit 0. Rate 3, size
        // 1, type 1 gives 0x0F. The next byte adds compression in its high 4 bits.
        writer.writeUI8(tag.playbackRate << 2 | tag.playbackSize << 1 | tag.playbackType);
        writer.writeUI8(tag.compression << 4 | tag.streamRate << 2 | tag.streamSize << 1 | tag.streamType);
        writer.writeUI16(tag.streamSampleCount);
        // Only compression 2 carries the extra latency seek UI16.
        if (tag.compression == 2)
            writer.writeUI16(tag.latencySeek);
        end(at);
    }

    public void soundStreamHead2(SoundStreamHead tag)
    {
        // Same layout; the tag's own code tells the two kinds apart.
        soundStreamHead(tag);
    }

    public void videoFrame(VideoFrame tag)
    {
        int at = tag(tag.code);
        writer.writeUI16(id(tag.stream));
        writer.writeUI16(tag.frameNum);
        writer.writeBytes(tag.videoData);
        end(at);
    }

    public void defineButtonSound(DefineButtonSound tag)
    {
        int at = tag(tag.code);
        writer.writeUI16(id(tag.button));
        writeButtonSound(tag.sound0, tag.info0);
        writeButtonSound(tag.sound1, tag.info1);
        writeButtonSound(tag.sound2, tag.info2);
        writeButtonSound(tag.sound3, tag.info3);
        end(at);
    }

    private void writeButtonSound(DefineSound sound, SoundInfo info)
    {
        // A missing sound writes id 0 and no sound info, so info is never read for it.
        writer.writeUI16(id(sound));
        if (sound != null)
            writeSoundInfo(info);
    }

    public void defineButtonCxform(DefineButtonCxform tag)
    {
        int at = tag(tag.code);
        writer.writeUI16(id(tag.button));
        // Button color transforms carry no alpha terms.
        writeCXForm(writer, tag.colorTransform, false);
        end(at);
    }

    public void defineFontInfo(DefineFontInfo tag)
    {
        int at = tag(tag.code);
        writer.writeUI16(id(tag.font));
        writeName(tag.name);
        // A single flag byte, from small text at 0x20 down to wide codes at 0x01.
        writer.writeUI8((tag.smallText ? 0x20 : 0) | (tag.shiftJIS ? 0x10 : 0) | (tag.ansi ? 0x08 : 0)
                | (tag.italic ? 0x04 : 0) | (tag.bold ? 0x02 : 0) | (tag.wideCodes ? 0x01 : 0));
        // The language byte appears only for the version 2 code. defineFontInfo2 also lands here,
        // so the check has to use tag.code.
        if (tag.code == TagValues.stagDefineFontInfo2)
            writer.writeUI8(tag.langCode);
        // Each code takes two bytes when wideCodes is set and one byte otherwise.
        writeCodes(tag.codeTable, tag.wideCodes);
        end(at);
    }

    public void defineFontInfo2(DefineFontInfo tag)
    {
        defineFontInfo(tag);
    }

    public void jpegTables(GenericTag tag)
    {
        unknown(tag);
    }

    public void soundStreamBlock(GenericTag tag)
    {
        unknown(tag);
    }

    public void protect(GenericTag tag)
    {
        unknown(tag);
    }

    public void unknown(GenericTag tag)
    {
        // Writes the stored body unchanged under a freshly built header.
        int at = tag(tag.code);
        writer.writeBytes(tag.data);
        end(at);
    }

    // --------------------------------------------------------------------
    // character tags

    public void defineSprite(DefineSprite tag)
    {
        int at = tag(tag.code);
        // The sprite is registered before its inner tags are visited.
        writer.writeUI16(dict.add(tag));
        writer.writeUI16(tag.framecount);
        // Raising depth keeps showFrame from adding the sprite's frames to the movie's frame
        // count.
        depth++;
        // Inner tags go into the same writer while the sprite's tag is open, so their marks stack
        // above the sprite's mark.
        tag.tagList.visitTags(this);
        depth--;
        // A zero UI16 ends the sprite's own tag list before the sprite's length is patched.
        writer.writeUI16(0);
        end(at);
    }

    public void defineShape(DefineShape tag)
    {
        int at = tag(tag.code);
        writer.writeUI16(dict.add(tag));
        writeRect(writer, tag.bounds);
        // Only DefineShape3 colors carry alpha. Both later shape codes allow style counts of 255
        // or more through the 0xff escape.
        boolean alpha = tag.code == TagValues.stagDefineShape3;
        boolean wide = tag.code != TagValues.stagDefineShape;
        ShapeWithStyle s = tag.shapeWithStyle;
        writeFillStyles(s.fillstyles, alpha, wide);
        writeLineStyles(s.linestyles, alpha, wide);
        // The initial style counts set the starting bit widths of fill and line indexes.
        writeShape(s, s.fillstyles.size(), s.linestyles.size(), alpha, wide);
        end(at);
    }

    public void defineShape2(DefineShape tag)
    {
        defineShape(tag);
    }

    public void defineShape3(DefineShape tag)
    {
        defineShape(tag);
    }

    public void defineMorphShape(DefineMorphShape tag)
    {
        int at = tag(tag.code);
        writer.writeUI16(dict.add(tag));
        writeRect(writer, tag.startBounds);
        writeRect(writer, tag.endBounds);
        // Holds the offset from just after this field to the end edges; it is patched once the
        // start edges are written.
        int offsetAt = writer.getPos();
        writer.writeUI32(0);
        // Morph styles always allow the wide count.
        writeCount(tag.fillStyles.length, true);
        for (int i = 0; i < tag.fillStyles.length; i++)
        {
            MorphFillStyle fs = tag.fillStyles[i];
            writer.writeUI8(fs.type);
            if (fs.type == 0)
            {
                writeRGBA(writer, fs.startColor);
                writeRGBA(writer, fs.endColor);
            }
            else if (fs.type == 0x10 || fs.type == 0x12)
            {
                writeMatrix(writer, fs.startMatrix);
                writeMatrix(writer, fs.endMatrix);
                // The count comes from the start gradient, and endGradient is read at the same
                // indexes.
                writer.writeUI8(fs.startGradient.length);
                for (int j = 0; j < fs.startGradient.length; j++)
                {
                    writer.writeUI8(fs.startGradient[j].ratio);
                    writeRGBA(writer, fs.startGradient[j].color);
                    writer.writeUI8(fs.endGradient[j].ratio);
                    writeRGBA(writer, fs.endGradient[j].color);
                }
            }
            else if (fs.hasBitmapId())
            {
                // A fill with no bitmap writes 0xffff in place of an id.
                writer.writeUI16(fs.bitmap != null ? dict.getId(fs.bitmap) : 0xffff);
                writeMatrix(writer, fs.startMatrix);
                writeMatrix(writer, fs.endMatrix);
            }
        }
        writeCount(tag.lineStyles.length, true);
        for (int i = 0; i < tag.lineStyles.length; i++)
        {
            MorphLineStyle ls = tag.lineStyles[i];
            writer.writeUI16(ls.startWidth);
            writer.writeUI16(ls.endWidth);
            writeRGBA(writer, ls.startColor);
            writeRGBA(writer, ls.endColor);
        }
        writeShape(tag.startEdges, tag.fillStyles.length, tag.lineStyles.length, true, true);
        // Example: if 50 bytes of styles and start edges follow the field, 50 is written.
        writer.writeUI32At(offsetAt, writer.getPos() - offsetAt - 4);
        // Passing 0 for both counts makes the bit widths come only from the style indexes the end
        // edges use.
        writeShape(tag.endEdges, 0, 0, true, true);
        end(at);
    }

    public void defineBits(DefineBits tag)
    {
        int at = tag(tag.code);
        writer.writeUI16(dict.add(tag));
        writer.writeBytes(tag.data);
        end(at);
    }

    public void defineBitsJPEG2(DefineBits tag)
    {
        defineBits(tag);
    }

    public void defineBitsJPEG3(DefineBitsJPEG3 tag)
    {
        int at = tag(tag.code);
        writer.writeUI16(dict.add(tag));
        // The JPEG data length, which shows where the alpha data begins.
        writer.writeUI32(tag.data.length);
        writer.writeBytes(tag.data);
        writer.writeBytes(tag.alphaData);
        end(at);
    }

    public void defineBitsLossless(DefineBitsLossless tag)
    {
        int at = tag(tag.code);
        writer.writeUI16(dict.add(tag));
        writer.writeUI8(tag.format);
        writer.writeUI16(tag.width);
        writer.writeUI16(tag.height);
        // Only format 3 has the color table size byte.
        if (tag.format == 3)
            writer.writeUI8(tag.colorTableSize);
        writer.writeBytes(tag.data);
        end(at);
    }

    public void defineBitsLossless2(DefineBitsLossless tag)
    {
        defineBitsLossless(tag);
    }

    public void defineSound(DefineSound tag)
    {
        int at = tag(tag.code);
        writer.writeUI16(dict.add(tag));
        // Format takes the high 4 bits, then rate, size and type. Format 2, rate 3, size 1, type 0
        // gives 0x2E.
        writer.writeUI8(tag.format << 4 | tag.rate << 2 | tag.size << 1 | tag.type);
        writer.writeUI32(tag.sampleCount);
        writer.writeBytes(tag.data);
        end(at);
    }

    public void defineVideoStream(DefineVideoStream tag)
    {
        int at = tag(tag.code);
        writer.writeUI16(dict.add(tag));
        writer.writeUI16(tag.numFrames);
        writer.writeUI16(tag.width);
        writer.writeUI16(tag.height);
        // Deblocking sits above the smoothing bit: deblocking 2 with smoothing set gives 5.
        writer.writeUI8(tag.deblocking << 1 | (tag.smoothing ? 1 : 0));
        writer.writeUI8(tag.codecID);
        end(at);
    }

    public void defineButton(DefineButton tag)
    {
        int at = tag(tag.code);
        writer.writeUI16(dict.add(tag));
        // Only DefineButton2 has the menu byte, the action offset field and per-record color
        // transforms with alpha.
        boolean two = tag.code == TagValues.stagDefineButton2;
        int offsetAt = 0;
        if (two)
        {
            writer.writeUI8(tag.trackAsMenu ? 1 : 0);
            offsetAt = writer.getPos();
            // Holds the distance to the first condition action; the loop below patches it.
            writer.writeUI16(0);
        }
        for (int i = 0; i < tag.buttonRecords.length; i++)
        {
            ButtonRecord r = tag.buttonRecords[i];
            writer.writeUI8(r.flags);
            writer.writeUI16(id(r.characterRef));
            writer.writeUI16(r.placeDepth);
            writeMatrix(writer, r.placeMatrix);
            if (two)
                writeCXForm(writer, r.colorTransform, true);
        }
        // A zero byte ends the button records.
        writer.writeUI8(0);
        if (!two)
        {
            // The first button form holds a single action list, taken from the first condition
            // action.
            actionEncoder().encode(tag.condActions[0].actionList);
        }
        else
        {
            // Each pass patches the previous size field with the distance from that field to here,
            // then opens a field of its own. Example with two condition actions: pass 0 patches
            // the action offset, and pass 1 patches the field of pass 0 with its record size. The
            // last field stays 0, marking the last record.
            int sizeAt = offsetAt;
            for (int i = 0; i < tag.condActions.length; i++)
            {
                writer.writeUI16At(sizeAt, writer.getPos() - sizeAt);
                sizeAt = writer.getPos();
                writer.writeUI16(0);
                writer.writeUI16(tag.condActions[i].condition);
                actionEncoder().encode(tag.condActions[i].actionList);
            }
        }
        end(at);
    }

    public void defineButton2(DefineButton tag)
    {
        defineButton(tag);
    }

    public void defineFont(DefineFont tag)
    {
        int at = tag(tag.code);
        writer.writeUI16(dict.add(tag));
        int n = tag.glyphShapeTable.length;
        // Reserves one UI16 offset per glyph; each is patched as its glyph starts.
        int tableAt = writer.getPos();
        for (int i = 0; i < n; i++)
            writer.writeUI16(0);
        for (int i = 0; i < n; i++)
        {
            // Offsets count from the table start, so the first one equals the table size: with 3
            // glyphs it is 6.
            writer.writeUI16At(tableAt + 2 * i, writer.getPos() - tableAt);
            // Glyphs use one fill style and no line styles, without alpha or wide counts.
            writeShape(tag.glyphShapeTable[i], 1, 0, false, false);
        }
        end(at);
    }

    public void defineFont2(DefineFont tag)
    {
        int at = tag(tag.code);
        writer.writeUI16(dict.add(tag));
        int n = tag.glyphShapeTable.length;
        // Glyphs are encoded separately first, so their total size is known before the offset
        // width is chosen and the table is written.
        SwfEncoder glyphs = new SwfEncoder(writer.getSwfVersion());
        // One extra offset marks the end of the last glyph, which is where the code table starts.
        int[] offsets = new int[n + 1];
        for (int i = 0; i < n; i++)
        {
            offsets[i] = glyphs.getPos();
            writeShape(glyphs, tag.glyphShapeTable[i], 1, 0, false, false);
        }
        offsets[n] = glyphs.getPos();
        // Wide offsets are forced when 2-byte offsets could not reach the end. For example, 10
        // glyphs with 70000 bytes of shapes give 22 + 70000, which is above 0xffff.
        boolean wideOffsets = tag.wideOffsets || (n + 1) * 2 + offsets[n] > 0xffff;
        writer.writeUI8((tag.hasLayout ? 0x80 : 0) | (tag.shiftJIS ? 0x40 : 0) | (tag.smallText ? 0x20 : 0)
                | (tag.ansi ? 0x10 : 0) | (wideOffsets ? 0x08 : 0) | (tag.wideCodes ? 0x04 : 0)
                | (tag.italic ? 0x02 : 0) | (tag.bold ? 0x01 : 0));
        writer.writeUI8(tag.langCode);
        writeName(tag.fontName);
        writer.writeUI16(n);
        // Offsets count from the start of the table, so the table size is added to each one. With
        // 2 glyphs of 30 and 25 bytes and narrow offsets, the table is 6 bytes and holds 6, 36 and
        // 61.
        int tableSize = (n + 1) * (wideOffsets ? 4 : 2);
        for (int i = 0; i <= n; i++)
        {
            if (wideOffsets)
                writer.writeUI32(tableSize + offsets[i]);
            else
                writer.writeUI16(tableSize + offsets[i]);
        }
        writer.write(glyphs.getByteArray(), 0, glyphs.size());
        writeCodes(tag.codeTable, tag.wideCodes);
        if (tag.hasLayout)
        {
            writer.writeUI16(tag.ascent);
            writer.writeUI16(tag.descent);
            writer.writeUI16(tag.leading);
            for (int i = 0; i < n; i++)
                writer.writeUI16(tag.advanceTable[i]);
            for (int i = 0; i < n; i++)
                writeRect(writer, tag.boundsTable[i]);
            // A null kerning table writes a zero count.
            int k = tag.kerningTable != null ? tag.kerningTable.length : 0;
            writer.writeUI16(k);
            for (int i = 0; i < k; i++)
            {
                // Kerning codes take the same width as the code table.
                if (tag.wideCodes)
                {
                    writer.writeUI16(tag.kerningTable[i].code1);
                    writer.writeUI16(tag.kerningTable[i].code2);
                }
                else
                {
                    writer.writeUI8(tag.kerningTable[i].code1);
                    writer.writeUI8(tag.kerningTable[i].code2);
                }
                writer.writeUI16(tag.kerningTable[i].adjustment);
            }
        }
        end(at);
    }

    public void defineText(DefineText tag)
    {
        int at = tag(tag.code);
        writer.writeUI16(dict.add(tag));
        writeRect(writer, tag.bounds);
        writeMatrix(writer, tag.matrix);
        // First pass: one pair of widths serves the whole tag. These are the widest needed for any
        // glyph index and any advance in all records.
        int glyphBits = 0, advanceBits = 0;
        for (Iterator i = tag.records.iterator(); i.hasNext();)
        {
            GlyphEntry[] g = ((TextRecord) i.next()).entries;
            int[] advances = new int[g.length];
            for (int j = 0; j < g.length; j++)
            {
                glyphBits = Math.max(glyphBits, SwfEncoder.minBits(g[j].index));
                advances[j] = g[j].advance;
            }
            advanceBits = Math.max(advanceBits, SwfEncoder.minSBits(advances));
        }
        writer.writeUI8(glyphBits);
        writer.writeUI8(advanceBits);
        boolean alpha = tag.code == TagValues.stagDefineText2;
        for (Iterator i = tag.records.iterator(); i.hasNext();)
        {
            TextRecord r = (TextRecord) i.next();
            // Bit 0x80 is always set, with the record's flags below it; 0x04 adds a color, 0x01
            // and 0x02 the offsets.
            writer.writeUI8(0x80 | r.flags);
            // A record with a font carries the font id here and its height after the offsets.
            if (r.hasFont())
                writer.writeUI16(id(r.font));
            if ((r.flags & 0x04) != 0)
            {
                if (alpha)
                    writeRGBA(writer, r.color);
                else
                    writeRGB(writer, r.color);
            }
            if ((r.flags & 0x01) != 0)
                writer.writeUI16(r.xOffset);
            if ((r.flags & 0x02) != 0)
                writer.writeUI16(r.yOffset);
            if (r.hasFont())
                writer.writeUI16(r.height);
            // The glyph count takes a single byte.
            writer.writeUI8(r.entries.length);
            for (int j = 0; j < r.entries.length; j++)
            {
                writer.writeUBits(r.entries[j].index, glyphBits);
                writer.writeSBits(r.entries[j].advance, advanceBits);
            }
            // Each record ends byte-aligned after its bit-packed glyphs.
            writer.flushBits();
        }
        // A zero byte ends the record list.
        writer.writeUI8(0);
        end(at);
    }

    public void defineText2(DefineText tag)
    {
        defineText(tag);
    }

    public void defineEditText(DefineEditText tag)
    {
        int at = tag(tag.code);
        writer.writeUI16(dict.add(tag));
        writeRect(writer, tag.bounds);
        // Two flag bytes, whose bits each decide an optional field below.
        writer.writeUI8((tag.hasText ? 0x80 : 0) | (tag.wordWrap ? 0x40 : 0) | (tag.multiline ? 0x20 : 0)
                | (tag.password ? 0x10 : 0) | (tag.readOnly ? 0x08 : 0) | (tag.hasTextColor ? 0x04 : 0)
                | (tag.hasMaxLength ? 0x02 : 0) | (tag.hasFont ? 0x01 : 0));
        writer.writeUI8((tag.autoSize ? 0x40 : 0) | (tag.hasLayout ? 0x20 : 0) | (tag.noSelect ? 0x10 : 0)
                | (tag.border ? 0x08 : 0) | (tag.html ? 0x02 : 0) | (tag.useOutlines ? 0x01 : 0));
        if (tag.hasFont)
        {
            writer.writeUI16(id(tag.font));
            writer.writeUI16(tag.height);
        }
        if (tag.hasTextColor)
            writeRGBA(writer, tag.color);
        if (tag.hasMaxLength)
            writer.writeUI16(tag.maxLength);
        if (tag.hasLayout)
        {
            writer.writeUI8(tag.align);
            writer.writeUI16(tag.leftMargin);
            writer.writeUI16(tag.rightMargin);
            writer.writeUI16(tag.indent);
            writer.writeUI16(tag.leading);
        }
        // The variable name is always written; the initial text only when hasText is set.
        writer.writeString(tag.varName);
        if (tag.hasText)
            writer.writeString(tag.initialText);
        end(at);
    }

    // --------------------------------------------------------------------
    // records

    private void writeName(String name)
    {
        // The name is encoded in a scratch encoder to learn its byte size. The last byte
        // writeString produced is dropped, and the rest follows a one-byte count. If writeString
        // yields 6 bytes, the count is 5 and 5 bytes follow. A null name is written as an empty
        // string.
        SwfEncoder e = new SwfEncoder(writer.getSwfVersion());
        e.writeString(name != null ? name : "");
        writer.writeUI8(e.size() - 1);
        writer.write(e.getByteArray(), 0, e.size() - 1);
    }

    private void writeCodes(char[] codes, boolean wide)
    {
        // A null code table writes nothing.
        for (int i = 0; codes != null && i < codes.length; i++)
        {
            if (wide)
                writer.writeUI16(codes[i]);
            else
                writer.writeUI8(codes[i]);
        }
    }

    private void writeSoundInfo(SoundInfo info)
    {
        writer.writeUI8(info.flags);
        if ((info.flags & 0x01) != 0)
            writer.writeUI32(info.inPoint);
        if ((info.flags & 0x02) != 0)
            writer.writeUI32(info.outPoint);
        if ((info.flags & 0x04) != 0)
            writer.writeUI16(info.loopCount);
        if ((info.flags & 0x08) != 0)
        {
            // envelope holds three ints per point, so its length divided by 3 is the point count:
            // 6 entries make 2 points.
            writer.writeUI8(info.envelope.length / 3);
            for (int i = 0; i < info.envelope.length; i += 3)
            {
                // The mask makes the first int of each triple go out as an unsigned 32-bit value.
                writer.writeUI32(info.envelope[i] & 0xffffffffL);
                writer.writeUI16(info.envelope[i + 1]);
                writer.writeUI16(info.envelope[i + 2]);
            }
        }
    }

    private void writeCount(int n, boolean wide)
    {
        // With wide set, a count of 255 or more becomes 0xff followed by the full count as a UI16:
        // 300 writes 0xff, then 300. Without wide, one byte is always written.
        if (n >= 0xff && wide)
        {
            writer.writeUI8(0xff);
            writer.writeUI16(n);
        }
        else
        {
            writer.writeUI8(n);
        }
    }

    private void writeFillStyles(List fills, boolean alpha, boolean wide)
    {
        writeCount(fills.size(), wide);
        for (Iterator i = fills.iterator(); i.hasNext();)
        {
            FillStyle fs = (FillStyle) i.next();
            writer.writeUI8(fs.type);
            // Type 0 is a solid color, 0x10 and 0x12 take a matrix and gradient records, and other
            // types depend on hasBitmapId.
            if (fs.type == 0)
            {
                if (alpha)
                    writeRGBA(writer, fs.color);
                else
                    writeRGB(writer, fs.color);
            }
            else if (fs.type == 0x10 || fs.type == 0x12)
            {
                writeMatrix(writer, fs.matrix);
                writer.writeUI8(fs.gradient.length);
                for (int j = 0; j < fs.gradient.length; j++)
                {
                    GradRecord g = fs.gradient[j];
                    writer.writeUI8(g.ratio);
                    if (alpha)
                        writeRGBA(writer, g.color);
                    else
                        writeRGB(writer, g.color);
                }
            }
            else if (fs.hasBitmapId())
            {
                // A fill with no bitmap writes 0xffff in place of an id.
                writer.writeUI16(fs.bitmap != null ? dict.getId(fs.bitmap) : 0xffff);
                writeMatrix(writer, fs.matrix);
            }
        }
    }

    private void writeLineStyles(List lines, boolean alpha, boolean wide)
    {
        writeCount(lines.size(), wide);
        for (Iterator i = lines.iterator(); i.hasNext();)
        {
            LineStyle ls = (LineStyle) i.next();
            writer.writeUI16(ls.width);
            if (alpha)
                writeRGBA(writer, ls.color);
            else
                writeRGB(writer, ls.color);
        }
    }

    private void writeShape(Shape s, int fills, int lines, boolean alpha, boolean wide)
    {
        // Writes into the shared writer.
        writeShape(writer, s, fills, lines, alpha, wide);
    }

    /**
     * Writes the style bit counts and the records of a shape, with the end
     * record. The counts fit the styles in effect and the indexes used.
     */
    private void writeShape(SwfEncoder e, Shape s, int fills, int lines, boolean alpha, boolean wide)
    {
        // First pass: finds the largest style index any change record selects, so the bit widths
        // fit the indexes as well as the counts.
        int maxFill = 0, maxLine = 0;
        for (Iterator i = s.shapeRecords.iterator(); i.hasNext();)
        {
            Object r = i.next();
            if (r instanceof StyleChangeRecord)
            {
                StyleChangeRecord sc = (StyleChangeRecord) r;
                maxFill = Math.max(maxFill, Math.max(sc.stateFillStyle0 ? sc.fillstyle0 : 0,
                        sc.stateFillStyle1 ? sc.fillstyle1 : 0));
                maxLine = Math.max(maxLine, sc.stateLineStyle ? sc.linestyle : 0);
            }
        }
        // Example: with 3 fill styles and index 5 in use, the width is what minBits gives for 5.
        int fillBits = SwfEncoder.minBits(Math.max(fills, maxFill));
        int lineBits = SwfEncoder.minBits(Math.max(lines, maxLine));
        e.writeUBits(fillBits, 4);
        e.writeUBits(lineBits, 4);
        for (Iterator i = s.shapeRecords.iterator(); i.hasNext();)
        {
            ShapeRecord r = (ShapeRecord) i.next();
            if (r instanceof StyleChangeRecord)
            {
                StyleChangeRecord sc = (StyleChangeRecord) r;
                // A 0 bit marks a record that is not an edge, and the five state bits follow.
                e.writeUBits(0, 1);
                e.writeBit(sc.stateNewStyles);
                e.writeBit(sc.stateLineStyle);
                e.writeBit(sc.stateFillStyle1);
                e.writeBit(sc.stateFillStyle0);
                e.writeBit(sc.stateMoveTo);
                if (sc.stateMoveTo)
                {
                    int n = SwfEncoder.minSBits(new int[] {sc.moveDeltaX, sc.moveDeltaY});
                    e.writeUBits(n, 5);
                    e.writeSBits(sc.moveDeltaX, n);
                    e.writeSBits(sc.moveDeltaY, n);
                }
                if (sc.stateFillStyle0)
                    e.writeUBits(sc.fillstyle0, fillBits);
                if (sc.stateFillStyle1)
                    e.writeUBits(sc.fillstyle1, fillBits);
                if (sc.stateLineStyle)
                    e.writeUBits(sc.linestyle, lineBits);
                if (sc.stateNewStyles)
                {
                    // New style arrays start on a byte boundary.
                    e.flushBits();
                    // writeFillStyles and writeLineStyles write to the writer field. The field is
                    // pointed at e for the calls and restored afterwards, which matters when e is
                    // the glyph encoder of defineFont2.
                    SwfEncoder w = writer;
                    writer = e;
                    writeFillStyles(sc.fillstyles, alpha, wide);
                    writeLineStyles(sc.linestyles, alpha, wide);
                    writer = w;
                    // Later indexes refer to the new arrays, so widths are recomputed from their
                    // sizes. They still cover the largest index used anywhere in the shape.
                    fillBits = SwfEncoder.minBits(Math.max(sc.fillstyles.size(), maxFill));
                    lineBits = SwfEncoder.minBits(Math.max(sc.linestyles.size(), maxLine));
                    e.writeUBits(fillBits, 4);
                    e.writeUBits(lineBits, 4);
                }
            }
            else if (r instanceof StraightEdgeRecord)
            {
                StraightEdgeRecord se = (StraightEdgeRecord) r;
                // Widths below 2 are raised to 2, because only n - 2 is stored, in 4 bits.
                int n = Math.max(2, SwfEncoder.minSBits(new int[] {se.deltaX, se.deltaY}));
                // Edge records start with a 1 bit, and a second 1 bit marks a straight edge.
                e.writeUBits(3, 2);
                e.writeUBits(n - 2, 4);
                // When both deltas are nonzero, this is a general line holding both values.
                // Otherwise a flag says vertical when deltaX is 0: deltaX 0 with deltaY 5 writes
                // only the 5.
                if (se.deltaX != 0 && se.deltaY != 0)
                {
                    e.writeBit(true);
                    e.writeSBits(se.deltaX, n);
                    e.writeSBits(se.deltaY, n);
                }
                else
                {
                    e.writeBit(false);
                    e.writeBit(se.deltaX == 0);
                    e.writeSBits(se.deltaX == 0 ? se.deltaY : se.deltaX, n);
                }
            }
            else
            {
                CurvedEdgeRecord ce = (CurvedEdgeRecord) r;
                int n = Math.max(2, SwfEncoder.minSBits(new int[] {ce.controlDeltaX, ce.controlDeltaY,
                        ce.anchorDeltaX, ce.anchorDeltaY}));
                // Bits 1 then 0 mark a curve, and all four deltas share one width.
                e.writeUBits(2, 2);
                e.writeUBits(n - 2, 4);
                e.writeSBits(ce.controlDeltaX, n);
                e.writeSBits(ce.controlDeltaY, n);
                e.writeSBits(ce.anchorDeltaX, n);
                e.writeSBits(ce.anchorDeltaY, n);
            }
        }
        // Six zero bits: a non-edge type with every state flag clear, which ends the shape.
        e.writeUBits(0, 6);
        e.flushBits();
    }

    private static void writeRGB(SwfEncoder e, int color)
    {
        // color holds 0xAARRGGBB. writeUI8 is handed each shifted value: red from bits 16 to 23,
        // then green, then blue.
        e.writeUI8(color >> 16);
        e.writeUI8(color >> 8);
        e.writeUI8(color);
    }

    private static void writeRGBA(SwfEncoder e, int color)
    {
        writeRGB(e, color);
        // Alpha, from the top byte, comes after RGB. The unsigned shift keeps it between 0 and 255
        // even when the top bit is set.
        e.writeUI8(color >>> 24);
    }

    private static void writeRect(SwfEncoder e, Rect r)
    {
        // One width, enough for all four values, is stored in 5 bits.
        int n = SwfEncoder.minSBits(new int[] {r.xMin, r.xMax, r.yMin, r.yMax});
        e.writeUBits(n, 5);
        e.writeSBits(r.xMin, n);
        e.writeSBits(r.xMax, n);
        e.writeSBits(r.yMin, n);
        e.writeSBits(r.yMax, n);
        // Rectangles end byte-aligned.
        e.flushBits();
    }

    private static void writeMatrix(SwfEncoder e, Matrix m)
    {
        // A null matrix is written as a default Matrix.
        if (m == null)
            m = new Matrix();
        e.writeBit(m.hasScale);
        if (m.hasScale)
        {
            int n = SwfEncoder.minSBits(new int[] {m.scaleX, m.scaleY});
            e.writeUBits(n, 5);
            e.writeSBits(m.scaleX, n);
            e.writeSBits(m.scaleY, n);
        }
        e.writeBit(m.hasRotate);
        if (m.hasRotate)
        {
            int n = SwfEncoder.minSBits(new int[] {m.rotateSkew0, m.rotateSkew1});
            e.writeUBits(n, 5);
            e.writeSBits(m.rotateSkew0, n);
            e.writeSBits(m.rotateSkew1, n);
        }
        // Translation has no flag bit, so it is always written, even when zero.
        int n = SwfEncoder.minSBits(new int[] {m.translateX, m.translateY});
        e.writeUBits(n, 5);
        e.writeSBits(m.translateX, n);
        e.writeSBits(m.translateY, n);
        e.flushBits();
    }

    private static void writeCXForm(SwfEncoder e, CXForm c, boolean alpha)
    {
        // Alpha terms are included only in the alpha form. The first half of the array holds
        // multipliers and the second half adders.
        int[] values = alpha
                ? new int[] {c.redMultTerm, c.greenMultTerm, c.blueMultTerm, c.alphaMultTerm,
                        c.redAddTerm, c.greenAddTerm, c.blueAddTerm, c.alphaAddTerm}
                : new int[] {c.redMultTerm, c.greenMultTerm, c.blueMultTerm,
                        c.redAddTerm, c.greenAddTerm, c.blueAddTerm};
        // The width covers every value, including those whose flag is off and which are not
        // written.
        int n = SwfEncoder.minSBits(values);
        // hasAdd is written before hasMult.
        e.writeBit(c.hasAdd);
        e.writeBit(c.hasMult);
        // The width is stored in 4 bits.
        e.writeUBits(n, 4);
        int half = values.length / 2;
        for (int i = 0; i < values.length; i++)
        {
            // Multipliers are written only when hasMult is set, and adders only when hasAdd is
            // set.
            if (i < half ? c.hasMult : c.hasAdd)
                e.writeSBits(values[i], n);
        }
        e.flushBits();
    }
}
