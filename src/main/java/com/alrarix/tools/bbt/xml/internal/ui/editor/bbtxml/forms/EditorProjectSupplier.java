/*
 * Supplies the workspace project that owns the file an editor is open on, for callers that take a
 * Supplier rather than the editor itself.
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.forms;

import com.google.common.base.Supplier;
import com.alrarix.tools.bbt.internal.core.utils.Adaptables;

import org.eclipse.core.resources.IProject;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;

// Resolves the project of the editor's file input each time it is asked for.
@SuppressWarnings("restriction")
public class EditorProjectSupplier implements Supplier<IProject> {
	private final IEditorPart editor;
	
	public EditorProjectSupplier(IEditorPart editor) {
		this.editor = editor;
	}

	@Override
	public IProject get() {
		IFileEditorInput input = Adaptables.adapt(
			editor.getEditorInput(),
			IFileEditorInput.class);

		// An input that does not adapt to IFileEditorInput gives null instead of a project.
		return (input == null) ? null : input.getFile().getProject();
	}
}
