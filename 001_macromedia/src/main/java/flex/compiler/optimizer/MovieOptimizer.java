/*
 * Decodes an encoded SWF into a Movie model, rewrites each frame's ActionScript bytecode, and
 * encodes the result into a new TagEncoder. Per frame, every DoAction list is optimized and
 * concatenated into one list with a single rebuilt constant pool. DoInitAction tags are optimized
 * in place for libraries; otherwise each run of adjacent ones is merged into its first tag, and a
 * new run starts when the pool would pass its size cap. renumber carries code between lists and
 * rewrites constant-pool pushes against the shared StringPool. main applies the same passes to
 * files named on the command line.
 */
package flex.compiler.optimizer;

import flex.tools.SwfxPrinter;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;

import macromedia.swf.Action;
import macromedia.swf.ActionConstants;
import macromedia.swf.ActionDecoder;
import macromedia.swf.ActionEncoder;
import macromedia.swf.ActionFactory;
import macromedia.swf.RandomAccessBuffer;
import macromedia.swf.SwfDecoder;
import macromedia.swf.SwfEncoder;
import macromedia.swf.Tag;
import macromedia.swf.TagDecoder;
import macromedia.swf.TagEncoder;
import macromedia.swf.TagValues;
import macromedia.swf.actions.ConstantPool;
import macromedia.swf.actions.DefineFunction;
import macromedia.swf.actions.Push;
import macromedia.swf.tags.DoInitAction;
import macromedia.swf.types.ActionList;

public class MovieOptimizer implements TagValues
{
	/**
	 * Serializes the given encoder (plus its debug stream when isDebug is set), parses the bytes
	 * back through MovieDecoder, optimizes, and exports into a fresh encoder, which is what the
	 * caller gets back.
	 */
	public static TagEncoder optimize(TagEncoder e, boolean isLibrary)
		throws IOException
	{
		RandomAccessBuffer swfout = new RandomAccessBuffer();
		e.writeTo(swfout);
		// Bounds the stream to the first size() bytes, so only what writeTo produced is parsed.
		ByteArrayInputStream swfin = new ByteArrayInputStream(
			swfout.getByteArray(), 0, swfout.size());
		ByteArrayInputStream swdin = null;
		if (e.isDebug())
		{
			RandomAccessBuffer swdout = new RandomAccessBuffer();
			e.writeDebugTo(swdout);
			swdin = new ByteArrayInputStream(
				swdout.getByteArray(), 0, swdout.size());
		}
		Movie movie = new Movie();
		movie.isLibrary = isLibrary;
		MovieDecoder handler = new MovieDecoder(movie);
		TagEncoder encoder = new TagEncoder();
		// Parsing must finish before optimizeMovie, since the decoder is what fills movie.frames.
		new TagDecoder(swfin, swdin).parse(handler);
		new MovieOptimizer().optimizeMovie(movie);
		new MovieEncoder(encoder).export(movie);
		return encoder;
	}

	public void optimizeMovie(Movie movie)
	{
		Frame frame;
		Iterator i = movie.frames.iterator();
		while (i.hasNext())
		{
			frame = (Frame)i.next();
			optimizeFrame(frame, movie.isLibrary);
		}
	}

	/**
	 * Maps each string to its pool index, handing out size() at first insertion, so indexes run 0,
	 * 1, 2… in insertion order. utfLength grows by the encoded length plus one terminator byte
	 * only for new strings: adding "ab", "c", "ab" returns 0, 1, 0 and leaves utfLength at 3 + 2 =
	 * 5.
	 */
	private static class StringPool extends HashMap
	{
		int utfLength;
		public static final int MAX_LENGTH = 65533; //see spec of ConstantPool action

		int addString(String s)
		{
			Integer index = (Integer)get(s);
			if (index == null)
			{
				index = new Integer(this.size());
				this.put(s, index);
				utfLength += 1 + utf8Length(s);
			}
			return index.intValue();
		}

		String[] toStringArray()
		{
			// Indexes are dense from 0 to size()-1, so every slot of the array is filled.
			String[] pool = new String[size()];
			Iterator i = entrySet().iterator();
			while (i.hasNext())
			{
				Map.Entry entry = (Map.Entry)i.next();
				int index = ((Integer)entry.getValue()).intValue();
				String s = (String)entry.getKey();
				pool[index] = s;
			}
			return pool;
		}
	}

	/**
	 * Compute the number of bytes required to encode the string in standard Java modified UTF-8.
	 * See DataInputStream.readUTF.
	 *
	 */
	static int utf8Length(String text)
	{
		int strlen = text.length();
		int utflen = 0;

		/* use charAt instead of copying String to char array */
		for (int i = 0; i < strlen; i++)
		{
			char c = text.charAt(i);
			utflen += (c >= 0x0001) && (c <= 0x007F) ? 1 :
				(c > 0x07FF) ? 3 : 2;
		}
		return utflen;
	}

	/**
	 * Returns the summed encoded size of a ConstantPool found at index 0, or 0 when the list is
	 * empty or starts with any other action.
	 */
	static int cpoolLength(ActionList list)
	{
		int len = 0;
		Action action;
		// 136 = ConstantPool action
		if (list.size() > 0 && (action = list.getAction(0)).code == 136)
		{
			ConstantPool cpool = (ConstantPool)action;
			// Each entry counts its terminator byte too, as in StringPool.utfLength.
			for (int i=0; i < cpool.pool.length; i++)
			{
				len += 1 + utf8Length(cpool.pool[i]);
			}
			return len;
		} else
		{
			return len;
		}
	}

	/**
	 * With isLibrary set, DoInitAction tags stay separate and are only optimized; otherwise
	 * adjacent ones are merged.
	 */
	void optimizeFrame(Frame frame, boolean isLibrary)
	{
		if (!frame.doActions.isEmpty())
		{
			mergeDoActions(frame);
		}

		if (isLibrary)
		{
			optimizeDoInitActions(frame);
		} else
		{
			mergeDoInitActions(frame);
		}
	}

	private void optimizeDoInitActions(Frame frame)
	{
		ListIterator i = frame.controlTags.listIterator();
		while (i.hasNext())
		{
			Tag tag = (Tag)i.next();
			if (tag.code == stagDoInitAction)
			{
				DoInitAction initAction = (DoInitAction)tag;
				ActionList list = initAction.actionList;
				ActionOptimizer.optimize(list);
			}
		}
	}

	/**
	 * Walks the control tags with a ListIterator so tags can be replaced or removed in place. init
	 * and strings describe the open run; both are null between runs and are always set or cleared
	 * together.
	 */
	private void mergeDoInitActions(Frame frame)
	{
		DoInitAction init = null;
		StringPool strings = null;
		ListIterator i = frame.controlTags.listIterator();
		while (i.hasNext())
		{
			Tag tag = (Tag)i.next();
			if (tag.code == stagDoInitAction)
			{
				DoInitAction initAction = (DoInitAction)tag;
				int cpoolLength = cpoolLength(initAction.actionList);
				//if the constant pool would grow too large, open the next one
				//TODO: remove common substrings in constant pool?
				if (strings != null && strings.utfLength + cpoolLength > StringPool.MAX_LENGTH)
				{
					// Example: a pool at 65000 bytes plus an incoming 600-byte pool exceeds 65533,
					// so the open run is closed and this tag starts a fresh one.
					finishCpool(strings, init.actionList);
					init = null;
					strings = null;
				}
				// The copy keeps the source sprite but starts with no actions; it is only kept if
				// it becomes the head of a run.
				DoInitAction newTag = new DoInitAction();
				newTag.sprite = initAction.sprite;
				newTag.actionList = new ActionList();
				ActionList list = initAction.actionList;
				// Optimized first so the optimized code, not the original, is copied by renumber
				// below.
				list = ActionOptimizer.optimize(list);
				if (newTag.sprite.name != null && newTag.sprite.name.startsWith("__Packages."))
				{
					frame.removeExport(newTag.sprite.name);
				}
				if (init != null)
				{
					//merge into first doinit
					i.remove();
				} else
				{
					init = newTag;
					strings = new StringPool();
					ConstantPool newCpool = new ConstantPool();
					init.actionList.append(newCpool);
					// The head of a run replaces the original tag in controlTags; it begins with
					// an empty ConstantPool that finishCpool later fills or removes.
					i.set(newTag);
				}
				// Appends this tag's code to the head's list, re-indexing pool references against
				// the run's shared strings.
				renumber(list, init.actionList, strings, null);
			} else if (init != null)
			{
				// Any other tag ends the run, so DoInitAction tags on either side of it are never
				// merged together.
				finishCpool(strings, init.actionList);
				strings = null;
				init = null;
			}
		}
		if (init != null)
		{
			// Closes a run still open when the tag list ends.
			finishCpool(strings, init.actionList);
		}
	}

	/**
	 * Replaces frame.doActions with a single list: a leading pool followed by each optimized
	 * source list in order.
	 */
	private void mergeDoActions(Frame frame)
	{
		ActionList actionList = new ActionList();
		StringPool strings = new StringPool();
		ConstantPool newCpool = new ConstantPool();
		actionList.append(newCpool);
		Iterator i = frame.doActions.iterator();
		while (i.hasNext())
		{
			ActionList doActionList = (ActionList)i.next();
			doActionList = ActionOptimizer.optimize(doActionList);
			renumber(doActionList, actionList, strings, null);
		}
		finishCpool(strings, actionList);
		frame.doActions = new LinkedList();
		frame.doActions.add(actionList);
	}

	/**
	 * Expects the ConstantPool placeholder at index 0 of list. An empty StringPool removes it so
	 * no empty pool is emitted; otherwise the pool receives the strings in index order.
	 */
	private void finishCpool(StringPool strings, ActionList list)
	{
		if (strings.isEmpty())
		{
			//remove dummy
			list.remove(0);
		} else
		{
			ConstantPool cpool = (ConstantPool)list.getAction(0);
			cpool.pool = strings.toStringArray();
		}
	}

	/**
	 * Copies actions into targetList. ConstantPool actions are not copied but become the pool used
	 * to resolve later pushes. Function definitions are cloned with their bodies copied
	 * recursively. Other actions are appended as the same objects. A pool met inside a function
	 * body only affects the rest of that body, since cpool is a parameter of each call.
	 */
	private void renumber(ActionList actions, ActionList targetList, StringPool strings,
		ConstantPool cpool)
	{
		for (int i = 0; i < actions.size(); i++)
		{
			Action action = actions.getAction(i);
			switch (action.code)
			{
				// ConstantPool
				case 136:
				{
					cpool = (ConstantPool)action;
					//do not add the cpool to the output list
					break;
				}
				//deep copy and traverse function bodies (DefineFunction2, DefineFunction)
				case 142:
				case 155:
				{
					DefineFunction function = (DefineFunction)action;
					// A clone is built so the original function's action list is left as it was
					// while the copy gets re-indexed pushes.
					DefineFunction clone = new DefineFunction(action.code);
					clone.name = function.name;
					clone.params = function.params;
					clone.flags = function.flags;
					clone.paramReg = function.paramReg;
					clone.regCount = function.regCount;
					clone.actionList = new ActionList();
					renumber(function.actionList, clone.actionList, strings, cpool);
					targetList.append(clone);
					break;
				}
				//record push
				case ActionConstants.actionPush:
				{
					Push push = (Push)action;
					switch (Push.getTypeCode(push.value))
					{
						// constant pool references
						case 8:
						case 9:
						{
							// Masking with 0xFFFF turns a negative Short into its unsigned index,
							// e.g. (short)-1 becomes 65535. Relies on a ConstantPool appearing
							// earlier in this list or in an enclosing one.
							String s = cpool.pool[((Short)push.value).intValue() & 0xFFFF];
							addString(strings, s, targetList);
							break;
						}
						default:
						{
							targetList.append(action);
							break;
						}
					}
					break;
				}
				//default: copy
				default:
				{
					targetList.append(action);
					break;
				}
			}
		}
	}

	/**
	 * A string referenced from several merged lists gets a single pool entry, and every push uses
	 * that entry's index.
	 */
	private void addString(StringPool strings, String s, ActionList targetList)
	{
		int index = strings.addString(s);
		Push push = ActionFactory.createPushCpool(index);
		targetList.append(push);
	}

	/**
	 * For each path: a SWF gets the full decode, optimize and encode cycle written to path +
	 * ".swf"; any other file is decoded as raw actions with SWF version 7, optimized, and written
	 * to path + ".abj".
	 */
	public static void main(String[] args)
		throws IOException
	{
		for (int i=0; i < args.length; i++)
		{
			InputStream in = new BufferedInputStream(
				new FileInputStream(args[i]));
			try
			{
				if (SwfxPrinter.isSwf(in))
				{
					Movie movie = new Movie();
					MovieDecoder handler = new MovieDecoder(movie);
					TagEncoder encoder = new TagEncoder();
					new TagDecoder(in).parse(handler);
					new MovieOptimizer().optimizeMovie(movie);
					new MovieEncoder(encoder).export(movie);
					OutputStream out = new FileOutputStream(args[i]+".swf");
					try
					{
						encoder.writeTo(out);
					} finally
					{
						out.close();
					}
				} else
				{
					ActionDecoder actionDecoder = new ActionDecoder(new SwfDecoder(in, 7));
					// The file length is the byte count, so the whole file is decoded as one
					// action list.
					ActionList actions = actionDecoder.decode((int)new File(args[i]).length());
					actions = ActionOptimizer.optimize(actions);
					OutputStream out = new FileOutputStream(args[i]+".abj");
					try
					{
						SwfEncoder encoder = new SwfEncoder(7);
						new ActionEncoder(encoder, null).encode(actions);
						encoder.writeTo(out);
					} finally
					{
						out.close();
					}
				}
			} finally
			{
				in.close();
			}
		}
	}
}
