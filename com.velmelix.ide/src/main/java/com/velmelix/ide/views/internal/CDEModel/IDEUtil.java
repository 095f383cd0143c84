/*
 * Picks which editor opens data files, based on file size. checkDefaultEditor reacts only to names
 * whose text after the last dot is "dat" in any case. It copies the workbench's current
 * file-to-editor mappings, appends one more "dat" mapping built by getEditorMappingFromSize, and
 * writes the longer array back through the internal EditorRegistry. Large files get the plain text
 * editor and smaller ones the AMPL editor.
 */
package com.velmelix.ide.views.internal.CDEModel;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.registry.EditorDescriptor;
import org.eclipse.ui.internal.registry.EditorRegistry;
import org.eclipse.ui.internal.registry.FileEditorMapping;

public class IDEUtil
{
	//this should be 10MB
	private static long FILESIZE = 10*1024*1024;
	
	public static void checkDefaultEditor(IFileStore fileStore)
	{
		// getFileExtension returns the text after the last dot, or the whole name when there is no
		// dot, so both "model.DAT" and a bare "dat" pass this test.
		if("dat".equalsIgnoreCase(getFileExtension(fileStore.getName())))
		{
			IWorkbench iWorkbench = PlatformUI.getWorkbench();
			IEditorRegistry editorRegistry = iWorkbench.getEditorRegistry();
			
			// get list of current mappings
			FileEditorMapping[] oldMappings = (FileEditorMapping[])(
			    (EditorRegistry)editorRegistry).getFileEditorMappings();
			
			// add new mapping to override the default
			FileEditorMapping[] mappings = new FileEditorMapping[oldMappings.length + 1];
			// The new array is one slot longer, so the existing mappings keep their order and the
			// new "dat" mapping goes in the last slot.
			for(int i=0; i<oldMappings.length; i++)
				mappings[i] = oldMappings[i];
			mappings[oldMappings.length] = getEditorMappingFromSize(editorRegistry, fileStore);
			
			// then apply the mappings
			((EditorRegistry)editorRegistry).setFileEditorMappings(mappings);
		}
	}
	public static FileEditorMapping getEditorMappingFromSize(IEditorRegistry editorRegistry, IFileStore fileStore)
	{
		FileEditorMapping mapping = new FileEditorMapping("dat");
		IEditorDescriptor editor = null;
		// FILESIZE is 10*1024*1024 = 10485760 bytes. The test is strict, so a file of exactly
		// 10485760 bytes still opens in the AMPL editor.
		if(fileStore.fetchInfo().getLength()>FILESIZE)
		{
			editor = editorRegistry.findEditor("org.eclipse.ui.DefaultTextEditor");	
		}
		else
		{
			editor = editorRegistry.findEditor("com.velmelix.ide.editors.AMPLEditor");		
		}
		mapping.setDefaultEditor((EditorDescriptor) editor);
		return mapping;
	}

	private static String getFileExtension (String name)
	{
		try {
			// With no dot, lastIndexOf gives -1, so substring starts at 0 and returns the whole
			// name. With a trailing dot it returns an empty string.
			return name.substring (name.lastIndexOf (".") + 1);
		} catch (Exception e) {
			return "";
		}
	}
}
