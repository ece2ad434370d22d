/*
 * Turns script text into an executable AtomContainer of ops in three stages: getToken scans
 * characters into tokens, the recursive-descent parse methods build an ASTNode tree, and
 * ASTNode.visit walks that tree and appends atoms in stack order. The scanner and the parse
 * methods share buffer, pos, line, path and a pushback token stack, so lookahead works by reading
 * a token and handing it back through pushToken. Every token type is a string literal, which is
 * why types are compared with == throughout. parseFile sets path and reads the text, then parse
 * builds the tree and compiles it into the returned container.
 */
package macromedia.tools.swfchk.rgs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import macromedia.util.Assert;

//
// RGS interpreter
//
//

public class Parser
{
	public Parser() { }

	public class ParseState
	{
		public String buffer;
		public String scratch;
	}

	/**
	 * Stores the name as path, which tags every later token and error, and turns any read failure
	 * into a Kaboom with line -1.
	 */
	public AtomContainer parseFile(String name) {
		
		path = name;
		String buffer = null;
		try {	
			buffer = readFile(path);
		}
		catch (Exception e)
		{
			throw new Kaboom(e.getMessage(), path, -1);
		}
		return parse(buffer);
	}

	/**
	 * The top-level statement list is visited straight into the returned executable container, so
	 * top-level code is not wrapped in a nested block.
	 */
	public AtomContainer parse(String input) {
		
		Assert.testAssertion(input != null);
		AtomContainer list = new AtomContainer();
		list.setExecutable();
		
		// Only the text is replaced here; pos, line and the pushback stack keep whatever values
		// they already hold.
		buffer = input;
		ASTNode root = parseStatementList(path,0);
		root.visit(list);
		return list;
	}

	//
	// parser
	// 

	static boolean isIdChar(char c) {
		// Accepts only ASCII letters, digits and underscore, which is narrower than the identifier
		// rule in getToken; that rule also takes non-ASCII letters, @ and $.
		return	(c >= 'a' && c <= 'z') ||
				(c >= 'A' && c <= 'Z') ||
				(c >= '0' && c <= '9') ||
				(c == '_');
	}
	
	/**
	 * getToken returns pushed tokens before it scans anything new, last in first out, and this
	 * gives the parser its lookahead.
	 */
	void pushToken(Token token) {
		tokenStack.push(token);
	}
	
	/**
	 * When require is set, running out of input throws "premature end of stream" at the scanner's
	 * current line instead of returning null.
	 */
	Token getToken(boolean require) {
		Token t = getToken();
		if (require && t == null) {
			throw new Kaboom("premature end of stream", path, line );
		}
		return t;
	}

	/**
	 * For example, asking for ")" when the next token is ";" throws unexpected token ';'.
	 */
	Token getTokenRequireType(String type) {
		Token t = getToken();
		if (t == null) {
			throw new Kaboom("premature end of stream", path, line);
		} else if (t.type != type) {
			throw new Kaboom("unexpected token '" + t.value + "'", path, line);
		}
		return t;
	}

	/**
	 * A state machine over buffer in which each pass looks at one char, with c set to 0 once pos
	 * reaches the end. A pass may switch condition, and it sets type when a token ends, which
	 * stops the loop. Chars are consumed only by a pos++ in a branch or by append. The char that
	 * ends an identifier, number or operator is not consumed, so it starts the next token.
	 */
	Token getToken() {

		if (tokenStack.size() > 0) {
			return (Token) tokenStack.pop();
		}

		String type = "unknown";
		// scratch is shared by every call and cleared here; the Token constructor copies its text
		// out.
		scratch.setLength(0);

		char c;
		char closequote = '\"';
		char operator = 0;
		boolean done = false;
		
		final int Default = 0,
			Quote = 1, 
			Identifier = 2, 
			Operator = 3, 
			Number = 4, 
			Comment = 5;	
		// Current scanner state, one of the constants above; every scan starts in Default.
		int condition = 0;	
		boolean escape = false;
		
		while (!done) 
		{
			c = 0;
			if (pos == buffer.length()) 
			{
				done = true;
			}
			else
			{
				c = buffer.charAt(pos);
			}

			boolean append = false;

			if (condition == Default)
			{
			 	// If input ends between tokens, type stays unknown and getToken returns null.
			 	if (done)
				{
					if (scratch.length() > 0)
					{
						type = "error";
					}
				}
				else if (Character.isWhitespace(c))
				{
					if (c == '\n') { line++; }
					pos++;
				}
				else if (c == '#')
				{
					// A # starts a comment that runs to the end of the line.
					condition = Comment;
					pos++;
				}
				else if (Character.isDigit(c))
				{
					append = true;
					condition = Number;
				}
				else if (Character.isLetter(c) || c == '_' || c=='@' || c=='$') 
				{
					append = true;
					condition = Identifier;
				} 
				else if (c == '\"' || c == '\'') 
				{
					// The opening quote is remembered so that only the same kind of quote closes
					// the string. The quotes themselves are not kept in the text.
					closequote = c;
					condition = Quote;
					pos++;
				} 
				else if (c == '>' || c == '<' || c == '=' || c == '&' || c == '|' || c == '!') 
				{
					// Any of > < = & | ! starts an operator, and the next pass decides whether a
					// second char joins it.
					operator = c;
					condition = Operator;
					append = true;
				}
				else 
				{
					// Any other char becomes a one-char token. Its type is the char itself for the
					// punctuation listed, otherwise "error"; for example, '%' gives an error token
					// with value "%". The char is consumed either way.
					type = "error";
					switch (c) 
					{
					case '{': type = "{"; break;
					case '}': type = "}"; break;
					case ':': type = ":"; break;
					case ';': type = ";"; break;
					case ',': type = ","; break;
					case '.': type = "."; break;
					case '[': type = "["; break;
					case ']': type = "]"; break;
					case '(': type = "("; break;
					case ')': type = ")"; break;
					case '+': type = "+"; break;
					case '-': type = "-"; break;
					case '*': type = "*"; break;
					case '/': type = "/"; break;
					}

					append = true;
				}
			}
			else if (condition == Comment)
			{
				// swallow comment text until EOL
				if (c == '\n')
				{
					// The newline that ends a comment is counted here, because Default never sees
					// it.
					line++;
					condition = Default;
				}
				pos++;
			}
			else if (condition == Identifier)
			{
				// Any char outside letters, digits, _, @ and $ ends the identifier without being
				// consumed, and so does the 0 seen at end of input.
				if (Character.isLetterOrDigit(c) || (c == '_') || (c=='@') || c=='$') 
				{
					append = true;
				} 
				else
				{
					type = "identifier";
				}
			}
			else if (condition == Number)
			{
				// Only decimal digits are read, so "12a" scans as the number 12 followed by the
				// identifier a.
				if (Character.isDigit(c))
				{
					append = true;
				}
				else
				{
					type = "number";
				}
			}
			else if (condition == Operator) 
			{
				// The first char is already appended. A matching second char is appended too;
				// otherwise the one-char type is used and c is left for the next token. For
				// example, "<=" gives type "<=", while "<5" gives "<" and then the number 5.
				switch (operator) 
				{
				case '&':
					if (c == '&') { type = "&&"; append = true; } 
					else type = "&";
					break;
				case '|':
					if (c == '|') { type = "||"; append = true; } 
					else type = "|";
					break;
				case '!':
					if (c=='=') { type = "!="; append = true; }
					else type = "!";
					break;
				case '<':
					if (c == '=') { type = "<="; append = true; } 
					else if (c == '<') { type = "<<"; append = true; }
					else type = "<";
					break;
				case '=':
					if (c == '=') { type = "=="; append = true; } 
					else type = "=";
					break;
				case '>':
					if (c == '=') { type = ">="; append = true; } 
					else if (c == '>') { type = ">>"; append = true; }
					else type = ">";
					break;
				default:
					break;
				}
			}
			else if (condition == Quote)
			{
				if (done) 
				{
					// A string that is still open at end of input gives an error token.
					type = "error";
				}
				else if (escape)
				{
					// After a backslash, n and r become newline and carriage return, and any other
					// char is kept as it is, so a backslash before the quote char puts that quote
					// into the string.
					if (c == 'n')
					{
						scratch.append('\n');
					}
					else if (c == 'r')
					{
						scratch.append('\r');
					}
					else
					{
						scratch.append(c);
					}
					pos++;
					escape = false;
				}
                else if (c == closequote) 
                {
                    // The closing quote ends the string; it is consumed but not appended.
                    type = "string";
                    pos++;
                }
                else if (c == '\\')
                {
                    escape = true;
                    pos++;
                } 
				else 
                {
	                append = true;
                }
			}

			// Once type is set, the loop ends after this pass, but the append step below still
			// runs. That is how the second char of a two-char operator, or a one-char token, gets
			// into the text.
			if (type != "unknown") {
				done = true;
			}

			if (append) {
				scratch.append(c);
				pos++;
			}
		}

		// null means input ran out before any token started.
		if (type == "unknown") {
			return null;
		} else {
			Token t =  new Token(type, scratch);
			t.line = line;
			t.path = path;
			return t;
		}
	}

	public class Token 
		implements TokenTypes
	{
		/**
		 * Identifiers are interned, and a reserved word changes the type to the word itself, so
		 * the value "while" gets the type "while". A null buffer gives an empty value, which the
		 * parser uses for tokens it creates itself, such as "null" and "=".
		 */
		Token(String type, StringBuffer buffer) {
			this.type = type;
			if (buffer == null) {
				value = "";
			} else {
				String val = new String(buffer);
				if (this.type == "identifier") {
					value = val.intern();
					if (value.equals("return")) {
						this.type = "return";
					} else if (value.equals("print")) {
						this.type = "print";
					} else if (value.equals("error")) {
						this.type = "error";
					} else if (value.equals("assert")) {
						this.type = "assert";
					} else if (value.equals("exit")) {
						this.type = "exit";
					} else if (value.equals("call")) {
						this.type = "call";
					} else if (value.equals("function")) {
						this.type = "function";
					} else if (value.equals("null")) {
						this.type = "null";
					} else if (value.equals("while")) {
						this.type = "while";
					} else if (value.equals("if")) {
						this.type = "if";
					} else if (value.equals("else")) {
						this.type = "else";
					}
				} else {
					value = val;
				}
			}
		}

		public String toString() {
			return "token type " + this.type + " value '" + value + "'";
		}

		public String type;
		public final String value;
		public String path = null;
        public int line = 0;
        public int pos = 0;
	};

	//
	// abstract syntax tree node type
	// includes visitor pattern for code output

	public class ASTNode 
	{

		final public static int  LIST = 0,
		BLOCK=1,
		STATEMENT=2,
		STATEMENT_LIST=3,
		ARRAY=4,
		EXPRESSION=5,
		CALL=8,
		TOKEN=9,
		REFERENCE=10,
		ASSIGN=11,
		LOOP=12,
		CONDITIONAL=13;
	
	/**
	 * Starts deferred and not an l-value, with a placeholder "unknown" token; path and line stay
	 * null and 0 unless the caller sets them.
	 */
	public ASTNode(int type_) {
		token = new Token("unknown", null);
		children = new ArrayList();
		lvalue = false;
		defer = true;
		type = LIST;
		type = type_;
	}

	/**
	 * Wraps one token as a TOKEN leaf and takes the token's path and line.
	 */
	public ASTNode(Token token_) {
		token = token_;
		children = new ArrayList();
		lvalue = false;
		defer = true;
		type = TOKEN;
		path = token_.path;
		line = token_.line;
	}

	public String toString() {
		return "node type " + type + " token value " + token.value;
	}

	/**
	 * Emits ops for this node into block in postfix order, so at run time operands are pushed
	 * before the op that uses them. For nodes with two operands, the second child is emitted
	 * first, which leaves the first child on top of the stack.
	 */
	public void visit(AtomContainer block) {
			
		switch (type)
		{
			
			case LIST:
				
			    // Children are emitted in order into the same block with no pops between them, so
			    // all their values stay on the stack.
			    Iterator i = children.iterator();
				while (i.hasNext())
				{
					ASTNode child = (ASTNode)(i.next());
                    child.visit(block); 
				}					
                break;

			case BLOCK: {
					
			    // The single child is compiled into a new executable container, and that container
			    // is pushed as a value after a NoOp that marks its position. An immediate block
			    // (defer false) is followed by CallOp(false), so it runs at once. This covers a
			    // bare { } statement and a { } value inside an expression, while function bodies
			    // and loop and if blocks stay deferred.
			    AtomContainer b = new AtomContainer();
			    b.setExecutable();
			    
			    int children_size = children.size();
                Assert.testAssertion(children_size == 1);
                if (children_size != 1) {
                    throw new Kaboom("block with multiple children?", null, 0);
                }
                
                ASTNode child = (ASTNode) children.get(0);
				// add mark for debugging
				NoOp noop = new NoOp();
				noop.path = child.path;
				noop.line = child.line;
				block.add(noop);
				
                child.visit(b);

				b.path = child.path;
    			b.line = child.line;
                block.add(b);
				
				// call block if undeferred (immediate) block
				if (!defer)
				{
					Atom call = new CallOp(false);
                	call.path = child.path;
                	call.line = child.line;
					block.add(call);
				}
				
                break; }

			case STATEMENT: {
				
    			// add mark for debugging
    			NoOp noop = new NoOp();
    			noop.path = path;
    			noop.line = line;
    			// The NoOp mark comes first, then the value of the single child, then an ActionOp
    			// for a keyword such as print or return, which works on that value. An empty
    			// statement (just ;) emits only the mark.
    			block.add(noop);

				if (children.size() == 1)
				{
					ASTNode elt = (ASTNode)children.get(0);
					elt.visit(block);
					
                    // type stays unknown unless parseStatement stored an action keyword in token.
                    if (token.type != "unknown")
					{
						Atom action = new ActionOp(token.type);
						action.path = path;
						action.line = line;
	                    block.add(action);
					}
				}
				break; }

			case CALL:
			case STATEMENT_LIST: {
			    // Every child except the last is followed by a PopOp that drops the value it left.
			    // A CALL has only its argument expression as a child, so no pop is emitted for it.
			    Iterator i_ = children.iterator();
                while (i_.hasNext())
                {
                    ASTNode elt = (ASTNode)i_.next();
                    elt.visit(block);
                    
                    // look ahead to determine whether to pop value left on stack
                    if (i_.hasNext())
                    {
                    	Atom pop = new PopOp();
                    	pop.path = elt.path;
                    	pop.line = elt.line + 1;
                    	block.add(pop);
                     }
                }
			    break; }
			    	
			case LOOP: {
					
					ASTNode code = (ASTNode)children.get(0);
					ASTNode condition = (ASTNode)children.get(1);
					
					// evaluation order: code, condition, loop
					code.visit(block);
					// Both children are deferred BLOCK nodes, so they are pushed as containers and
					// do not run here; LoopOp pops the condition first and then the body.
					condition.visit(block);
					
					Atom loop = new LoopOp();
					loop.path = path;
					loop.line = line;
					block.add(loop);
				}
				// falls through to ARRAY
			
			case ARRAY: {
					
					// A LOOP node falling through here has two children, so only an empty
					// container is pushed after the loop. For an array, each element of the LIST
					// child is emitted and followed by a PutOp, so [1, 2] emits container, 1,
					// PutOp, 2, PutOp. The empty literal [] has no child and pushes only the
					// container.
					Atom array = new AtomContainer();
					block.add(array);
					
					if (children.size() == 1)
					{
						ASTNode elt = (ASTNode)children.get(0);
						if (elt.type == LIST) {
							Iterator i_ = elt.children.iterator();
							while (i_.hasNext())
							{
								ASTNode value = (ASTNode)(i_.next());
								value.visit(block);
								
								Atom put = new PutOp();
								block.add(put);
							}
						}
					}
					
					break;
				}
			
			case EXPRESSION: {
				// One child means a prefix operator from parseExpression: the operand is emitted
				// and a UnaryOp for token.type follows.
				if (children.size() == 1)
				{
					// unary op
					ASTNode elt = (ASTNode)children.get(0);
					elt.visit(block);
					Atom unary = new UnaryOp(token.type);
					block.add(unary);
					return;
				}
				else
				{
	                ASTNode elt =  (ASTNode)children.get(0);
	                ASTNode op  =  (ASTNode)children.get(1);
	
	                // For a-b, b is emitted and then a, so a is on top when BinaryOp("-") runs.
	                op.visit(block);
	                elt.visit(block);
	
	                Atom binary = new BinaryOp(token.type);
	                binary.path = token.path;
	                binary.line = token.line;
	                block.add(binary);
				}
				break; }
				
			case ASSIGN: {
					
					ASTNode lvalue = (ASTNode)children.get(0);
					ASTNode rvalue = (ASTNode)children.get(1);
					
					// The right side is emitted first. The left side is normally a REFERENCE
					// marked lvalue, so its visit ends in a SetOp that takes the right side's
					// value. Function definitions also take this path, with a deferred BLOCK as
					// the right side.
					rvalue.visit(block);
					lvalue.visit(block);
				
					break;
				}
				
				
			case REFERENCE: {
				
				// Compiles a dotted path from left to right: each name or index is pushed and
				// followed by a GetOp, the first one global and the later ones not, and each call
				// argument is followed by CallOp(true). For an l-value, the last name gets no
				// GetOp and a SetOp is added instead; that SetOp is global only when no GetOp was
				// emitted before it. For example, a.b = x emits x, "a", GetOp(true), "b",
				// SetOp(false), while a = x emits x, "a", SetOp(true).
				boolean global = true;
				
				Iterator i_ = children.iterator();
				while (i_.hasNext())
				{
					ASTNode elt = (ASTNode)(i_.next());
					elt.visit(block);
					if (elt.type == CALL) {
					
						Atom call = new CallOp(true);
						block.add(call);
					} 
				
					else {
						// All but last reference in an l-value compile to lookup ops only.
						if (!i_.hasNext() && lvalue)
						{
							continue;
						} 
						else 
						{
							Atom getop = new GetOp(global);
							block.add(getop);
							global = false;
						}
					}
				}
				
				if (lvalue) {
					
					Atom setop = new SetOp( global );
					setop.path = path;
					setop.line = line;
	                block.add(setop);
				} 
				break;
			}

			case CONDITIONAL:
			    {
			        // Emitting the else block, then the true block, then the condition leaves the
			        // condition on top for CondOp, with the true block under it and the else
			        // block, if any, under that. All of these blocks are deferred containers.
			        boolean hasElseBlock = children.size() == 3;
					ASTNode condition = (ASTNode)children.get(0);
					ASTNode block1 = (ASTNode)children.get(1);

					if (hasElseBlock) 
					{
						ASTNode block2 = (ASTNode)children.get(2);
						block2.visit(block);
					}
					block1.visit(block);
					condition.visit(block);
				
					Atom conditional = new CondOp(hasElseBlock);
					block.add(conditional);
					break;
				}
				
            case TOKEN:
                {
	            	Atom a = null;
					
                    // Identifiers and strings both become a StringValue, with the flag marking
                    // identifiers. Numbers are parsed as int, so a literal above Integer.MAX_VALUE
                    // throws NumberFormatException.
                    if (token.type == "string" || token.type == "identifier") 
                    {
	                    a = new StringValue(token.value, 
	                    	(token.type == "identifier"));
                    } 
                    else if (token.type == "number") 
                    {
                        a = new IntegerValue( Integer.parseInt(token.value));
                    } 
                    else if (token.type == "null")
					{
						a = new NullValue();
					}
                    else 
                    {
                    	// Any other token type, such as an error token or a stray ; or ) in value
                    	// position, fails the assertion and then compiles to an
                    	// "unknown:type:value" string.
                    	Assert.testAssertion(false);
                    	a = new StringValue("unknown:" + token.type + ":" + token.value, 
                            false);
                    }
                    
                    a.path = path;
                    a.line = line;
					block.add(a);
                	break;
                } 
           }
	    }

	    /* state */
	    public Token token;
	    /**
	     * The order of the children depends on the type: LOOP holds body then condition, and
	     * CONDITIONAL holds condition, true block, then an optional else block.
	     */
	    public List children;
	    /**
	     * Set on the target of an assignment; only REFERENCE nodes act on it.
	     */
	    public boolean lvalue;
	    public boolean defer; /* false if the block is called immediately */
	    public int type;
        public String path;
    	public int line;
	};

	ASTNode parseBlock(String path, int line, boolean call) 
    {		
		// The block's single child is either a braced statement list or one statement. Setting
		// call makes the block immediate. If a { has no closing brace, the statement list stops at
		// end of input and the "}" check throws premature end of stream.
		ASTNode node = new ASTNode(ASTNode.BLOCK);
		node.path = path;
		node.line = line;
		if (call)
		{
			node.defer = false;
		}
		
		Token t = getToken(true);
		
		if (t.type == "{") 
		{
			// open brace.
			node.children.add(parseStatementList(path, line));
			getTokenRequireType("}");
		} 
		else 
		{
			pushToken(t);
			node.children.add(parseStatement());
		}
		
		return node;
	}

	//
	// reference ::= identifier ( "." | "(" | "[")* 
	//
	public ASTNode parseReference(String path, int line)
	{
		// Reads a required identifier and then loops over suffixes. A .name or .number adds a
		// TOKEN child, (arg) adds a CALL node, [expr] adds the index expression, and the first
		// other token is pushed back to end the reference. For example, a.b[1](x) gives the
		// children a, b, 1, CALL(x).
		ASTNode reference = new ASTNode(ASTNode.REFERENCE);
	    Token t = getTokenRequireType("identifier");
	    reference.children.add(new ASTNode(t));
	    reference.path = t.path;
	    reference.line = t.line;
	    
	    while (true)
	    {
			t = getToken(true);
			if (t.type == ".")
			{
	    		t = getToken(true);
	    		if (t.type == "identifier" || t.type == "number")
	    		{
					reference.children.add(new ASTNode(t));
	    		}
	    		else
	    		{
					throw new Kaboom("expected identifier or number", t.path, t.line);
	    		}
			}
			else if (t.type == "(")
			{
				
				ASTNode func = new ASTNode(ASTNode.CALL);
				t = getToken(true);
				// The token after ( is only peeked: parseExpression reads it, or the ) check below
				// does. Only one argument is accepted, so f(a, b) fails at the comma with
				// unexpected token ','.
				pushToken(t);
				ASTNode arg = null;
				if (t.type == ")")
				{
					// empty argument list is implicitly null
					arg = new ASTNode(ASTNode.TOKEN);
					arg.token = new Token("null", null);
				}
				else
				{
					arg = parseExpression();
				}
				func.children.add(arg);
				reference.children.add(func);
				getTokenRequireType(")");
			}
            else if (t.type == "[")
            {
                ASTNode child = parseExpression();
                reference.children.add(child);
                getTokenRequireType("]");
            }
			else
			{
				pushToken(t);
				return reference;
			}
	    }
	}
	
	//
	// statement_list ::= ( statement )* ( "}" | EOF ) 
	//
	ASTNode parseStatementList(String path, int line) {
		// Peeks each token and stops, without consuming it, at a closing brace or at end of input,
		// leaving the } for parseBlock to check.
		ASTNode node = new ASTNode(ASTNode.STATEMENT_LIST);
		while (true) {
			Token lah = getToken();
			if (lah == null) {
				return node;
			} else {
				pushToken(lah);
				if (lah.type == "}") {
					return node;
				} else {
					node.children.add(parseStatement());
				}
			}
		}
	}

	//
	// statement ::= ( return | print | exit | assert | call )? ( ( reference "=" )* value ";" | "function" block | "while" expression block "if" expression block ( "else" block )
	//
	ASTNode parseStatement() {

		// Chooses by the first token. A lone ; gives an empty statement, and function, while and
		// if build their own nodes. Anything else is one expression ending in a required ;,
		// optionally led by an action keyword. while and if return their nodes without a STATEMENT
		// wrapper, so they get no NoOp position mark.
		Token t = getToken(true);
		ASTNode node = new ASTNode(ASTNode.STATEMENT);
		node.path = t.path;
		node.line = t.line;

		if (t.type == ";") {
			return node;
		} 
		else if (t.type == "function") 
		{
			// "function f { ... }" compiles as assigning a deferred block to f, so the body is
			// stored and not run.
			ASTNode assign = new ASTNode(ASTNode.ASSIGN);
			assign.token = new Token("=", null);
		    ASTNode lhs = parseReference(t.path, t.line);
			lhs.lvalue = true;
			ASTNode rhs = parseBlock(t.path, t.line, false);
			
			Assert.testAssertion(lhs != null);
			Assert.testAssertion(rhs != null);
			
			assign.children.add(lhs);
			assign.children.add(rhs);

			node.children.add(assign);
			return node;
		}
		else if (t.type == "while")
		{
			ASTNode loop = new ASTNode(ASTNode.LOOP);
			// The condition is wrapped in a deferred BLOCK so that LoopOp can run it again on
			// every pass. It is parsed as a bare expression that stops at the body's opening
			// token.
			ASTNode condition = new ASTNode(ASTNode.BLOCK);
			condition.defer = true;
			ASTNode cond = parseExpression();
			condition.children.add(cond);
			ASTNode code = parseBlock(t.path, t.line, false);
			code.defer = true;
			
			// loop children: 0: loop body, 1: loop condition
			loop.children.add(code);
			loop.children.add(condition);
			return loop;
		}
		else if (t.type == "if")
		{
        	ASTNode conditional = new ASTNode(ASTNode.CONDITIONAL);
            conditional.children.add(parseExpression());       // condition
            conditional.children.add(parseBlock(t.path, t.line, false));    // true block
            // One token of lookahead after the true block decides whether an else block follows.
            // Any other token is pushed back, and end of input simply ends the if.
            Token lah = getToken();
            if (lah != null && lah.type == "else") {
                conditional.children.add(parseBlock(t.path, t.line, false));
            }
            else if (lah != null)
            {
            	pushToken(lah);
            }
            return conditional;
		} 
		else {

			boolean isAction = false;

			if ((t.type == "return")		||
				(t.type == "swf")			||
				(t.type == "print")			||
				(t.type == "error")			||
				(t.type == "assert")	||
				(t.type == "exit")			||
				(t.type == "call") )
			{
				isAction = true;
			}

			if (isAction) {
				// The action keyword is kept on the node and its operand is the expression that
				// follows, so "print x;" emits x and then ActionOp("print").
				node.token = t;
			} else {
				pushToken(t);
				// A statement that starts with { is an immediate block and takes no trailing ;.
				if (t.type == "{")
				{
					node.children.add(parseBlock(path, line, true));
					return node;					
				}
			}

			ASTNode expr = parseExpression();
			node.children.add(expr);
			
			getTokenRequireType(";");
			return node;
		}
	}

	/**
	 * Binary operator levels from loosest to tightest; the level p in parseExpression picks a row.
	 * The last row's tokens are usually consumed by parseReference. After a parenthesized value
	 * they fold here as binary operators, so (x).y becomes an EXPRESSION with token ".".
	 */
	static String[][] prec = {
		{ "=" },				
		{ "||" },			
		{ "&&" },			
		{ "==", "!=" }, 
		{ "<", "<=", ">", ">=" }, 
		{ "<<", ">>"},
		{ "+", "-" },
		{ "*", "/" },	
		{ ".", "(", "[" }		
	}; 

	ASTNode parseExpression() 
	{
		ASTNode node = parseExpression(0);

		return node;
	}

	/**
	 * Each level parses the next-tighter level and then folds operators at its own level from the
	 * left, so "a-b-c" becomes "(a-b)-c". Only "=" groups from the right.
	 */
	ASTNode parseExpression(int p) {

		if (p >= prec.length) {
			// parse `value' ::= expr | ref | { block } | unop
			Token t = getToken(true);

			if (t.type == "identifier") 
			{
				// variable reference
				pushToken(t);
				return parseReference(t.path, t.line);
			} 
			else if (t.type == "(") 
			{
				ASTNode n = parseExpression();
				getTokenRequireType(")");
				return n;
			} 
			else if (t.type == "{") 
			{
				// A { in value position is pushed back and parsed as an immediate block, so its
				// code is compiled to be called right there.
				pushToken(t);
				return parseBlock(path, line, true);
			} 
			else if (t.type == "[")
			{
				// [ ] gives an ARRAY with no children; otherwise the one child is a LIST of the
				// comma-separated elements, so [1, 2] gives ARRAY(LIST(1, 2)).
				ASTNode a = new ASTNode(ASTNode.ARRAY);
				
				Token lah = getToken(true);
				if (lah.type == "]")
				{
					// empty array. done.
					return a;
				}
				else
				{
					pushToken(lah);
					ASTNode n = parseExpressionList(t.path, t.line);
					getTokenRequireType("]");
					a.children.add(n);
					return a;
				}
			}
			else if ((t.type == "!") 		|| 
					(t.type == "+") 		||
					(t.type == "-")) 
			{
				// parse expression prefaced by unary operator.
				ASTNode n = parseExpression(prec.length);
				ASTNode a = new ASTNode(ASTNode.EXPRESSION);
				a.token = t;
				a.children.add(n);
				return a;
			}

			// Numbers, strings and null become leaves here, along with any other token that does
			// not start a value.
			return new ASTNode(t);

		} 
		else
		{
			ASTNode node = parseExpression(p + 1);

			while (true)
			{
				Token t = getToken(true);
				
				boolean found = false;
				for (int i=0; i < prec[p].length; i++)
				{
					if (prec[p][i] == t.type)
					{
						found = true;
						break;
					}
				}
				
				if (!found)
				{
					pushToken(t);
					return node;
				}
				else
				{
					// For example, a = b = c: the right side goes back into this level and nests,
					// which gives ASSIGN(a, ASSIGN(b, c)).
					ASTNode expr = parseExpression(t.type == "=" ? p : p + 1);
					ASTNode parent = new ASTNode(ASTNode.EXPRESSION);
					parent.token = t;
					parent.children.add(node);
					if (t.type == "=")
					{
						Assert.testAssertion(node != null);
						Assert.testAssertion(expr != null);
						// Changing the type to ASSIGN and marking the left operand lvalue makes a
						// reference on the left compile to a store instead of a lookup.
						parent.type = ASTNode.ASSIGN ;
						node.lvalue = true;
					}
					parent.children.add(expr);
					node = parent;
				}
			} // while
		}
	}

	ASTNode parseExpressionList(String path, int line)
	{
		// Reads expressions separated by commas and pushes back the first token that is not a
		// comma, for the caller to check; for example, "1, 2 ]" gives two children with ] pushed
		// back.
		ASTNode list = new ASTNode(ASTNode.LIST);
		Token t;
		
		while (true)
		{
			ASTNode n = parseExpression();
			list.children.add(n);

			// look ahead to see if we need to do more work
			t = getToken(true);
			if (t.type != ",")
			{
				break;
			}
		}
		
		pushToken(t);
		return list;
	}

	//
	// helpers
	//

	private StringBuffer scratch = new StringBuffer(1024);
	/**
	 * Scanner state shared by all parse methods: buffer is the text, pos the index of the next
	 * char, and line the number of newlines seen so far.
	 */
	private String buffer;
	private int pos = 0;
	private int line = 0;
	/**
	 * Tags every token and error, and stays "?" when parse is called without parseFile.
	 */
	String path = "?";

	private Stack tokenStack = new Stack();
	
	public static String readFile(String name) throws java.io.IOException {
		java.io.File f = new java.io.File(name);
		// The file length in bytes bounds the char count. Reads repeat until end of file, and
		// only the chars actually read are kept.
		if (f.exists() && f.canRead()) {
				char [] buffer = new char[(int)f.length()];
				// FileReader decodes the file with the platform default charset.
				java.io.FileReader in = new java.io.FileReader(f);
				int n = 0, r;
				while (n < buffer.length && (r = in.read(buffer, n, buffer.length - n)) > 0) n += r;
				in.close();
				return new String(buffer, 0, n);
		} else {
				// A missing or unreadable file fails up front with FileNotFoundException, which
				// parseFile turns into a Kaboom.
				throw new java.io.FileNotFoundException("can't read file " + name);
		}
	}
}
