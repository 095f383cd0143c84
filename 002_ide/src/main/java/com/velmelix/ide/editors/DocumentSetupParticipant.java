package com.velmelix.ide.editors;

import org.eclipse.core.filebuffers.IDocumentSetupParticipant;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;

import sampl.parser.IdentifierTable;

public class DocumentSetupParticipant implements IDocumentSetupParticipant {

	/**
	 * Shared by every partitioner this participant creates.
	 */
	private IdentifierTable identifiers;
	
	public DocumentSetupParticipant() {
		identifiers = new IdentifierTable(true);
	}
	
	public void setup(IDocument document) {
		
		Partitioner partitioner = new Partitioner(identifiers);
		
		// Documents with named partitionings get the partitioner under "ampl"; others use the
		// default slot. connect runs only after installation.
		if (document instanceof IDocumentExtension3) {			
			final IDocumentExtension3 extension3= (IDocumentExtension3) document;
			extension3.setDocumentPartitioner("ampl", partitioner);
		} else {
			document.setDocumentPartitioner(partitioner);
		}
		
		
		
		partitioner.connect(document);
	}

}
