/*
 * Builds one TagList that exercises many tag and record types of the SWF object model, plus an
 * ActionList of varied actions, and encodes a tag list into a compressed movie and its debug file.
 * tags() first puts a new DebugModule in the static field module and then calls actions() twice.
 * actions() reads that field for its LineRecords, so it depends on tags() having set it. Every
 * object joins its list through visit, so tag order is the order of the visit calls. Sprite
 * children are visited into the sprite's own list before the sprite is added, and write() runs a
 * finished list through a TagEncoder.
 */
package macromedia.swf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import macromedia.swf.actions.Branch;
import macromedia.swf.actions.ConstantPool;
import macromedia.swf.actions.DefineFunction;
import macromedia.swf.actions.GotoFrame2;
import macromedia.swf.actions.Label;
import macromedia.swf.actions.Push;
import macromedia.swf.actions.StoreRegister;
import macromedia.swf.actions.Try;
import macromedia.swf.actions.With;
import macromedia.swf.debug.DebugModule;
import macromedia.swf.debug.LineRecord;
import macromedia.swf.debug.RegisterRecord;
import macromedia.swf.tags.*;
import macromedia.swf.types.*;

/**
 * Builds small movies with the library for the tests: shapes and bitmaps,
 * fonts and text, a button, a sound, a morph shape, a sprite with clip
 * actions, a frame label, exported symbols, and actions with line records.
 */
public class TestMovies
{
    /**
     * Debug module used by the LineRecords of actions(); each tags() call replaces it, so line
     * records made earlier keep the older module.
     */
    public static DebugModule module;

    /**
     * Returns a new list in visit order: settings tags, bitmaps, shapes, fonts, text, sound and
     * buttons, morph and video, the sprite, exports, init and frame actions, and a closing
     * ShowFrame.
     */
    public static TagList tags()
    {
        // Must be set before actions() runs below, since its LineRecords, including the one inside
        // function f, take this field.
        module = new DebugModule();
        module.name = "Test: test.as";
        module.text = "var a = 1;\nfunction f(x) { return x; }\ntrace(a);\n";
        TagList t = new TagList();
        // visit appends the tag to t, and every tag below is added the same way, keeping their
        // relative order.
        new SetBackgroundColor(0x6f7777).visit(t);
        new EnableDebugger("$1$x$y").visit(t);
        new DebugID(new FlashUUID()).visit(t);
        new ScriptLimits(1000, 60).visit(t);
        new ProductInfo(1, 1, 5, 1234L, 1100000000000L).visit(t);
        // One import record with only its name set.
        ImportAssets imp = new ImportAssets();
        imp.url = "lib.swf";
        ImportRecord rec = new ImportRecord();
        rec.name = "Imported";
        imp.importRecords.add(rec);
        imp.visit(t);

        // Four-byte payload whose array is shared with jpeg3 below; the DefineShape2 bitmap fill
        // and the morph's bitmap fill also point at this tag.
        DefineBits jpeg = new DefineBits(TagValues.stagDefineBitsJPEG2);
        jpeg.data = new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9};
        jpeg.visit(t);
        DefineBitsJPEG3 jpeg3 = new DefineBitsJPEG3();
        jpeg3.data = jpeg.data;
        jpeg3.alphaData = new byte[] {0x78, (byte) 0x9c, 3, 0, 0, 0, 0, 1};
        jpeg3.visit(t);
        // A 2 by 1 lossless bitmap of format 5 whose data is the same eight bytes as jpeg3's alpha
        // data.
        DefineBitsLossless bits = new DefineBitsLossless(TagValues.stagDefineBitsLossless2);
        bits.format = 5;
        bits.width = 2;
        bits.height = 1;
        bits.data = new byte[] {0x78, (byte) 0x9c, 3, 0, 0, 0, 0, 1};
        bits.visit(t);
        // Three variants: DefineShape3 with the lossless bitmap, DefineShape with no bitmap and no
        // extra style-change record, and DefineShape2 with the JPEG tag. Only the first is kept,
        // because the button and the sprite place it.
        DefineShape shape = shape(TagValues.stagDefineShape3, bits);
        shape.visit(t);
        shape(TagValues.stagDefineShape, null).visit(t);
        shape(TagValues.stagDefineShape2, jpeg).visit(t);

        // Each per-glyph table has one entry per glyph: two shapes, two codes, two advances and
        // two bounds. The one kerning pair uses both codes.
        DefineFont font = new DefineFont(TagValues.stagDefineFont2);
        font.fontName = "Arial";
        // The chained assignment sets all three flags to true.
        font.hasLayout = font.wideCodes = font.bold = true;
        font.glyphShapeTable = new Shape[] {glyph(), glyph()};
        font.codeTable = new char[] {'A', '\u00e9'};
        font.ascent = 900;
        font.descent = 200;
        font.leading = 10;
        font.advanceTable = new short[] {500, 600};
        font.boundsTable = new Rect[] {new Rect(500, 700), new Rect(600, 700)};
        KerningRecord k = new KerningRecord();
        k.code1 = 'A';
        k.code2 = '\u00e9';
        k.adjustment = -20;
        font.kerningTable = new KerningRecord[] {k};
        font.visit(t);
        // Second font with one glyph and no code table or name of its own; its name and code come
        // from the DefineFontInfo below, linked both ways through info.font and font1.fontInfo.
        DefineFont font1 = new DefineFont(TagValues.stagDefineFont);
        font1.glyphShapeTable = new Shape[] {glyph()};
        font1.visit(t);
        DefineFontInfo info = new DefineFontInfo(TagValues.stagDefineFontInfo2);
        info.font = font1;
        info.name = "Courier";
        info.wideCodes = info.italic = true;
        info.langCode = 1;
        info.codeTable = new char[] {'B'};
        font1.fontInfo = info;
        info.visit(t);

        // The text record uses the layout font. It lists the same GlyphEntry object twice, so both
        // entries have index 1 and advance 333.
        DefineText text = new DefineText(TagValues.stagDefineText2);
        text.bounds = new Rect(2000, 400);
        text.matrix = matrix();
        TextRecord tr = new TextRecord();
        tr.flags = 0x0f;
        tr.font = font;
        tr.color = 0xff102030;
        tr.xOffset = -10;
        tr.yOffset = 300;
        tr.height = 240;
        GlyphEntry g = new GlyphEntry();
        g.index = 1;
        g.advance = 333;
        tr.entries = new GlyphEntry[] {g, g};
        text.records.add(tr);
        text.visit(t);
        // Six flags set at once, so font, colour, layout and the HTML initial text are all
        // present; leading is negative.
        DefineEditText edit = new DefineEditText();
        edit.bounds = new Rect(1000, 300);
        edit.hasText = edit.hasFont = edit.hasTextColor = edit.hasLayout = edit.html = edit.border = true;
        edit.font = font;
        edit.height = 240;
        edit.color = 0xff000000;
        edit.leading = -2;
        edit.varName = "v";
        edit.initialText = "<b>hi</b>";
        edit.visit(t);

        // The button sound and the StartSound below both refer to this tag.
        DefineSound sound = new DefineSound();
        sound.format = 2;
        sound.rate = 3;
        sound.size = 1;
        sound.sampleCount = 1152;
        sound.data = new byte[] {1, 2, 3};
        sound.visit(t);
        // One record places the DefineShape3 shape with a matrix and colour transform, and two
        // condition actions each hold a single action.
        DefineButton button = new DefineButton(TagValues.stagDefineButton2);
        ButtonRecord br = new ButtonRecord();
        br.flags = 0x0f;
        br.characterRef = shape;
        br.placeDepth = 1;
        br.placeMatrix = matrix();
        br.colorTransform = cxform();
        button.buttonRecords = new ButtonRecord[] {br};
        ButtonCondAction c1 = new ButtonCondAction();
        c1.condition = 0x0008;
        c1.actionList = list(new Action(0x07));
        ButtonCondAction c2 = new ButtonCondAction();
        c2.condition = 0x0400;
        c2.actionList = list(new Action(0x06));
        button.condActions = new ButtonCondAction[] {c1, c2};
        button.visit(t);
        // Links the sound to the button both ways, through bs.button and button.sounds; only
        // sound2 and info2 are filled, with a six-value envelope.
        DefineButtonSound bs = new DefineButtonSound();
        bs.button = button;
        bs.sound2 = sound;
        bs.info2 = new SoundInfo();
        bs.info2.flags = 0x0c;
        bs.info2.loopCount = 2;
        bs.info2.envelope = new int[] {0, 32768, 32768, 44100, 0, 0};
        button.sounds = bs;
        bs.visit(t);
        // First-version button that shows the static text. Its only condition action leaves
        // condition unset.
        DefineButton button1 = new DefineButton(TagValues.stagDefineButton);
        ButtonRecord br1 = new ButtonRecord();
        br1.flags = 0x08;
        br1.characterRef = text;
        br1.placeMatrix = matrix();
        button1.buttonRecords = new ButtonRecord[] {br1};
        ButtonCondAction c0 = new ButtonCondAction();
        c0.actionList = list(new Action(0x04));
        button1.condActions = new ButtonCondAction[] {c0};
        button1.visit(t);
        DefineButtonCxform bc = new DefineButtonCxform();
        bc.button = button1;
        bc.colorTransform = cxform();
        // cxform() sets the alpha terms to -128 and -255; both are zeroed here, and the red and
        // blue terms are kept.
        bc.colorTransform.alphaAddTerm = bc.colorTransform.alphaMultTerm = 0;
        button1.cxform = bc;
        bc.visit(t);

        // The gradient fill's start and end share one two-entry GradRecord array. The bitmap fill
        // points at the JPEG tag.
        DefineMorphShape morph = new DefineMorphShape();
        morph.startBounds = new Rect(100, 100);
        morph.endBounds = new Rect(200, 200);
        MorphFillStyle mf = new MorphFillStyle();
        mf.type = 0x10;
        mf.startMatrix = matrix();
        mf.endMatrix = new Matrix();
        GradRecord gr = new GradRecord();
        gr.color = 0x80ff0000;
        mf.startGradient = mf.endGradient = new GradRecord[] {gr, gr};
        MorphFillStyle mb = new MorphFillStyle();
        mb.type = 0x41;
        mb.bitmap = jpeg;
        mb.startMatrix = mb.endMatrix = matrix();
        morph.fillStyles = new MorphFillStyle[] {mf, mb};
        MorphLineStyle ml = new MorphLineStyle();
        ml.startWidth = 20;
        ml.endWidth = 40;
        ml.endColor = 0xff00ff00;
        morph.lineStyles = new MorphLineStyle[] {ml};
        morph.startEdges = glyph();
        // endEdges comes from its own glyph() call, so clearing its first record's fill flag on
        // the next line leaves startEdges unchanged.
        morph.endEdges = glyph();
        ((StyleChangeRecord) morph.endEdges.shapeRecords.get(0)).stateFillStyle1 = false;
        morph.visit(t);
        DefineVideoStream video = new DefineVideoStream();
        video.numFrames = 1;
        video.width = 16;
        video.height = 16;
        video.codecID = 2;
        video.smoothing = true;
        video.visit(t);

        // Its children go into sprite.tagList, which is filled before sprite.visit(t) adds the
        // sprite itself to t.
        DefineSprite sprite = new DefineSprite("Clip");
        sprite.framecount = 1;
        PlaceObject po = new PlaceObject(TagValues.stagPlaceObject2);
        po.flags = 0x02;
        po.ref = shape;
        po.depth = 1;
        po.setMatrix(matrix());
        po.setCxform(cxform());
        po.setName("inst");
        // A single record, so allEventFlags is just a copy of that record's event flags.
        ClipActions ca = new ClipActions();
        ClipActionRecord car = new ClipActionRecord();
        car.eventFlags = 0x20040;
        car.keyCode = 13;
        car.actionList = list(new Action(0x07));
        ca.clipActionRecords.add(car);
        ca.allEventFlags = car.eventFlags;
        po.setClipActions(ca);
        po.visit(sprite.tagList);
        // Places the text at depth 2 with a fresh default Matrix.
        PlaceObject po1 = new PlaceObject(TagValues.stagPlaceObject);
        po1.flags = 0x06;
        po1.ref = text;
        po1.depth = 2;
        po1.matrix = new Matrix();
        po1.visit(sprite.tagList);
        StartSound ss = new StartSound();
        ss.sound = sound;
        ss.soundInfo = new SoundInfo();
        ss.soundInfo.flags = 0x23;
        ss.soundInfo.inPoint = 10;
        // 4000000000 is beyond the int range, so outPoint holds it as a long.
        ss.soundInfo.outPoint = 4000000000L;
        ss.visit(sprite.tagList);
        VideoFrame vf = new VideoFrame();
        vf.stream = video;
        vf.videoData = new byte[] {9, 9};
        vf.visit(sprite.tagList);
        // Pushes of 'Clip', 2 and 'Object' mixed with raw action codes, all added to the sprite's
        // list.
        new DoAction(list(new Action[] {new Push("Clip"), new Push("Clip"), new Action(0x1C), new Push(new Integer(2)),
            new Push("Object"), new Action(0x1C), new Push("registerClass"), new Action(0x52), new Action(0x17)}))
            .visit(sprite.tagList);
        new ShowFrame().visit(sprite.tagList);
        // Removes the text placed at depth 2 by po1, after the sprite's ShowFrame.
        RemoveObject ro = new RemoveObject(TagValues.stagRemoveObject);
        ro.ref = text;
        ro.depth = 2;
        ro.visit(sprite.tagList);
        sprite.visit(t);
        // Empty sprite that the DoInitAction below targets and that is exported with the Clip
        // sprite.
        DefineSprite pkg = new DefineSprite("__Packages.A");
        pkg.visit(t);

        ExportAssets exports = new ExportAssets();
        exports.exports.add(sprite);
        exports.exports.add(pkg);
        exports.visit(t);
        // The init actions and the frame DoAction each get their own actions() list, so no action
        // object is shared between them.
        DoInitAction init = new DoInitAction(pkg);
        init.actionList = actions();
        init.visit(t);
        FrameLabel label = new FrameLabel();
        label.label = "start";
        label.visit(t);
        new DoAction(actions()).visit(t);
        GenericTag protect = new GenericTag(24); // Protect
        protect.data = new byte[0];
        protect.visit(t);
        RemoveObject ro2 = new RemoveObject(28); // RemoveObject2
        ro2.depth = 5;
        ro2.visit(t);
        // Ends the single top-level frame.
        new ShowFrame().visit(t);
        return t;
    }

    /**
     * Writes name.swf and name.swd into dir and returns the SWF file.
     */
    public static File write(TagList tags, File dir, String name) throws IOException
    {
        // Version 7, compressed, rate 12, and a stage of 11000 by 8000 twips.
        Header h = new Header();
        h.version = 7;
        h.compressed = true;
        h.rate = 12;
        h.size = new Rect(11000, 8000);
        // Calls go in this order: header, every tag through visitTags, finish, then the SWF and
        // SWD writes.
        TagEncoder e = new TagEncoder();
        e.header(h);
        tags.visitTags(e);
        e.finish();
        File swf = new File(dir, name + ".swf");
        OutputStream out = new FileOutputStream(swf);
        e.writeTo(out);
        out.close();
        out = new FileOutputStream(new File(dir, name + ".swd"));
        e.writeDebugTo(out);
        out.close();
        return swf;
    }

    /**
     * Actions with a constant pool, a function with registers, branches, a
     * with block, a try block, every push type, and line records.
     */
    public static ActionList actions()
    {
        // 301 entries, named s0 through s300.
        ConstantPool cp = new ConstantPool();
        cp.pool = new String[301];
        for (int i = 0; i < cp.pool.length; i++)
            cp.pool[i] = "s" + i;
        DefineFunction f = new DefineFunction(0x8E);
        f.name = "f";
        f.params = new String[] {"x"};
        f.paramReg = new int[] {1};
        f.flags = 0x0002;
        f.regCount = 2;
        f.actionList = list(new LineRecord(2, module));
        f.actionList.append(new RegisterRecord(new int[] {1}, new String[] {"x"}));
        f.actionList.append(new Push(new Byte((byte) 1)));
        f.actionList.append(new Action(0x3E));
        // An unnamed function with two parameters and no register settings.
        DefineFunction f1 = new DefineFunction(0x9B);
        f1.name = "";
        f1.params = new String[] {"y", "z"};
        f1.actionList = list(new Push("y"));
        f1.actionList.append(new Action(0x1C));
        f1.actionList.append(new Action(0x3E));
        // ifb jumps forward to skip and jump goes back to top. endWith closes the with block after
        // one action, and end follows the try.
        Label top = new Label(), skip = new Label(), endWith = new Label(), end = new Label();
        Branch ifb = new Branch(0x9D);
        ifb.target = skip;
        Branch jump = new Branch(0x99);
        jump.target = top;
        With with = new With();
        with.endWith = endWith;
        Try tr = new Try();
        tr.flags = 0x03;
        tr.catchName = "e";
        // endTry and endCatch are the same label, so the span between them is empty, and
        // endFinally is end, one action later.
        tr.endTry = tr.endCatch = new Label();
        tr.endFinally = end;
        StoreRegister sr = new StoreRegister();
        sr.register = 1;
        GotoFrame2 gf = new GotoFrame2();
        gf.playFlag = 1;
        gf.sceneBias = 2;
        // Each label sits where its target is. Line records 1 and 3 mark the lines of module.text
        // for the actions that follow them. The pushes cover short, int, boolean, double, float,
        // null, undefined and a non-ASCII string, and f adds a byte.
        return list(new Action[] {cp, new LineRecord(1, module), new Push(new Short((short) 0)),
            new Push(new Integer(1)), new Action(0x3C), f, f1, top, new Push(Boolean.TRUE), ifb,
            new Push(new Short((short) 300)), new Push(new Double(-1.5)), new Push(new Float(2.5f)),
            new Push(null), new Push(Push.UNDEFINED), new Push("s\u00e9"), sr, new Action(0x17), jump, skip,
            new LineRecord(3, module), new Push("a"), new Action(0x1C), with, new Action(0x07), endWith,
            tr, new Action(0x06), tr.endTry, new Action(0x07), end, gf});
    }

    private static ActionList list(Action a)
    {
        return list(new Action[] {a});
    }

    /**
     * Appends in array order, so the list keeps the order the array has.
     */
    private static ActionList list(Action[] actions)
    {
        ActionList l = new ActionList();
        for (int i = 0; i < actions.length; i++)
            l.append(actions[i]);
        return l;
    }

    /**
     * Bounds start at 400 by 400 and xMin is then moved to -20. DefineShape3 gets colour
     * 0x80ff0000 and the others 0xff0000. A non-null bitmap adds a bitmap fill and a one-entry
     * gradient, for three fills. Any code but DefineShape also gets a new-styles record and an
     * edge.
     */
    private static DefineShape shape(int code, DefineTag bitmap)
    {
        DefineShape s = new DefineShape(code);
        s.bounds = new Rect(400, 400);
        s.bounds.xMin = -20;
        s.shapeWithStyle = new ShapeWithStyle();
        FillStyle solid = new FillStyle();
        solid.color = code == TagValues.stagDefineShape3 ? 0x80ff0000 : 0xff0000;
        s.shapeWithStyle.fillstyles.add(solid);
        if (bitmap != null)
        {
            FillStyle fs = new FillStyle();
            fs.type = 0x41;
            fs.bitmap = bitmap;
            fs.matrix = matrix();
            s.shapeWithStyle.fillstyles.add(fs);
            FillStyle grad = new FillStyle();
            grad.type = 0x12;
            grad.matrix = new Matrix();
            GradRecord g = new GradRecord();
            g.ratio = 255;
            g.color = solid.color;
            grad.gradient = new GradRecord[] {g};
            s.shapeWithStyle.fillstyles.add(grad);
        }
        LineStyle ls = new LineStyle();
        ls.width = 20;
        ls.color = solid.color;
        s.shapeWithStyle.linestyles.add(ls);
        // Starts the outline with the records of a fresh glyph().
        s.shapeWithStyle.shapeRecords.addAll(glyph().shapeRecords);
        if (code != TagValues.stagDefineShape)
        {
            StyleChangeRecord sc = new StyleChangeRecord();
            sc.stateNewStyles = sc.stateLineStyle = true;
            sc.linestyle = 1;
            sc.linestyles.add(ls);
            // The new-styles record repeats every fill gathered so far and the one line style, and
            // selects line style 1.
            sc.fillstyles.addAll(s.shapeWithStyle.fillstyles);
            s.shapeWithStyle.shapeRecords.add(sc);
            s.shapeWithStyle.shapeRecords.add(edge(0, -100));
        }
        return s;
    }

    /**
     * From the move to (-5,700) the path goes to (295,700), then (294,702), and the curve with its
     * control at (394,602) ends at (-5,0).
     */
    private static Shape glyph()
    {
        Shape s = new Shape();
        StyleChangeRecord sc = new StyleChangeRecord();
        sc.stateMoveTo = sc.stateFillStyle1 = true;
        sc.moveDeltaX = -5;
        sc.moveDeltaY = 700;
        sc.fillstyle1 = 1;
        s.shapeRecords.add(sc);
        s.shapeRecords.add(edge(300, 0));
        s.shapeRecords.add(edge(-1, 2));
        CurvedEdgeRecord c = new CurvedEdgeRecord();
        c.controlDeltaX = 100;
        c.controlDeltaY = -100;
        c.anchorDeltaX = -399;
        c.anchorDeltaY = -602;
        s.shapeRecords.add(c);
        return s;
    }

    private static StraightEdgeRecord edge(int dx, int dy)
    {
        StraightEdgeRecord e = new StraightEdgeRecord();
        e.deltaX = dx;
        e.deltaY = dy;
        return e;
    }

    private static Matrix matrix()
    {
        Matrix m = new Matrix();
        // Scale and rotate are both present: scaleX 65536, scaleY -32768 with a negative sign,
        // rotateSkew0 100 and a translation of (-20,4000).
        m.hasScale = m.hasRotate = true;
        m.scaleX = 65536;
        m.scaleY = -32768;
        m.rotateSkew0 = 100;
        m.translateX = -20;
        m.translateY = 4000;
        return m;
    }

    private static CXForm cxform()
    {
        CXForm c = new CXForm();
        // Both term sets are present, with negative alpha terms.
        c.hasAdd = c.hasMult = true;
        c.redMultTerm = 256;
        c.alphaMultTerm = -128;
        c.blueAddTerm = 255;
        c.alphaAddTerm = -255;
        return c;
    }
}
