package macromedia.tools.profiler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import macromedia.swf.Action;
import macromedia.swf.Tag;
import macromedia.swf.TagDecoder;
import macromedia.swf.TagHandler;
import macromedia.swf.actions.ConstantPool;
import macromedia.swf.actions.DefineFunction;
import macromedia.swf.actions.Push;
import macromedia.swf.debug.DebugModule;
import macromedia.swf.debug.LineRecord;
import macromedia.swf.tags.DefineButton;
import macromedia.swf.tags.DefineSprite;
import macromedia.swf.tags.DoAction;
import macromedia.swf.tags.DoInitAction;
import macromedia.swf.tags.PlaceObject;
import macromedia.swf.types.ActionList;
import macromedia.swf.types.ClipActionRecord;

/**
 * What the profiler knows of a movie from its SWF and SWD, by action offset (the offset of an
 * action in the uncompressed SWF file, as the player reports it): the action codes, the
 * functions with their names, sizes and lines, and the debug modules.
 */
public class MovieMetaData
{
    /** action offset (Integer) to action code (Integer) */
    public Map actions = new HashMap();

    /** function offset (Integer) to its size in bytes (Integer) */
    public Map functionSizes = new HashMap();

    /** entries function offset (Integer) to name, such as "a.B.[constructor]" or "a.B.m" */
    public Set functionNames;

    /** module name to DebugModule, for the modules of MXML files */
    public Map mxml = new HashMap();

    /** sorted offsets (Integer) of the call actions, whose time belongs to the called function */
    public List skipOffsets = new ArrayList();

    private Map names = new HashMap();
    private TreeMap lines = new TreeMap();
    /** offset of the End action closing the current top-level tag's actions; -1 in a sprite */
    private int tagEnd;

    /**
     * Loads the movie at the URL and, when there is one, its SWD (the URL ending in "swd").
     */
    public MovieMetaData(String url)
    {
        InputStream swf = null, swd = null;
        try
        {
            swf = new URL(url).openStream();
            try
            {
                swd = new URL(url.substring(0, url.length() - 1) + "d").openStream();
            }
            catch (IOException ex)
            {
            }
            decode(swf, swd);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            try { if (swf != null) swf.close(); if (swd != null) swd.close(); } catch (IOException ex) {}
        }
        functionNames = names.entrySet();
    }

    /**
     * An empty SWF gives no data; an empty SWD gives no modules or lines.
     */
    public MovieMetaData(byte[] swf, byte[] swd)
    {
        this(swf.length == 0 ? null : new ByteArrayInputStream(swf),
             swd.length == 0 ? null : new ByteArrayInputStream(swd));
    }

    public MovieMetaData(InputStream swf, InputStream swd)
    {
        try
        {
            if (swf != null)
                decode(swf, swd);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        functionNames = names.entrySet();
    }

    private void decode(InputStream swf, InputStream swd) throws IOException
    {
        TagDecoder decoder = new TagDecoder(swf, swd);
        decoder.setKeepOffsets(true);
        decoder.parse(new TagHandler()
        {
            public void setOffsetAndSize(int offset, int size)
            {
                tagEnd = offset + size - 1;
            }

            public void doAction(DoAction tag)
            {
                scan(tag.actionList, null, tagEnd);
            }

            public void doInitAction(DoInitAction tag)
            {
                // a class's init actions are exported as "__Packages." plus the class name; "" when
                // the classes are known only from their debug modules
                String name = tag.sprite == null || tag.sprite.name == null ? "" : tag.sprite.name;
                scan(tag.actionList, name.startsWith("__Packages.") ? name.substring(11) : "", tagEnd);
            }

            public void defineButton(DefineButton tag)
            {
                for (int i = 0; tag.condActions != null && i < tag.condActions.length; i++)
                    scan(tag.condActions[i].actionList, null, -1);
            }

            public void defineButton2(DefineButton tag)
            {
                defineButton(tag);
            }

            public void placeObject2(PlaceObject tag)
            {
                for (Iterator i = tag.clipActions == null ? Collections.EMPTY_LIST.iterator()
                                  : tag.clipActions.clipActionRecords.iterator(); i.hasNext();)
                    scan(((ClipActionRecord) i.next()).actionList, null, -1);
            }

            public void defineSprite(DefineSprite tag)
            {
                tagEnd = -1;
                for (Iterator i = tag.tagList.tags.iterator(); i.hasNext();)
                    ((Tag) i.next()).visit(this);
            }
        });
        Collections.sort(skipOffsets);
    }

    /**
     * Indexes the actions of a list and of the functions in it. In the init actions of class cls
     * (of the debug module of its body when cls is ""), an unnamed function stored under a member
     * is that member of cls. end is the offset where the list ends, or -1 when not known.
     */
    private void scan(ActionList list, String cls, int end)
    {
        ConstantPool cpool = null;
        // an offset before the list's first line record takes that record's module
        LineRecord first = firstLineRecord(list);
        if (first != null)
            lines.put(new Integer(list.getOffset(0)), first);
        for (int i = 0; list != null && i < list.size(); i++)
        {
            Action a = list.getAction(i);
            if (a.code == 0x88)
                cpool = (ConstantPool) a;
            Integer offset = new Integer(list.getOffset(i));
            if (a instanceof LineRecord)
            {
                DebugModule m = ((LineRecord) a).module;
                lines.put(offset, a);
                if (m.name.endsWith(".mxml"))
                    mxml.put(m.name, m);
            }
            else if (a.code < 256)
            {
                actions.put(offset, new Integer(a.code));
                // 61 CallFunction, 64 NewObject, 82 CallMethod, 83 NewMethod
                if (a.code == 61 || a.code == 64 || a.code == 82 || a.code == 83)
                    skipOffsets.add(offset);
            }
            if (a instanceof DefineFunction)
            {
                DefineFunction f = (DefineFunction) a;
                // the size runs up to the next action of the list, or to its end
                int size = 0;
                for (int j = i + 1; j < list.size() && size <= 0; j++)
                    size = list.getOffset(j) - offset.intValue();
                size = Math.max(size > 0 ? size : end - offset.intValue(), 0);
                functionSizes.put(offset, new Integer(size));
                Object member = cls != null && f.name.length() == 0 && i > 0 && list.getAction(i - 1).code == 0x96
                                ? value((Push) list.getAction(i - 1), cpool) : null;
                String owner = cls == null || cls.length() > 0 ? cls : className(firstLineRecord(f.actionList));
                names.put(offset, member instanceof String && owner != null ? functionName((String) member, owner)
                                  : functionName(f.name, className(getLineRecord(offset.intValue()))));
                scan(f.actionList, null, size > 0 ? offset.intValue() + size : -1);
            }
        }
    }

    /**
     * The class of the record's module ("a.B" of "a.B: file:/..."), or null.
     */
    private static String className(LineRecord lr)
    {
        int colon = lr == null ? -1 : lr.module.name.indexOf(':');
        return colon == -1 ? null : lr.module.name.substring(0, colon);
    }

    /**
     * The first line record of the list, or of a function in it, or null.
     */
    private static LineRecord firstLineRecord(ActionList list)
    {
        LineRecord lr = null;
        for (int i = 0; list != null && i < list.size() && lr == null; i++)
        {
            Action a = list.getAction(i);
            lr = a instanceof LineRecord ? (LineRecord) a
                 : a instanceof DefineFunction ? firstLineRecord(((DefineFunction) a).actionList) : null;
        }
        return lr;
    }

    /**
     * A member of class cls ("a.B") is "a.B.name", or "a.B.[constructor]" when it has the name
     * of the class.
     */
    private static String functionName(String name, String cls)
    {
        if (name == null || name.length() == 0 || cls == null)
            return name == null ? "" : name;
        String leaf = cls.substring(cls.lastIndexOf('.') + 1);
        return cls + "." + (name.equals(leaf) ? "[constructor]" : name);
    }

    private LineRecord getLineRecord(int offset)
    {
        SortedMap head = lines.headMap(new Integer(offset + 1));
        return head.isEmpty() ? null : (LineRecord) head.get(head.lastKey());
    }

    /**
     * The module of the nearest line record at or before the offset, or null.
     */
    public DebugModule getDebugModule(int offset)
    {
        LineRecord lr = getLineRecord(offset);
        return lr == null ? null : lr.module;
    }

    /**
     * The function's name; "" for an anonymous function, null when no function starts at the
     * offset.
     */
    public String getFunctionName(int offset)
    {
        return (String) names.get(new Integer(offset));
    }

    /**
     * The line of the function that starts at the offset, or null when not known.
     */
    public Integer getFunctionLineNumber(int offset)
    {
        LineRecord lr = functionSizes.containsKey(new Integer(offset)) ? getLineRecord(offset) : null;
        return lr == null ? null : new Integer(lr.lineno);
    }

    /**
     * Whether the actions do nothing but Object.registerClass(...): pushes,
     * variable and member reads, pops, and method calls of which at least one
     * calls registerClass. Such lists are generated, so they have no lines.
     */
    public static boolean isRegisterClass(ActionList actions)
    {
        ConstantPool cpool = null;
        Object last = null;
        boolean register = false;
        for (int i = 0; i < actions.size(); i++)
        {
            Action a = actions.getAction(i);
            switch (a.code)
            {
            case 0x88: // ConstantPool
                cpool = (ConstantPool) a;
                break;
            case 0x96: // Push
                last = value((Push) a, cpool);
                break;
            case 0x52: // CallMethod
                register |= "registerClass".equals(last);
                break;
            case 0x1C: // GetVariable
            case 0x4E: // GetMember
            case 0x17: // Pop
                break;
            default:
                if (a.code < 256)
                    return false;
            }
        }
        return register;
    }

    /**
     * The value pushed, a constant pool index looked up in cpool.
     */
    private static Object value(Push p, ConstantPool cpool)
    {
        int type = Push.getTypeCode(p.value);
        return cpool != null && (type == 8 || type == 9) ? cpool.pool[((Short) p.value).intValue() & 0xffff] : p.value;
    }
}
