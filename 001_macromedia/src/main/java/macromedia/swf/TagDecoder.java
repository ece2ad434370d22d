/*
 * Reads a whole SWF movie into memory and turns it into tag objects that go, in file order, to a
 * TagHandler. parse checks the 8-byte header, inflates the body when the signature starts with
 * 'C', and reads the frame size, rate and count. It then walks the tag records, and decodeTag and
 * decode build one object per record. The Dictionary maps character ids to defining tags, so later
 * tags hold references rather than ids. Each decode step must start at the offset the record
 * layout puts it at, so the read order inside each case is the file's field order.
 */
package macromedia.swf;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.InflaterInputStream;

import macromedia.swf.debug.DebugTable;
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
import macromedia.swf.tags.DefineTag;
import macromedia.swf.types.ActionList;
import macromedia.swf.types.ClipActions;
import macromedia.swf.types.FlashUUID;
import macromedia.swf.types.KerningRecord;

/**
 * Reads a SWF movie, plain or compressed, and hands its header and each of
 * its top-level tags to a TagHandler. Character ids become references to
 * the tags, and with an SWD the action lists get its line and register
 * records. The tags of a sprite go into its tag list, not to the handler.
 */
public class TagDecoder
{
    /**
     * The raw movie stream, plain or compressed; parse reads it to its end.
     */
    private InputStream swf;
    /**
     * Optional SWD stream; when set, parse reads it into debug before any tag is decoded.
     */
    private InputStream swd;
    private URL url;
    /**
     * Passed to every ActionDecoder made by readActions.
     */
    private boolean keepOffsets;
    /**
     * Set from the header byte by parse. It picks UTF-8 or the platform charset for names, and 16-
     * or 32-bit clip event flags.
     */
    private int swfVersion;
    /**
     * Holds the whole movie, header included, so its offsets equal file offsets; created by parse
     * and shared by all read helpers.
     */
    private SwfDecoder in;
    /**
     * Filled by define and read by ref. A DefineSprite's nested tags use this same dictionary, so
     * ids defined inside a sprite are visible afterwards.
     */
    private Dictionary dict;
    /**
     * Either given to the constructor or built from swd in parse. It is passed to each
     * ActionDecoder, and null means no debug records.
     */
    private DebugTable debug;
    /**
     * Kept in a field so decodeTag and ref can report errors through it while decoding.
     */
    private TagHandler handler;

    /**
     * Without an SWD, debug table or URL, so messages have no source prefix.
     */
    public TagDecoder(InputStream swf)
    {
        this.swf = swf;
    }

    /**
     * @param swd the movie's SWD, or null
     */
    public TagDecoder(InputStream swf, InputStream swd)
    {
        this.swf = swf;
        this.swd = swd;
    }

    /**
     * @param debug the records of the movie's SWD, already read
     */
    public TagDecoder(InputStream swf, DebugTable debug)
    {
        this.swf = swf;
        this.debug = debug;
    }

    /**
     * @param url where the movie comes from, for messages
     */
    public TagDecoder(InputStream swf, URL url)
    {
        this.swf = swf;
        this.url = url;
    }

    /**
     * Whether action lists keep the file offset of each action.
     */
    public void setKeepOffsets(boolean keepOffsets)
    {
        this.keepOffsets = keepOffsets;
    }

    /**
     * The movie's version, once parsed.
     */
    public int getSwfVersion()
    {
        return swfVersion;
    }

    /**
     * The steps run in a fixed order: signature, header, body, SWD, dictionary, rect and frame
     * fields, then tags. A handler gets the dictionary before header() and before any tag.
     */
    public void parse(TagHandler handler) throws IOException
    {
        this.handler = handler;
        // The first 8 bytes are never compressed: 3 signature bytes, the version byte and a 32-bit
        // length. readFully throws if the stream is shorter.
        byte[] start = new byte[8];
        new DataInputStream(swf).readFully(start);
        if ((start[0] != 'F' && start[0] != 'C') || start[1] != 'W' || start[2] != 'S')
            throw new IOException(where() + "not a SWF file");
        Header header = new Header();
        header.compressed = start[0] == 'C';
        header.version = start[3] & 0xff;
        // Little-endian 32-bit length built from four unsigned bytes. The top byte is widened to
        // long first, so a value of 0x80 or more there does not turn negative; bytes 10 02 00 00
        // give 0x210 = 528.
        header.length = (start[4] & 0xff) | (start[5] & 0xff) << 8 | (start[6] & 0xff) << 16 | (long) (start[7] & 0xff) << 24;
        swfVersion = header.version;

        // In a compressed movie only the bytes after the 8-byte header are zlib data.
        InputStream body = header.compressed ? new InflaterInputStream(swf) : swf;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The header bytes are copied back in front of the body, and the decoder starts at offset
        // 8. That way offsets in error messages and handler calls match positions in the
        // uncompressed file.
        b.write(start);
        byte[] buf = new byte[8192];
        int n;
        // read returns -1 at end of stream, which ends the loop. The header length field is never
        // used to bound this read.
        while ((n = body.read(buf)) > 0)
            b.write(buf, 0, n);
        in = new SwfDecoder(b.toByteArray(), 8, swfVersion);

        if (swd != null)
        {
            debug = new DebugTable();
            // The SWD must be read before any action list, because readActions hands debug to each
            // ActionDecoder.
            new DebugDecoder(swd).readSwd(debug);
        }

        dict = new Dictionary();
        // Handing the dictionary over before header() lets the handler resolve ids while tags
        // arrive.
        handler.setDecoderDictionary(dict);
        header.size = readRect();
        // The rate is an 8.8 fixed-point value; shifting off the low byte keeps only the whole
        // frames per second. Stored bytes 00 18 read as 0x1800, giving 24.
        header.rate = in.readUI16() >> 8;
        header.framecount = in.readUI16();
        handler.header(header);

        while (in.available() > 0)
        {
            // Taken before the record header, so the size passed to the handler covers the header
            // too.
            int offset = in.getOffset();
            // Short record header: the top 10 bits are the tag code and the low 6 bits the length.
            // 0x0243 gives code 9 and length 3.
            int code = in.readUI16();
            int length = code & 0x3f;
            code >>= 6;
            // A length of 0x3f is the escape for a long header, whose real length follows as 32
            // bits.
            if (length == 0x3f)
                length = in.readSI32();
            int end = in.getOffset() + length;
            // Code 0 is the end record; anything after it is ignored. The end record is not passed
            // to the handler.
            if (code == 0)
                break;
            // For a short header with length 3 this is 2 + 3 = 5 bytes starting at offset.
            handler.setOffsetAndSize(offset, end - offset);
            Tag t = decodeTag(code, end);
            // decodeTag gives null for a tag whose decoding threw, and such a tag is skipped after
            // its error is reported.
            if (t != null)
            {
                t.visit(handler);
                // Each tag first reaches its own visit callback, then the generic any callback.
                handler.any(t);
            }
        }
        handler.finish();
    }

    private String where()
    {
        return url != null ? url + ": " : "";
    }

    /**
     * Decodes one tag whose record ends at end; problems go to the handler's
     * error callback and give null.
     */
    private Tag decodeTag(int code, int end) throws IOException
    {
        // Offset of the tag body, after the record header; used only in messages.
        int offset = in.getOffset();
        // Codes past the name table get a plain numbered name.
        String name = code < TagValues.names.length ? TagValues.names[code] : "tag " + code;
        Tag t;
        try
        {
            t = decode(code, end);
            // Reading past end still keeps the decoded tag; only an error is reported.
            if (in.getOffset() > end)
                handler.error(where() + name + " at " + offset + " runs past its end");
        }
        catch (RuntimeException e)
        {
            handler.error(where() + "bad " + name + " at " + offset + ": " + e);
            t = null;
        }
        catch (IOException e)
        {
            handler.error(where() + "bad " + name + " at " + offset + ": " + e.getMessage());
            t = null;
        }
        // Always moves to the declared end. A tag that read too little or too much, or that
        // failed, cannot shift the start of the next record.
        in.setOffset(end);
        return t;
    }

    /**
     * Gives the defining tag for id, or null after reporting an error. Callers that link back into
     * the referenced tag check for null first.
     */
    private DefineTag ref(int id)
    {
        DefineTag t = dict.getTag(id);
        if (t == null)
            handler.error(where() + "undefined character " + id);
        return t;
    }

    private void define(int id, DefineTag t)
    {
        dict.add(id, t);
    }

    /**
     * The action list takes every byte from the current offset up to end.
     */
    private ActionList readActions(int end) throws IOException
    {
        ActionDecoder d = new ActionDecoder(in, debug);
        d.keepOffsets = keepOffsets;
        return d.decode(end - in.getOffset());
    }

    private Tag decode(int code, int end) throws IOException
    {
        switch (code)
        {
        // Codes 2, 22 and 32 share one layout and differ only in style encoding.
        case 1:
            return new ShowFrame();
        case 2:
        case 22:
        case 32:
        {
            DefineShape t = new DefineShape(code);
            define(in.readUI16(), t);
            t.bounds = readRect();
            // Only code 32 stores colours with alpha. Codes 22 and 32 allow the 0xff escape for
            // more than 254 styles, which readCount handles.
            boolean alpha = code == 32, wide = code != 2;
            ShapeWithStyle s = new ShapeWithStyle();
            s.fillstyles = readFillStyles(alpha, wide);
            s.linestyles = readLineStyles(alpha, wide);
            readShape(s, alpha, wide);
            t.shapeWithStyle = s;
            return t;
        }
        case 4:
        {
            PlaceObject t = new PlaceObject(code);
            // The fixed layout always has a character and a matrix, so flags 0x02 and 0x04 are set
            // to match the meaning of the bits in code 26.
            t.flags = 0x06;
            t.ref = ref(in.readUI16());
            t.depth = in.readUI16();
            t.matrix = readMatrix();
            // The colour transform is optional and has no flag in this layout; it is present only
            // when bytes remain before end, and then 0x08 is added.
            if (in.getOffset() < end)
            {
                t.flags |= 0x08;
                t.colorTransform = readCXForm(false);
            }
            return t;
        }
        case 26:
        {
            PlaceObject t = new PlaceObject(code);
            // Each bit of this byte guards one optional field below, and the fields are read in
            // bit order from 0x02 to 0x80.
            t.flags = in.readUI8();
            t.depth = in.readUI16();
            if ((t.flags & 0x02) != 0)
                t.ref = ref(in.readUI16());
            if ((t.flags & 0x04) != 0)
                t.matrix = readMatrix();
            if ((t.flags & 0x08) != 0)
                t.colorTransform = readCXForm(true);
            if ((t.flags & 0x10) != 0)
                t.ratio = in.readUI16();
            if ((t.flags & 0x20) != 0)
                t.name = in.readString();
            if ((t.flags & 0x40) != 0)
                t.clipDepth = in.readUI16();
            if ((t.flags & 0x80) != 0)
            {
                // From version 6 the clip event flags are 32 bits wide, otherwise 16.
                boolean wide = swfVersion >= 6;
                ClipActions c = new ClipActions();
                // This 16-bit field is read and dropped.
                in.readUI16();
                c.allEventFlags = wide ? in.readSI32() : in.readUI16();
                int flags;
                // A zero event-flags value ends the list of clip action records.
                while ((flags = wide ? in.readSI32() : in.readUI16()) != 0)
                {
                    ClipActionRecord r = new ClipActionRecord();
                    r.eventFlags = flags;
                    int size = in.readSI32();
                    // The size counts from after this size field, so recordEnd bounds the key code
                    // byte and the actions together.
                    int recordEnd = in.getOffset() + size;
                    // Only 32-bit flags can hold bit 0x20000, so the key code byte appears only in
                    // version 6 movies and later.
                    if ((flags & 0x20000) != 0)
                        r.keyCode = in.readUI8();
                    r.actionList = readActions(recordEnd);
                    c.clipActionRecords.add(r);
                }
                t.clipActions = c;
            }
            return t;
        }
        case 5:
        {
            RemoveObject t = new RemoveObject(code);
            t.ref = ref(in.readUI16());
            t.depth = in.readUI16();
            return t;
        }
        case 28:
        {
            RemoveObject t = new RemoveObject(code);
            t.depth = in.readUI16();
            return t;
        }
        case 6:
        case 21:
        {
            DefineBits t = new DefineBits(code);
            define(in.readUI16(), t);
            // Everything after the id is kept as image data.
            t.data = in.readBytes(end - in.getOffset());
            return t;
        }
        case 35:
        {
            DefineBitsJPEG3 t = new DefineBitsJPEG3();
            define(in.readUI16(), t);
            // A 32-bit length gives the size of the first data block; every byte after it up to
            // end is the alpha data.
            t.data = in.readBytes(in.readSI32());
            t.alphaData = in.readBytes(end - in.getOffset());
            return t;
        }
        case 20:
        case 36:
        {
            DefineBitsLossless t = new DefineBitsLossless(code);
            define(in.readUI16(), t);
            t.format = in.readUI8();
            t.width = in.readUI16();
            t.height = in.readUI16();
            // Only format 3 carries a colour table size byte before the data.
            if (t.format == 3)
                t.colorTableSize = in.readUI8();
            t.data = in.readBytes(end - in.getOffset());
            return t;
        }
        case 7:
        case 34:
            return readButton(code, end);
        case 9:
        {
            return new SetBackgroundColor(readRGB());
        }
        case 10:
        {
            DefineFont t = new DefineFont(code);
            define(in.readUI16(), t);
            // Glyph offsets count from the start of the offset table, which is also where the
            // first glyph's shape would begin.
            int table = in.getOffset();
            // The first offset equals the table's size in bytes, and each entry has 2 bytes, so a
            // first offset of 6 means 3 glyphs. A tag with no bytes after the id gets no glyphs.
            int n = in.getOffset() < end ? in.readUI16() / 2 : 0;
            t.glyphShapeTable = new Shape[n];
            for (int i = 0; i < n; i++)
            {
                // Each glyph needs two seeks: first to its table entry, then to the shape that
                // entry points at. The final offset is not restored, because decodeTag moves to
                // end anyway.
                in.setOffset(table + 2 * i);
                in.setOffset(table + in.readUI16());
                t.glyphShapeTable[i] = new Shape();
                readShape(t.glyphShapeTable[i], false, false);
            }
            return t;
        }
        case 48:
            return readFont2();
        case 11:
        case 33:
        {
            DefineText t = new DefineText(code);
            define(in.readUI16(), t);
            t.bounds = readRect();
            t.matrix = readMatrix();
            // These two counts give the bit widths of every glyph index and advance in the text
            // records below.
            int glyphBits = in.readUI8();
            int advanceBits = in.readUI8();
            int flags;
            // A zero flags byte ends the text records.
            while ((flags = in.readUI8()) != 0)
            {
                TextRecord r = new TextRecord();
                // Only the low four bits are kept, and they select the optional fields that
                // follow.
                r.flags = flags & 0x0f;
                if (r.hasFont())
                    r.font = ref(in.readUI16());
                if ((flags & 0x04) != 0)
                    r.color = code == 33 ? readRGBA() : readRGB();
                if ((flags & 0x01) != 0)
                    r.xOffset = in.readSI16();
                if ((flags & 0x02) != 0)
                    r.yOffset = in.readSI16();
                if (r.hasFont())
                    r.height = in.readUI16();
                r.entries = new GlyphEntry[in.readUI8()];
                for (int i = 0; i < r.entries.length; i++)
                {
                    r.entries[i] = new GlyphEntry();
                    r.entries[i].index = in.readUBits(glyphBits);
                    r.entries[i].advance = in.readSBits(advanceBits);
                }
                // The glyph entries are packed bits, so the next record's flags byte must start on
                // a byte boundary.
                in.syncBits();
                t.records.add(r);
            }
            return t;
        }
        case 12:
            return new DoAction(readActions(end));
        case 13:
        case 62:
        {
            DefineFontInfo t = new DefineFontInfo(code);
            // The cast throws when the id names a tag that is not a DefineFont; decodeTag then
            // reports it as a bad tag.
            t.font = (DefineFont) ref(in.readUI16());
            t.name = readName();
            int flags = in.readUI8();
            t.smallText = (flags & 0x20) != 0;
            t.shiftJIS = (flags & 0x10) != 0;
            t.ansi = (flags & 0x08) != 0;
            t.italic = (flags & 0x04) != 0;
            t.bold = (flags & 0x02) != 0;
            t.wideCodes = (flags & 0x01) != 0;
            if (code == 62)
                t.langCode = in.readUI8();
            // Every remaining byte belongs to the code table, so its length follows from the byte
            // count: 10 bytes with wide codes give 5 codes, without them 10.
            t.codeTable = readCodes((end - in.getOffset()) / (t.wideCodes ? 2 : 1), t.wideCodes);
            if (t.font != null)
                t.font.fontInfo = t;
            return t;
        }
        case 14:
        {
            DefineSound t = new DefineSound();
            define(in.readUI16(), t);
            int flags = in.readUI8();
            // One byte packs four fields: format in the high nibble, a 2-bit rate, then 1-bit size
            // and type. 0x3E gives format 3, rate 3, size 1 and type 0.
            t.format = flags >> 4;
            t.rate = (flags >> 2) & 3;
            t.size = (flags >> 1) & 1;
            t.type = flags & 1;
            t.sampleCount = in.readUI32();
            t.data = in.readBytes(end - in.getOffset());
            return t;
        }
        case 15:
        {
            StartSound t = new StartSound();
            t.sound = (DefineSound) ref(in.readUI16());
            t.soundInfo = readSoundInfo();
            return t;
        }
        case 17:
        {
            DefineButtonSound t = new DefineButtonSound();
            t.button = (DefineButton) ref(in.readUI16());
            // Four sound slots follow in a fixed order; an id of 0 means the slot is empty and has
            // no sound info after it.
            int id;
            if ((id = in.readUI16()) != 0)
            {
                t.sound0 = (DefineSound) ref(id);
                t.info0 = readSoundInfo();
            }
            if ((id = in.readUI16()) != 0)
            {
                t.sound1 = (DefineSound) ref(id);
                t.info1 = readSoundInfo();
            }
            if ((id = in.readUI16()) != 0)
            {
                t.sound2 = (DefineSound) ref(id);
                t.info2 = readSoundInfo();
            }
            if ((id = in.readUI16()) != 0)
            {
                t.sound3 = (DefineSound) ref(id);
                t.info3 = readSoundInfo();
            }
            // The link back into the button needs its id to have resolved.
            if (t.button != null)
                t.button.sounds = t;
            return t;
        }
        case 18:
        case 45:
        {
            SoundStreamHead t = new SoundStreamHead(code);
            int flags = in.readUI8();
            t.playbackRate = (flags >> 2) & 3;
            t.playbackSize = (flags >> 1) & 1;
            t.playbackType = flags & 1;
            flags = in.readUI8();
            t.compression = flags >> 4;
            t.streamRate = (flags >> 2) & 3;
            t.streamSize = (flags >> 1) & 1;
            t.streamType = flags & 1;
            t.streamSampleCount = in.readUI16();
            // The 16-bit latency field is read only for compression 2, and only when the tag still
            // has bytes left.
            if (t.compression == 2 && in.getOffset() < end)
                t.latencySeek = in.readSI16();
            return t;
        }
        case 23:
        {
            DefineButtonCxform t = new DefineButtonCxform();
            t.button = (DefineButton) ref(in.readUI16());
            t.colorTransform = readCXForm(false);
            if (t.button != null)
                t.button.cxform = t;
            return t;
        }
        case 37:
        {
            DefineEditText t = new DefineEditText();
            define(in.readUI16(), t);
            t.bounds = readRect();
            int flags = in.readUI8();
            t.hasText = (flags & 0x80) != 0;
            t.wordWrap = (flags & 0x40) != 0;
            t.multiline = (flags & 0x20) != 0;
            t.password = (flags & 0x10) != 0;
            t.readOnly = (flags & 0x08) != 0;
            t.hasTextColor = (flags & 0x04) != 0;
            t.hasMaxLength = (flags & 0x02) != 0;
            t.hasFont = (flags & 0x01) != 0;
            flags = in.readUI8();
            t.autoSize = (flags & 0x40) != 0;
            t.hasLayout = (flags & 0x20) != 0;
            t.noSelect = (flags & 0x10) != 0;
            t.border = (flags & 0x08) != 0;
            t.html = (flags & 0x02) != 0;
            t.useOutlines = (flags & 0x01) != 0;
            // Each has-flag from the first two bytes guards one optional field, and the reads
            // follow the file order: font, colour, max length, layout, then the names.
            if (t.hasFont)
            {
                t.font = ref(in.readUI16());
                t.height = in.readUI16();
            }
            if (t.hasTextColor)
                t.color = readRGBA();
            if (t.hasMaxLength)
                t.maxLength = in.readUI16();
            if (t.hasLayout)
            {
                t.align = in.readUI8();
                t.leftMargin = in.readUI16();
                t.rightMargin = in.readUI16();
                t.indent = in.readUI16();
                t.leading = in.readSI16();
            }
            // The variable name is always present; the initial text follows only when hasText is
            // set.
            t.varName = in.readString();
            if (t.hasText)
                t.initialText = in.readString();
            return t;
        }
        case 39:
        {
            DefineSprite t = new DefineSprite();
            define(in.readUI16(), t);
            t.framecount = in.readUI16();
            // The nested tags use the same record header as top-level tags and the same decodeTag.
            // They are collected in the sprite, never passed to the handler, and their ids go into
            // the shared dictionary.
            while (in.getOffset() < end)
            {
                int c = in.readUI16();
                int length = c & 0x3f;
                c >>= 6;
                if (length == 0x3f)
                    length = in.readSI32();
                // A nested end record ends the sprite's list. decodeTag for the sprite then moves
                // to the sprite's own end.
                if (c == 0)
                    break;
                // decodeTag leaves the offset at the nested tag's end, so the next loop pass
                // starts on the next record header even after an error.
                Tag nested = decodeTag(c, in.getOffset() + length);
                if (nested != null)
                    t.tagList.tags.add(nested);
            }
            return t;
        }
        case 41:
        {
            // The constructor gets only the first value; the remaining fields are set from the
            // reads below, in file order.
            ProductInfo t = new ProductInfo((int) in.readUI32(), 0, 0, 0, 0);
            t.edition = (int) in.readUI32();
            t.majorVersion = in.readUI8();
            t.minorVersion = in.readUI8();
            // Two 32-bit halves, low first, join into one 64-bit value. Java evaluates the left
            // operand first, so the low half is read before the high half.
            t.build = in.readUI32() | in.readUI32() << 32;
            t.compileDate = in.readUI32() | in.readUI32() << 32;
            return t;
        }
        case 43:
        {
            FrameLabel t = new FrameLabel();
            t.label = in.readString();
            // The anchor byte is optional; when no bytes remain, the label is not an anchor.
            t.anchor = in.getOffset() < end && in.readUI8() != 0;
            return t;
        }
        case 46:
            return readMorphShape();
        case 56:
        {
            ExportAssets t = new ExportAssets();
            // The name is read even when the id is undefined, so the next entry still starts in
            // the right place; only resolved tags are named and exported.
            for (int n = in.readUI16(); n > 0; n--)
            {
                DefineTag d = ref(in.readUI16());
                String name = in.readString();
                if (d != null)
                {
                    dict.addName(d, name);
                    t.exports.add(d);
                }
            }
            return t;
        }
        case 57:
        {
            ImportAssets t = new ImportAssets();
            t.url = in.readString();
            for (int n = in.readUI16(); n > 0; n--)
            {
                ImportRecord r = new ImportRecord();
                // Each import record is itself put in the dictionary under its id, so later tags
                // can refer to imported characters.
                define(in.readUI16(), r);
                r.name = in.readString();
                t.importRecords.add(r);
            }
            return t;
        }
        case 58:
        {
            EnableDebugger t = new EnableDebugger(code);
            t.password = in.readString();
            return t;
        }
        case 64:
        {
            EnableDebugger t = new EnableDebugger(code);
            // Code 64 has an extra 16-bit field before the password, and it is dropped.
            in.readUI16();
            t.password = in.readString();
            return t;
        }
        case 59:
        {
            DoInitAction t = new DoInitAction();
            t.sprite = (DefineSprite) ref(in.readUI16());
            t.actionList = readActions(end);
            // Links the init actions into the sprite, but only when the id resolved.
            if (t.sprite != null)
                t.sprite.initAction = t;
            return t;
        }
        case 60:
        {
            DefineVideoStream t = new DefineVideoStream();
            define(in.readUI16(), t);
            t.numFrames = in.readUI16();
            t.width = in.readUI16();
            t.height = in.readUI16();
            int flags = in.readUI8();
            // Bit 0 is smoothing and the next three bits are the deblocking value.
            t.deblocking = (flags >> 1) & 7;
            t.smoothing = (flags & 1) != 0;
            t.codecID = in.readUI8();
            return t;
        }
        case 61:
        {
            VideoFrame t = new VideoFrame();
            t.stream = (DefineVideoStream) ref(in.readUI16());
            t.frameNum = in.readUI16();
            t.videoData = in.readBytes(end - in.getOffset());
            return t;
        }
        case 63:
            return new DebugID(new FlashUUID(in.readBytes(16)));
        case 65:
            // Java evaluates arguments left to right, so the two 16-bit fields reach the
            // constructor in file order.
            return new ScriptLimits(in.readUI16(), in.readUI16());
        default:
        {
            // Unknown codes keep their raw body, so nothing in the record is lost.
            GenericTag t = new GenericTag(code);
            t.data = in.readBytes(end - in.getOffset());
            return t;
        }
        }
    }

    private DefineButton readButton(int code, int end) throws IOException
    {
        DefineButton t = new DefineButton(code);
        define(in.readUI16(), t);
        // Code 34 adds a menu flag, an action offset and colour transforms, and puts its actions
        // in conditional records. Code 7 has a single unconditional action list.
        boolean two = code == 34;
        boolean hasActions = !two;
        if (two)
        {
            t.trackAsMenu = (in.readUI8() & 1) != 0;
            // Only zero and non-zero matter for this offset: zero means the button has no
            // conditional actions.
            hasActions = in.readUI16() != 0;
        }
        List records = new ArrayList();
        int flags;
        // A zero flags byte ends the button records.
        while ((flags = in.readUI8()) != 0)
        {
            ButtonRecord r = new ButtonRecord();
            r.flags = flags;
            r.characterRef = ref(in.readUI16());
            r.placeDepth = in.readUI16();
            r.placeMatrix = readMatrix();
            if (two)
                r.colorTransform = readCXForm(true);
            records.add(r);
        }
        t.buttonRecords = (ButtonRecord[]) records.toArray(new ButtonRecord[records.size()]);
        List conds = new ArrayList();
        // For code 7 all bytes after the records are one action list, stored as a single entry
        // with no condition.
        if (!two)
        {
            ButtonCondAction c = new ButtonCondAction();
            c.actionList = readActions(end);
            conds.add(c);
        }
        else if (hasActions)
        {
            int size;
            do
            {
                // Offset taken before the size field, because the size counts from the start of
                // this record.
                int start = in.getOffset();
                size = in.readUI16();
                ButtonCondAction c = new ButtonCondAction();
                c.condition = in.readUI16();
                // A size of 0 marks the last record, whose actions run to the tag's end. A record
                // at offset 100 with size 20 has its actions end at 120.
                c.actionList = readActions(size != 0 ? start + size : end);
                conds.add(c);
            }
            while (size != 0);
        }
        t.condActions = (ButtonCondAction[]) conds.toArray(new ButtonCondAction[conds.size()]);
        return t;
    }

    private DefineFont readFont2() throws IOException
    {
        DefineFont t = new DefineFont(48);
        define(in.readUI16(), t);
        int flags = in.readUI8();
        t.hasLayout = (flags & 0x80) != 0;
        t.shiftJIS = (flags & 0x40) != 0;
        t.smallText = (flags & 0x20) != 0;
        t.ansi = (flags & 0x10) != 0;
        t.wideOffsets = (flags & 0x08) != 0;
        t.wideCodes = (flags & 0x04) != 0;
        t.italic = (flags & 0x02) != 0;
        t.bold = (flags & 0x01) != 0;
        // The language byte is read even when the font has no glyphs.
        t.langCode = in.readUI8();
        t.fontName = readName();
        int n = in.readUI16();
        // Glyph and code table offsets count from the start of this offset table.
        int table = in.getOffset();
        // n + 1 entries are read: one per glyph, plus a last one giving where the code table
        // starts. Each entry is 32 bits when wideOffsets is set, otherwise 16.
        int[] offsets = new int[n + 1];
        for (int i = 0; i <= n; i++)
            offsets[i] = t.wideOffsets ? in.readSI32() : in.readUI16();
        t.glyphShapeTable = new Shape[n];
        for (int i = 0; i < n; i++)
        {
            in.setOffset(table + offsets[i]);
            t.glyphShapeTable[i] = new Shape();
            readShape(t.glyphShapeTable[i], false, false);
        }
        // Jumps to the code table by the last offset, not to the end of the last glyph shape.
        in.setOffset(table + offsets[n]);
        t.codeTable = readCodes(n, t.wideCodes);
        // The layout block comes after the code table and holds metrics plus one advance and one
        // bounds rect per glyph, so each table has n entries.
        if (t.hasLayout)
        {
            t.ascent = in.readSI16();
            t.descent = in.readSI16();
            t.leading = in.readSI16();
            t.advanceTable = new short[n];
            for (int i = 0; i < n; i++)
                t.advanceTable[i] = (short) in.readSI16();
            t.boundsTable = new Rect[n];
            for (int i = 0; i < n; i++)
                t.boundsTable[i] = readRect();
            t.kerningTable = new KerningRecord[in.readUI16()];
            for (int i = 0; i < t.kerningTable.length; i++)
            {
                KerningRecord k = new KerningRecord();
                // Kerning codes use the same width as the code table.
                k.code1 = t.wideCodes ? in.readUI16() : in.readUI8();
                k.code2 = t.wideCodes ? in.readUI16() : in.readUI8();
                k.adjustment = in.readSI16();
                t.kerningTable[i] = k;
            }
        }
        return t;
    }

    private DefineMorphShape readMorphShape() throws IOException
    {
        DefineMorphShape t = new DefineMorphShape();
        define(in.readUI16(), t);
        t.startBounds = readRect();
        t.endBounds = readRect();
        // The offset to the end shape counts from after this 32-bit field, so the current offset
        // is added to make it absolute.
        int endEdges = in.readSI32();
        endEdges += in.getOffset();
        // Morph styles always allow the 0xff escape for larger counts.
        t.fillStyles = new MorphFillStyle[readCount(true)];
        for (int i = 0; i < t.fillStyles.length; i++)
        {
            MorphFillStyle fs = new MorphFillStyle();
            fs.type = in.readUI8();
            if (fs.type == 0)
            {
                fs.startColor = readRGBA();
                fs.endColor = readRGBA();
            }
            else if (fs.type == 0x10 || fs.type == 0x12)
            {
                fs.startMatrix = readMatrix();
                fs.endMatrix = readMatrix();
                int n = in.readUI8();
                fs.startGradient = new GradRecord[n];
                fs.endGradient = new GradRecord[n];
                // Start and end gradient records are interleaved in the file, one pair per step,
                // and both arrays share the count n.
                for (int j = 0; j < n; j++)
                {
                    fs.startGradient[j] = new GradRecord();
                    fs.startGradient[j].ratio = in.readUI8();
                    fs.startGradient[j].color = readRGBA();
                    fs.endGradient[j] = new GradRecord();
                    fs.endGradient[j].ratio = in.readUI8();
                    fs.endGradient[j].color = readRGBA();
                }
            }
            else if (fs.hasBitmapId())
            {
                int id = in.readUI16();
                // An id of 0xffff means no bitmap and is not looked up, so it gives no
                // undefined-character error.
                fs.bitmap = id != 0xffff ? ref(id) : null;
                fs.startMatrix = readMatrix();
                fs.endMatrix = readMatrix();
            }
            t.fillStyles[i] = fs;
        }
        t.lineStyles = new MorphLineStyle[readCount(true)];
        for (int i = 0; i < t.lineStyles.length; i++)
        {
            MorphLineStyle ls = new MorphLineStyle();
            ls.startWidth = in.readUI16();
            ls.endWidth = in.readUI16();
            ls.startColor = readRGBA();
            ls.endColor = readRGBA();
            t.lineStyles[i] = ls;
        }
        t.startEdges = new Shape();
        readShape(t.startEdges, true, true);
        // The end shape starts at the stored offset, whatever the start shape's reader consumed.
        in.setOffset(endEdges);
        t.endEdges = new Shape();
        readShape(t.endEdges, true, true);
        return t;
    }

    // --------------------------------------------------------------------
    // records

    private String readName() throws IOException
    {
        // A one-byte length prefix, then that many bytes with no terminator.
        byte[] b = in.readBytes(in.readUI8());
        // From version 6 names are UTF-8; earlier movies use the platform's default charset.
        return swfVersion >= 6 ? new String(b, "UTF8") : new String(b);
    }

    private char[] readCodes(int n, boolean wide) throws IOException
    {
        char[] codes = new char[n];
        for (int i = 0; i < n; i++)
            codes[i] = (char) (wide ? in.readUI16() : in.readUI8());
        return codes;
    }

    private SoundInfo readSoundInfo() throws IOException
    {
        SoundInfo s = new SoundInfo();
        s.flags = in.readUI8();
        // Each flag bit guards one optional field, read in bit order from 0x01 to 0x08.
        if ((s.flags & 0x01) != 0)
            s.inPoint = in.readUI32();
        if ((s.flags & 0x02) != 0)
            s.outPoint = in.readUI32();
        if ((s.flags & 0x04) != 0)
            s.loopCount = in.readUI16();
        if ((s.flags & 0x08) != 0)
        {
            // The envelope is stored flat, three ints per point: one 32-bit value and two 16-bit
            // values. A count of 2 gives an array of 6.
            s.envelope = new int[3 * in.readUI8()];
            for (int i = 0; i < s.envelope.length; i += 3)
            {
                s.envelope[i] = in.readSI32();
                s.envelope[i + 1] = in.readUI16();
                s.envelope[i + 2] = in.readUI16();
            }
        }
        return s;
    }

    private int readCount(boolean wide) throws IOException
    {
        int n = in.readUI8();
        // 0xff is an escape for a 16-bit count only in the wide style encodings; otherwise 255 is
        // the count itself.
        return n == 0xff && wide ? in.readUI16() : n;
    }

    private ArrayList readFillStyles(boolean alpha, boolean wide) throws IOException
    {
        ArrayList fills = new ArrayList();
        for (int n = readCount(wide); n > 0; n--)
        {
            FillStyle fs = new FillStyle();
            fs.type = in.readUI8();
            // Type 0 is a solid colour, 0x10 and 0x12 are gradients, and types for which
            // hasBitmapId holds carry a bitmap id. Any other type reads no more bytes.
            if (fs.type == 0)
            {
                fs.color = alpha ? readRGBA() : readRGB();
            }
            else if (fs.type == 0x10 || fs.type == 0x12)
            {
                fs.matrix = readMatrix();
                fs.gradient = new GradRecord[in.readUI8()];
                for (int i = 0; i < fs.gradient.length; i++)
                {
                    fs.gradient[i] = new GradRecord();
                    fs.gradient[i].ratio = in.readUI8();
                    fs.gradient[i].color = alpha ? readRGBA() : readRGB();
                }
            }
            else if (fs.hasBitmapId())
            {
                int id = in.readUI16();
                // As in morph fills, 0xffff means no bitmap and skips the lookup.
                fs.bitmap = id != 0xffff ? ref(id) : null;
                fs.matrix = readMatrix();
            }
            fills.add(fs);
        }
        return fills;
    }

    private ArrayList readLineStyles(boolean alpha, boolean wide) throws IOException
    {
        ArrayList lines = new ArrayList();
        for (int n = readCount(wide); n > 0; n--)
        {
            LineStyle ls = new LineStyle();
            ls.width = in.readUI16();
            ls.color = alpha ? readRGBA() : readRGB();
            lines.add(ls);
        }
        return lines;
    }

    /**
     * Reads the style bit counts and the shape records, up to the end
     * record.
     */
    private void readShape(Shape s, boolean alpha, boolean wide) throws IOException
    {
        // These widths size the style indexes in the style change records. A new-styles record
        // replaces them for every record after it.
        int fillBits = in.readUBits(4);
        int lineBits = in.readUBits(4);
        while (true)
        {
            // A leading 0 bit marks a non-edge record. Its five flags being all zero is the end
            // record.
            if (!in.readBit())
            {
                int flags = in.readUBits(5);
                if (flags == 0)
                    break;
                StyleChangeRecord sc = new StyleChangeRecord();
                sc.stateNewStyles = (flags & 0x10) != 0;
                sc.stateLineStyle = (flags & 0x08) != 0;
                sc.stateFillStyle1 = (flags & 0x04) != 0;
                sc.stateFillStyle0 = (flags & 0x02) != 0;
                sc.stateMoveTo = (flags & 0x01) != 0;
                if (sc.stateMoveTo)
                {
                    // The move deltas share one 5-bit width n.
                    int n = in.readUBits(5);
                    sc.moveDeltaX = in.readSBits(n);
                    sc.moveDeltaY = in.readSBits(n);
                }
                if (sc.stateFillStyle0)
                    sc.fillstyle0 = in.readUBits(fillBits);
                if (sc.stateFillStyle1)
                    sc.fillstyle1 = in.readUBits(fillBits);
                if (sc.stateLineStyle)
                    sc.linestyle = in.readUBits(lineBits);
                if (sc.stateNewStyles)
                {
                    sc.fillstyles = readFillStyles(alpha, wide);
                    sc.linestyles = readLineStyles(alpha, wide);
                    // New style arrays come with new index widths, which apply to the records that
                    // follow.
                    fillBits = in.readUBits(4);
                    lineBits = in.readUBits(4);
                }
                s.shapeRecords.add(sc);
            }
            else if (in.readBit())
            {
                StraightEdgeRecord se = new StraightEdgeRecord();
                // Four bits hold the width minus 2, so a stored 0 gives 2-bit deltas and 15 gives
                // 17.
                int n = in.readUBits(4) + 2;
                // A general line has both deltas. Otherwise the next bit picks a vertical line
                // with only a y delta, or a horizontal line with only an x delta.
                if (in.readBit())
                {
                    se.deltaX = in.readSBits(n);
                    se.deltaY = in.readSBits(n);
                }
                else if (in.readBit())
                {
                    se.deltaY = in.readSBits(n);
                }
                else
                {
                    se.deltaX = in.readSBits(n);
                }
                s.shapeRecords.add(se);
            }
            else
            {
                CurvedEdgeRecord ce = new CurvedEdgeRecord();
                int n = in.readUBits(4) + 2;
                ce.controlDeltaX = in.readSBits(n);
                ce.controlDeltaY = in.readSBits(n);
                ce.anchorDeltaX = in.readSBits(n);
                ce.anchorDeltaY = in.readSBits(n);
                s.shapeRecords.add(ce);
            }
        }
        // Shape records are packed bits; the data after them starts on the next whole byte.
        in.syncBits();
    }

    private int readRGB() throws IOException
    {
        // Java evaluates operands left to right, so red, green and blue are read in file order and
        // packed as 0xRRGGBB.
        return in.readUI8() << 16 | in.readUI8() << 8 | in.readUI8();
    }

    private int readRGBA() throws IOException
    {
        int rgb = readRGB();
        // Alpha is the fourth byte read and goes in the top 8 bits: bytes 10 20 30 40 give
        // 0x40102030.
        return in.readUI8() << 24 | rgb;
    }

    private Rect readRect() throws IOException
    {
        Rect r = new Rect();
        // One 5-bit width serves all four coordinates, in the order xMin, xMax, yMin, yMax.
        int n = in.readUBits(5);
        r.xMin = in.readSBits(n);
        r.xMax = in.readSBits(n);
        r.yMin = in.readSBits(n);
        r.yMax = in.readSBits(n);
        in.syncBits();
        return r;
    }

    private Matrix readMatrix() throws IOException
    {
        Matrix m = new Matrix();
        // The flag bit is both stored on the matrix and used as the test. Scale and rotate each
        // carry their own 5-bit width.
        if (m.hasScale = in.readBit())
        {
            int n = in.readUBits(5);
            m.scaleX = in.readSBits(n);
            m.scaleY = in.readSBits(n);
        }
        if (m.hasRotate = in.readBit())
        {
            int n = in.readUBits(5);
            m.rotateSkew0 = in.readSBits(n);
            m.rotateSkew1 = in.readSBits(n);
        }
        // Translation is always present, though its width may be 0, which gives zero values.
        int n = in.readUBits(5);
        m.translateX = in.readSBits(n);
        m.translateY = in.readSBits(n);
        in.syncBits();
        return m;
    }

    private CXForm readCXForm(boolean alpha) throws IOException
    {
        CXForm c = new CXForm();
        // The add flag comes first in the bits, but the multiply terms come first in the data
        // below.
        c.hasAdd = in.readBit();
        c.hasMult = in.readBit();
        // One 4-bit width serves every term of both groups.
        int n = in.readUBits(4);
        if (c.hasMult)
        {
            c.redMultTerm = in.readSBits(n);
            c.greenMultTerm = in.readSBits(n);
            c.blueMultTerm = in.readSBits(n);
            // The alpha terms exist only in the alpha form, used by code 26 placements and code 34
            // buttons.
            if (alpha)
                c.alphaMultTerm = in.readSBits(n);
        }
        if (c.hasAdd)
        {
            c.redAddTerm = in.readSBits(n);
            c.greenAddTerm = in.readSBits(n);
            c.blueAddTerm = in.readSBits(n);
            if (alpha)
                c.alphaAddTerm = in.readSBits(n);
        }
        // Realigns to a byte so the field after the transform is read from a byte boundary.
        in.syncBits();
        return c;
    }
}
