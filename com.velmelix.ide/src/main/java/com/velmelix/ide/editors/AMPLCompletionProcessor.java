/*
 * Supplies content-assist proposals for an AMPL editor. On each request,
 * computeCompletionProposals parses the document text up to the caret into a fresh identifier
 * table. It then reads the partial word left of the caret and lists matching files in the
 * console's working directory. The inner Identifiers object filters identifiers by that prefix and
 * turns them and the file names into proposals that replace the typed prefix. The idTable field
 * and the ids object are overwritten by every request, so parse must run before
 * populateWithStartString.
 */
package com.velmelix.ide.editors;

import com.velmelix.ide.AMPLService;
import com.velmelix.ide.Log;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;

import sampl.Diagnostic;
import sampl.DiagnosticHandler;
import sampl.Source;
import sampl.ast.ConstraintDecl;
import sampl.ast.Decl;
import sampl.ast.ObjectiveDecl;
import sampl.ast.ParameterDecl;
import sampl.ast.Referable;
import sampl.ast.SetDecl;
import sampl.ast.Stmt;
import sampl.ast.TableDecl;
import sampl.ast.VariableDecl;
import sampl.parser.Identifier;
import sampl.parser.IdentifierTable;
import sampl.parser.Parser;
import sampl.sema.ASTConsumer;
import sampl.sema.Sema;

public class AMPLCompletionProcessor implements IContentAssistProcessor {

	/**
	 * Replaced on each call to parse; holds the identifiers the parser met in the text before the
	 * caret.
	 */
	IdentifierTable idTable;

	class Identifiers {

		/**
		 * Length of the typed prefix; every proposal replaces that many characters ending at the
		 * caret offset.
		 */
		int lastWordLength;

		Map<String, Identifier> map = new HashMap<>();
		/**
		 * Maps each file proposal to whether the typed word sat inside an open quote, which
		 * decides if the name gets wrapped in quotes.
		 */
		Map<String, Boolean> filesmap = new HashMap<>();

		public CompletionProposal[] getProposals(int offset) {
			// Sized for both maps, with identifiers first and file names after, each group in
			// hash-map order.
			CompletionProposal[] completions = new CompletionProposal[map.size() + filesmap.size()];
			int i = 0;
			for (Map.Entry<String, Identifier> e : map.entrySet()) {
				completions[i] = getProposal(e.getKey(), e.getValue(), offset);
				i++;
			}
			for(Map.Entry<String, Boolean> e : filesmap.entrySet()) {
				completions[i] = getFileProposal(e.getKey(),e.getValue(),offset);
				i++;	
			}
			return completions;
		}

		private CompletionProposal getProposal(String name, Identifier id, int offset) {
			if (id != null) {
				StringBuilder s = new StringBuilder(id.toString());
				int length = s.length();
				// For an indexed declaration the text gets brackets with one comma fewer than the
				// index parts, e.g. three parts gives "x[,,]". The cursor length counts the name
				// plus one, so the caret lands just after "[".
				if (id.getDecl() != null && id.getDecl().getIndexing() != null
						&& id.getDecl().getIndexing().getParts() != null) {
					s.append("[");
					for (int i=1; i<id.getDecl().getIndexing().getNumParts(); i++)
						s.append(",");
					s.append("]");
					length++;
				}
				return new CompletionProposal(s.toString(), offset - lastWordLength, lastWordLength, length, null,
						getDisplayString(id), null, null);
			}
			else {
				// A null identifier is offered as a quoted name shown as a file, with the caret
				// after the closing quote.
				String nameWithQuotes = String.format("'%s'", name);
				int length = nameWithQuotes.length(); 
				return new CompletionProposal(nameWithQuotes, offset - lastWordLength, lastWordLength, length, null,
								new StringBuilder("(file) ").append(name).toString(), null, null);
			}
		}

		private CompletionProposal getFileProposal(String name, boolean isQuoted, int offset) {
			// When the typed word is not already inside quotes, the name is wrapped in single
			// quotes.
			if (!isQuoted) 
				name = String.format("'%s'", name);
			int length = name.length(); 
			return new CompletionProposal(name, offset - lastWordLength, lastWordLength, length, null,
							new StringBuilder("(file) ").append(name).toString(), null, null);
		}
		
		private String getType(Referable decl) {
			if (decl instanceof VariableDecl)
				return "(var) ";
			else if (decl instanceof ConstraintDecl)
				return "(constraint) ";
			else if (decl instanceof TableDecl)
				return "(table) ";
			else if (decl instanceof ObjectiveDecl) {
				if (((ObjectiveDecl) decl).isMaximization())
					return "(objective) ";
				else
					return "minimize ";
			} else if (decl instanceof ParameterDecl) {
				if (((ParameterDecl) decl).isRandom())
					return "(random param) ";
				else
					return "(param) ";
			} else if (decl instanceof SetDecl)
				return "(set) ";
			// Other kinds get no tag, so the label starts with the bare name.
			return "";
		}

		/**
		 * Declared names show kind, name and formatted indexing, ending with a semicolon.
		 * Undeclared ones matching a few keywords get a short description, and any other shows
		 * just the name.
		 */
		private String getDisplayString(Identifier id) {
			String description = null;
			if (id.getDecl() != null) {
				StringBuilder sb = new StringBuilder();
				if (id.getDecl().getIndexing() != null && id.getDecl().getIndexing().getParts() != null)
					id.getDecl().getIndexing().format(sb);
				String index = sb.toString();
				description = String.format("%s%s%s;", getType(id.getDecl()), id.toString(), index);
			}
			else {
				if (id.toString().equals("var"))
					description = "Declare an AMPL variable";
				if (id.toString().equals("param"))
					description = "Declare an AMPL parameter";
				if (id.toString().equals("set"))
					description = "Declare an AMPL set";
				if (id.toString().equals("maximize"))
					description = "Maximization objective";
				if (id.toString().equals("minimize"))
					description = "Minimization objective";
				if (id.toString().equals("sum"))
					description = "Sum block";
			}
			
			if (description != null)
				return String.format("%s: %s", id.toString(), description);
			
			return id.toString();
		}

		public void populateWithStartString(Word beginningWith,
		                                    IdentifierTable table,
		                                    Collection<String> additionalProposals) {

			// Cleared so proposals from the previous request do not carry over.
			map.clear();
			filesmap.clear();
			String lastWord = "";
			boolean isQuoted = false;
			if (beginningWith != null) {
				lastWord = beginningWith.word;
				isQuoted = beginningWith.isQuoted;
			}
			// With no word the prefix is empty, so every identifier matches and nothing is
			// replaced.
			lastWordLength = lastWord.length();
			for (Identifier id : table.getMap().values()) {
				// Exact matches are left out, since completing them would insert nothing new.
				if (id.toString().startsWith(lastWord) && !id.toString().equals(lastWord)) {
					map.put(id.toString(), id);
				}
			}

			if (additionalProposals != null) {
				for (String proposal : additionalProposals) {
					// Every file name shares the quote state of the one typed word.
					filesmap.put(proposal, isQuoted);
				}
			}

		}
	}

	Identifiers ids = new Identifiers();

	public AMPLCompletionProcessor() {

	}

	/**
	 * Lists entries one level deep in dir whose names start with beginningWith: directories with a
	 * trailing "/" and files only with a listed extension, each preceded by prefix. A word ending
	 * in a separator is taken as a directory, absolute or resolved against dir. That directory is
	 * listed in full with the word as prefix, e.g. "data/" gives "data/a.dat".
	 */
	Collection<String> getAllProposalInDirectory(Path dir, String beginningWith, String prefix) {
		ArrayList<String> list = new ArrayList<>();
		Stream<Path> s = null;
		try {

			if (beginningWith != null && (beginningWith.endsWith("/") || beginningWith.endsWith("\\"))) {
				Path p = Path.of(beginningWith);
				if (p.isAbsolute()) {
					return getAllProposalInDirectory(p, null, beginningWith);
				} else {
					return getAllProposalInDirectory(dir.resolve(p).toAbsolutePath(), null, beginningWith);
				}
			}

			// Depth 1 also yields dir itself; the forEach below drops it.
			s = Files.find(dir, 1, 
				  ( path,  attributes ) ->
					{
						if (beginningWith != null) {
							String name = path.getFileName().toString();
							if (!name.startsWith(beginningWith))
								return false;
						}
						File file = path.toFile();
						if (file.isDirectory() || includeFile(path))
							return true;
						else
							return false;
					}
				);
			s.forEach(p -> {
				 String toAdd = null;
				 if (Files.isDirectory(p)) {
					 if(!dir.equals(p)) {
						 // Subdirectories get a trailing "/" so completing again on them takes the
						 // directory branch above.
						 toAdd = new StringBuilder().append(dir.relativize(p).toString()).append("/").toString();
					 }
				 }
				 else {
					 toAdd = p.getFileName().toString();
				 }
				 if (toAdd != null) {
					 if (prefix != null)
						 list.add(new StringBuilder().append(prefix).append(toAdd).toString());	 
					 else
						 list.add(toAdd);
				 }
			});
			return list;
		} catch (IOException | UncheckedIOException e) {
			e.printStackTrace();
		} finally {
			// Closing releases the directory handles held by the stream, also when an entry
			// cannot be read.
			if (s != null)
				s.close();
		}
		// Reached only after an I/O error; populateWithStartString treats the null as no files.
		return null;
	}

	/**
	 * Matched case-insensitively against the end of the path by includeFile.
	 */
	final String[] EXTENSIONS = new String[]{
	        ".mod",
	        ".dat",
	        ".run",
	        ".xlsx",
	        ".xls",
	        ".csv",
	        ".bit"
	    };
	
	private boolean includeFile(Path p) {
		for (final String extension : EXTENSIONS) {
	        if (p.toString().toLowerCase().endsWith(extension)) {
	        	return true; 
	        }
	    }
		return false;
	}

	public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset) {

		IDocument doc = viewer.getDocument();

		// Parsing comes first so idTable holds the names declared before the caret.
		parse(getSource(doc, offset));

		AMPLService service = AMPLService.instance();

		Word beginning = lastWord(doc, offset);

		Collection<String> proposals = null;

		// Without a service instance no file names are proposed.
		if (service != null) {
			String dir = service.console().workingDir();
			proposals = getAllProposalInDirectory(Path.of(dir), beginning != null ? beginning.word : null, null);
		}

		ids.populateWithStartString(beginning, idTable, proposals);

		return ids.getProposals(offset);
	}

	public char[] getCompletionProposalAutoActivationCharacters() {
		return null;
	}

	public char[] getContextInformationAutoActivationCharacters() {
		return null;
	}

	public String getErrorMessage() {
		return "No information available.";
	}

	public IContextInformationValidator getContextInformationValidator() {
		return null;
	}

	public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset) {
		return null;
	}

	Source getSource(IDocument doc, int until) {

		try {
			// Only text before the offset is parsed, so names declared later in the file are not
			// proposed.
			return Source.newStringSource("<doc>", doc.get(0, until));
		} catch (BadLocationException e) {
			e.printStackTrace();
			return null;
		}
	}

	private void parse(Source source) {

		// Every callback is ignored; only the identifier table filled during parsing is used.
		ASTConsumer consumer = new ASTConsumer() {

			@Override
			public void onData(Object value) {
			}

			@Override
			public void onDataStart(ParameterDecl[] decls) {
			}

			@Override
			public void onDataStart(SetDecl decl, Object key) {
			}

			@Override
			public void onDecl(Decl d) {
			}

			@Override
			public void onDefaultData(Object value) {
			}

			@Override
			public void onKey(Object key) {
			}

			@Override
			public void onSourcesEnd() {
			}

			@Override
			public void onSourceSwitch(Source s) {
			}

			@Override
			public void onTopLevelStmt(Stmt s) {
			}

			@Override
			public void onData(Object key, Object value, int index) {
			}
		};
		DiagnosticHandler diagHandler = new DiagnosticHandler() {

			@Override
			public void diagnostic(Diagnostic d) {
				System.out.println("error");
			}
		};

		// A fresh table for each parse means names deleted from the document stop being proposed.
		idTable = new IdentifierTable(false);

		Sema sema = new Sema(diagHandler, consumer, idTable, null);
		Parser parser = new Parser(sema, idTable, diagHandler);
		try {
			parser.parse(source, false);
		} catch (Exception e) {

			// A failed parse is only logged; completion still goes on with the table this parse
			// produced.
			Log.log(e);
		}
	}

	/**
	 * Inside quotes a space counts as part of the word, so quoted paths containing spaces complete
	 * as one word.
	 */
	private boolean isIdOrPath(char c, boolean inQuotes) {
		if (inQuotes && c == ' ')
			return true;
		
		if (Character.isJavaIdentifierPart(c) || c == '/' || c == '\\' || c == ':' || c == '.')
			return true;

		return false;
	}
	
	class Word {
		public String word;
		public boolean isQuoted;
		public Word(String word, boolean isQuoted) {
			this.word = word;
			this.isQuoted = isQuoted;
		}	
	}

	private Word lastWord(IDocument doc, int offset) {
		try {
			int start = doc.getLineInformationOfOffset(offset).getOffset();
			// Counts single and double quotes from the line start to the caret; an odd total means
			// the caret sits inside an open quote.
			int quotes[] = new int[2];
			for (int n = start; n<offset; n++) {
				char c = doc.getChar(n);
				if (c == '\'' )
					quotes[0] ++;
				else if (c == '"')
					quotes[1] ++;
			}
			boolean isQuoted = (quotes[0] + quotes[1]) % 2 == 1;
			// Scans back to the first character that cannot belong to a word. For the line "model
			// 'dir/a" with the caret at the end, the total quote count is one, so the word is
			// quoted. The scan stops at the quote and yields "dir/a". At the very start of a line
			// the loop never runs and null is returned, which later counts as an empty prefix.
			for (int n = offset - 1; n >= start; n--) {
				char c = doc.getChar(n);
				if (!isIdOrPath(c, isQuoted)) {
					return new Word(doc.get(n + 1, offset - n - 1), isQuoted);
				}
				else if (n == start) {
					return new Word(doc.get(start, offset - start), isQuoted);
				}
			}
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
		return null;
	}
}
