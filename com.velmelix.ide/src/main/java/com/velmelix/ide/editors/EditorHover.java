/*
 * Answers editor hovers with the source text of the hovered identifier's declaration, but only
 * when the tooltip preference is on. getHoverInfo parses the document from its start up to the
 * hover offset with a Sema whose consumer and diagnostic handler ignore every callback, so the
 * only result used is the identifier table the parse fills. That table is copied into the inner
 * Identifiers map keyed by name. getHoverWord cuts the word under the pointer out of the current
 * line, and the lines spanned by that word's declaration become the tooltip. The identifierTable
 * field is replaced by each parse, so it only describes the text from the latest hover.
 */
package com.velmelix.ide.editors;

import com.velmelix.ide.Log;
import com.velmelix.ide.preferences.AmplEditorPreferencePage;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextHoverExtension;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.osgi.service.prefs.Preferences;

import sampl.Diagnostic;
import sampl.DiagnosticHandler;
import sampl.Source;
import sampl.ast.Decl;
import sampl.ast.Node;
import sampl.ast.ParameterDecl;
import sampl.ast.SetDecl;
import sampl.ast.Stmt;
import sampl.parser.Identifier;
import sampl.parser.IdentifierTable;
import sampl.parser.Parser;
import sampl.sema.ASTConsumer;
import sampl.sema.Sema;

public class EditorHover implements ITextHover, ITextHoverExtension
	{
    /**
     * Symbol table from the most recent parse; null until getHoverInfo has run once with tooltips
     * enabled.
     */
    IdentifierTable identifierTable;
    Identifiers identifiers;
    
    /** The preferences */
	private Preferences preferences = ConfigurationScope.INSTANCE.getNode("com.velmelix.ide");
    
    public EditorHover()
    	{
    	this.identifiers = new Identifiers();
    	}

    
	public IInformationControlCreator getHoverControlCreator()
		{
		// Returning null lets the viewer use its default hover control.
		return null;
		}


	/**
	 * <p>
	 * Returns the tooltip text if tooltips are enabled in the preferences. The text is determined by: 1.
	 * collecting the declared identifiers from the document up to the hover offset.
	 * 2. the document and hoverRegion is then parsed 3. the identifier is then looked up in the
	 * <code>Identifiers</code>(symbol table) and the <code>Decl</code> programmatic node is then 
	 * obtained from <code>Sema</code> tree. 4. the node maintains the start and end position for the entire declaration statement. 
	 * with these offsets the start line and end line is found. 5: the line number are then use to fetch the entire string content in 
	 * the given line number.
	 * </p>
	 */
	public String getHoverInfo(ITextViewer textViewer, IRegion hoverRegion)
		{
		// Tooltips default to off when the preference has never been stored.
		boolean isToolTip = this.preferences.getBoolean(AmplEditorPreferencePage.EDITOR_TOOLTIP, false);
		String tooltipText = "";
		if(!isToolTip)
			return tooltipText;
		
		try
			{
			int offSet = hoverRegion.getOffset();
			IDocument document = textViewer.getDocument();
			int targetLine = document.getLineOfOffset(offSet);
			IRegion iRegion = document.getLineInformation(targetLine);
			
			// Only the text before the hover offset is parsed, so a name declared after the
			// pointer is not found and its tooltip is empty.
			parse(getSource(document, offSet));
			identifiers.populateIdentifierMap(this.identifierTable, false);
			String word = "";

			try
				{
				// A failure here leaves word empty, and the lookup below then finds nothing.
				word = getHoverWord(document, iRegion, offSet);
				}
				catch(Exception e)
				{
				e.printStackTrace();
				}
			tooltipText = identifiers.getLineForTooltip(document, word);
			return tooltipText;
			}
		catch(BadLocationException e)
			{
			// An offset outside the document yields null rather than an empty string.
			return null;
			}
		}
	
	/**
	 * Reads outward from offSet one character at a time, bounded by the line in iRegion. With line
	 * text "abc_1 + x" and offSet on 'c' (index 2), the backward pass collects "cba", the reversal
	 * gives "abc", and the forward pass adds "_1" before stopping at the space, giving "abc_1".
	 */
	public String getHoverWord(IDocument document, IRegion iRegion, int offSet) throws BadLocationException
		{
		StringBuilder sb = new StringBuilder();
		// A pointer on a non-identifier character produces no word at all.
		if (!document.get(offSet, 1).matches("^[a-zA-Z0-9_]*$"))
			return "";
		for (int j = offSet; j >= iRegion.getOffset(); j--)
			{
			String str = document.get(j, 1);
			if (str.matches("[^a-zA-Z0-9_]"))
				break;
			sb.append(str);
			}
		// The backward pass collected characters last to first, so they are reversed before the
		// forward pass appends.
		sb = sb.reverse();
		for (int i = offSet + 1; i < iRegion.getOffset() + iRegion.getLength(); i++)
			{
			String str = document.get(i, 1);
			if (str.matches("[^a-zA-Z0-9_]"))
				break;
			sb.append(str);
			}

		return sb.toString();
		
		}
	
	/*
	 * @see ITextHoverExtension#getHoverRegion(ITextViewer, int)
	 */
	public IRegion getHoverRegion(ITextViewer textViewer, int offset)
		{
		// A zero-length region at the pointer; getHoverInfo widens it to the whole word itself.
		return new Region(offset, 0);
		}
	
	/**
	 * Name-keyed copy of an IdentifierTable, rebuilt before each lookup.
	 */
	class Identifiers
		{
		Map<String, Identifier> map = new HashMap<>();
		
		/**
		 * Returns the empty string when no key equals target.
		 */
		public String getLineForTooltip(IDocument document, String target)
			{
			String tooltipText = "";
			for(Map.Entry<String, Identifier> e : this.map.entrySet())
				{
				if(e.getKey().equals(target))
					{
					tooltipText = getDisplayString(e.getValue(), document);
					break;
					}
				}
			return tooltipText;
			}
		
		private String getDisplayString(Identifier identifier, IDocument document)
			{
			String description = null;
			String line = null;
			
			if(identifier.getDecl() != null)
				{
				StringBuilder sb = new StringBuilder();
				Node node = identifier.getDecl();
				try
					{
					int startlineNumber = document.getLineOfOffset(node.getStart());
					int endLineNumber = node.getEnd()>0 ? document.getLineOfOffset(node.getEnd()) : startlineNumber;

					for(int i = startlineNumber; i<= endLineNumber; i++)
						{
						IRegion iRegion = document.getLineInformation(i);
						// The first line starts from an empty string; later lines are appended to
						// what is already collected.
						line = (line!=null ? line : "") + document.get(iRegion.getOffset(), iRegion.getLength());
						if (i<endLineNumber)
							line+="\n";
						}
					}
				catch(BadLocationException e)
					{
					e.printStackTrace();
					}
					
				if(identifier.getDecl().getIndexing() != null)
					identifier.getDecl().getIndexing().format(sb);
				description = String.format("%s", line);
				}
			else{
				
				// Without a declaration the result is the empty string, whether description stays
				// null or is set to empty by one of these keyword checks.
				if(identifier.toString().equals("var"))
					description = "";
				if(identifier.toString().equals("param"))
					description = "";
				if(identifier.toString().equals("set"))
					description = "";
				if(identifier.toString().equals("maximize"))
					description = "";
				if(identifier.toString().equals("minimize"))
					description = "";
				if(identifier.toString().equals("sum"))
					description = "";
			}
			
			if(description != null)
				return String.format("%s", description);
			return "";
			
			}
		
		public void populateIdentifierMap(IdentifierTable table, boolean includeCurrentWord)
			{
			// Cleared first so names from an earlier parse do not survive into this lookup.
			this.map.clear();
			Collection<Identifier> values = table.getMap().values();
			for(Identifier i : values)
				{
				this.map.put(i.toString(), i);
				}
			}
		}
	
	/**
	 * Wraps the document text from offset 0 up to until as a parser source; returns null if that
	 * range is not in the document.
	 */
	Source getSource(IDocument doc, int until)
		{
		try
			{
			return Source.newStringSource("<doc>", doc.get(0, until));
			}
		catch(BadLocationException e)
			{
			e.printStackTrace();
			}
		return null;
		}
	
	/**
	 * Parses source only to fill a fresh identifierTable; the consumer and diagnostic handler
	 * discard every callback.
	 */
	private void parse(Source source)
	{
ASTConsumer consumer = new ASTConsumer()
		{
		@Override
		public void onData(Object value)
			{}
		
		@Override
		public void onDataStart(ParameterDecl[] decls)
			{}
		
		@Override
		public void onDataStart(SetDecl decl, Object key)
			{}
		
		@Override
		public void onDecl(Decl d)
			{}
		
		@Override
		public void onDefaultData(Object value)
			{}
		
		@Override
		public void onKey(Object key)
			{}
		
		@Override
		public void onSourcesEnd()
			{}
		
		@Override
		public void onSourceSwitch(Source s)
			{}
		
		@Override
		public void onTopLevelStmt(Stmt s)
			{}
		
		@Override
		public void onData(Object key, Object value, int index)
			{}
		};
		
		DiagnosticHandler diagHandler = new DiagnosticHandler()
			{
			@Override
			public void diagnostic(Diagnostic d)
				{}
			};
		
		// A new table per parse, so declarations from earlier hovers cannot leak into this one.
		identifierTable = new IdentifierTable(false);
		Sema sema = new Sema(diagHandler, consumer, identifierTable, null);
		Parser parser = new Parser(sema, identifierTable, diagHandler);
		try
			{
			parser.parse(source, false);
			}
		catch(Exception e)
			{
			// Parse failures are logged, and the table keeps whatever it contained when the parse
			// stopped.
			Log.log(e);
			}
		}

	}
