package com.alrarix.tools.bbt.xml.core.validation;

import com.alrarix.tools.bbt.appdescriptor.util.TextLocationResolver;

import java.util.Map;
import java.util.concurrent.Executor;

import org.eclipse.core.resources.IFile;
import org.eclipse.emf.ecore.EObject;

/**
 * Supplies what validating a descriptor file needs. {@link ValidationUtil} uses the provider
 * contributed to the extension point {@value ValidationUtil#EXTENSION_POINT}. A {@code null}
 * return means "not available".
 */
public interface IValidationContextProvider {

    /** The model to validate (e.g. an editor's live model), or {@code null} to load the file. */
    EObject provideValidationInput(IFile resource);

    /** Resolves text locations in the text the model was loaded from, or {@code null}. */
    TextLocationResolver getTextLocationResolver(IFile resource);

    /** Runs the validation, or {@code null} to run it on the calling thread. */
    Executor getValidationExecutor(IFile resource);

    /** Puts the validator's inputs (path resolver, SDK data, ...) into the context. */
    void updateValidationContext(IFile resource, Map<Object, Object> context);
}
