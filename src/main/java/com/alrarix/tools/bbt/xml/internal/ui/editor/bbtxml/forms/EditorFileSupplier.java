/*
 * Supplies the workspace file behind an editor, reading the editor input anew on each get so that
 * a changed input is picked up. It returns null when the input does not adapt to IFileEditorInput.
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.forms;

import com.google.common.base.Supplier;
import com.alrarix.tools.bbt.internal.core.utils.Adaptables;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;

@SuppressWarnings("restriction")
public class EditorFileSupplier implements Supplier<IFile> {
	private final IEditorPart editor;
	
	public EditorFileSupplier(IEditorPart editor) {
		this.editor = editor;
	}

	@Override
	public IFile get() {
		IFileEditorInput input = Adaptables.adapt(
			editor.getEditorInput(),
			IFileEditorInput.class);

		return (input == null) ? null : input.getFile();
	}
}
