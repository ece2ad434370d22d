/*
 * Turns CSS text into a list of rules using Batik's SAC parser. The URL form resolves a location,
 * opens a stream, picks its encoding and hands a reader on. The three-argument form connects a
 * LineParser to a Handler that receives the parse events. Selector blocks become StyleRules, and
 * font-face blocks become FontFaceRules that try to build their font when the block ends. Each
 * property goes to whichever rule is open at the time. Every reported line is lineOffset plus the
 * scanner's line, and only errors, not warnings, set errorsExist.
 */
package macromedia.css;

import flex.compiler.MessageHandler;
import flex.util.PathResolver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

import macromedia.fonts.FontManager;
import macromedia.util.FileUtils;

import org.apache.batik.css.parser.Parser;
import org.w3c.css.sac.CSSParseException;
import org.w3c.css.sac.DocumentHandler;
import org.w3c.css.sac.ErrorHandler;
import org.w3c.css.sac.InputSource;
import org.w3c.css.sac.LexicalUnit;
import org.w3c.css.sac.SACMediaList;
import org.w3c.css.sac.SelectorList;

/**
 * A CSS style sheet: its style rules and <code>@font-face</code> rules. Selector and property
 * names keep their case. Syntax errors are reported through the message handler with the file and
 * line; the rules around them are still read.
 */
public class StyleSheet
{
    private final RuleList rules = new RuleList();
    /**
     * Set only by error(), so parser warnings and font-face problems leave it false.
     */
    private boolean errorsExist;

    /**
     * Parses a style sheet at a location that the thread's path resolver finds, such as the
     * configured global style sheet.
     */
    public void parse(String url, MessageHandler handler, FontManager fontManager)
    {
        // Any result other than a File or URL, including null, ends in the "Unable to locate"
        // error below.
        Object location = PathResolver.getThreadLocalPathResolver().resolveLocation(url);
        try
        {
            InputStream in;
            String path;
            if (location instanceof File)
            {
                in = new FileInputStream((File) location);
                path = ((File) location).getAbsolutePath();
            }
            else if (location instanceof URL)
            {
                in = ((URL) location).openStream();
                path = ((URL) location).toExternalForm();
            }
            else
            {
                error(handler, url, 0, "Unable to locate style sheet " + url + ".");
                return;
            }
            try
            {
                in = new BufferedInputStream(in);
                // The mark lets up to three bytes of a possible byte order mark be read ahead and
                // rewound. The charset name returned, with UTF-8 given as the default, sets the
                // reader's encoding.
                in.mark(3);
                parse(path, new InputStreamReader(in, FileUtils.consumeBOM(in, "UTF-8")), handler, fontManager);
            }
            finally
            {
                // Runs even when parsing throws. An IOException from opening, reading or closing
                // is reported by the outer catch.
                in.close();
            }
        }
        catch (IOException e)
        {
            error(handler, url, 0, "Failed to read style sheet " + url + ": " + e.getMessage());
        }
    }

    /**
     * Parses a style sheet file.
     */
    public void parse(String path, Reader reader, MessageHandler handler, FontManager fontManager)
    {
        // With an offset of 0, reported lines are the parser's own.
        parse(path, 0, reader, handler, fontManager);
    }

    /**
     * Parses style sheet text that begins <code>lineOffset</code> lines into the file at
     * <code>path</code>, such as the body of a Style element.
     */
    public void parse(String path, int lineOffset, Reader reader, MessageHandler handler,
                      FontManager fontManager)
    {
        LineParser parser = new LineParser();
        Handler h = new Handler(parser, path, lineOffset, handler, fontManager);
        parser.setDocumentHandler(h);
        parser.setErrorHandler(h);
        try
        {
            // Problems the parser reports through the callbacks arrive at the Handler. Only an
            // exception thrown out of the parser reaches the catch, and rules added before it stay
            // in the list.
            parser.parseStyleSheet(new InputSource(reader));
        }
        catch (Exception e)
        {
            // getLine gives 0 if the scanner was never created, so the line is then just
            // lineOffset.
            error(handler, path, lineOffset + parser.getLine(), e.getMessage());
        }
    }

    public boolean errorsExist()
    {
        return errorsExist;
    }

    public RuleList getCssRules()
    {
        return rules;
    }

    private void error(MessageHandler handler, String path, int line, String message)
    {
        errorsExist = true;
        handler.error(0, line, path, message);
    }

    /**
     * Batik's CSS parser, telling the line it has reached and the line where the last property
     * value began.
     */
    private static class LineParser extends Parser
    {
        int valueLine;

        int getLine()
        {
            // scanner is the protected scanner field inherited from Batik's Parser; it is null
            // until scanning has started.
            return scanner == null ? 0 : scanner.getLine();
        }

        protected LexicalUnit parseExpression(boolean param)
        {
            // Only calls with param false record the line. Calls with true, such as those for
            // function arguments, leave valueLine at the line where the whole value began.
            if (!param)
                valueLine = getLine();
            return super.parseExpression(param);
        }
    }

    /**
     * Builds the rules from the parser's events and reports its errors.
     */
    private class Handler implements DocumentHandler, ErrorHandler
    {
        private final LineParser parser;
        private final String path;
        private final int lineOffset;
        private final MessageHandler handler;
        private final FontManager fontManager;
        private Rule rule;
        private int ruleLine;

        Handler(LineParser parser, String path, int lineOffset, MessageHandler handler, FontManager fontManager)
        {
            this.parser = parser;
            this.path = path;
            this.lineOffset = lineOffset;
            this.handler = handler;
            this.fontManager = fontManager;
        }

        public void startSelector(SelectorList selectors)
        {
            // Held open until endSelector, so that each property event in between is stored in
            // this rule.
            rule = new StyleRule(selectors);
        }

        public void endSelector(SelectorList selectors)
        {
            rules.add(rule);
            rule = null;
        }

        public void startFontFace()
        {
            rule = new FontFaceRule();
            // Taken at the start because the font is only built at endFontFace. By then the
            // scanner is past the block, and any warning should point at the rule.
            ruleLine = lineOffset + parser.getLine();
        }

        public void endFontFace()
        {
            // A face that cannot be had yields only a warning. The rule is still added, with a
            // null builder.
            String problem = ((FontFaceRule) rule).createBuilder(fontManager);
            if (problem != null)
                handler.warning(0, ruleLine, path, problem);
            rules.add(rule);
            rule = null;
        }

        public void property(String name, LexicalUnit value, boolean important)
        {
            // Properties that arrive while no rule is open, as inside @page, whose events are
            // ignored, are dropped.
            if (rule != null)
                rule.getStyle().setProperty(new Descriptor(name, value, path, lineOffset + parser.valueLine));
        }

        public void warning(CSSParseException e)
        {
            // Warnings go straight to the message handler and leave errorsExist unset.
            handler.warning(0, lineOffset + e.getLineNumber(), path, e.getMessage());
        }

        public void error(CSSParseException e)
        {
            StyleSheet.this.error(handler, path, lineOffset + e.getLineNumber(), e.getMessage());
        }

        public void fatalError(CSSParseException e)
        {
            // Fatal errors are reported exactly like errors and also set errorsExist.
            error(e);
        }

        /**
         * The remaining events are ignored, so imports are not followed and comments are dropped.
         */
        public void startDocument(InputSource source) {}
        public void endDocument(InputSource source) {}
        public void comment(String text) {}
        public void ignorableAtRule(String atRule) {}
        public void namespaceDeclaration(String prefix, String uri) {}
        public void importStyle(String uri, SACMediaList media, String defaultNamespaceURI) {}
        public void startMedia(SACMediaList media) {}
        public void endMedia(SACMediaList media) {}
        public void startPage(String name, String pseudoPage) {}
        public void endPage(String name, String pseudoPage) {}
    }
}
