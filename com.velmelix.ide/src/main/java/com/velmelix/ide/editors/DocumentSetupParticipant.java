/*
 * Installs a Partitioner on every document passed to setup, all sharing one identifier table, and
 * registers it under the "ampl" partitioning when the document supports several partitionings.
 */
package com.velmelix.ide.editors;

import org.eclipse.core.filebuffers.IDocumentSetupParticipant;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;

import sampl.parser.IdentifierTable;

public class DocumentSetupParticipant implements IDocumentSetupParticipant {
	
	/**
	 * One table for the whole participant, so identifiers seen while partitioning one document are
	 * visible to the partitioners of the others.
	 */
	private IdentifierTable identifiers = new IdentifierTable(true);
	
	public void setup(IDocument document) {
		Partitioner partitioner = new Partitioner(identifiers);
		if (document instanceof IDocumentExtension3) {
			IDocumentExtension3 extension3 = (IDocumentExtension3) document;
			extension3.setDocumentPartitioner("ampl", partitioner);
		}
		else {
			document.setDocumentPartitioner(partitioner);
		}
		// Connecting runs the partitioner's initialize, which parses the whole document once.
		partitioner.connect(document);
	}

}
