package com.alrarix.tools.bbt.xml.core.model;

import com.alrarix.tools.bbt.xml.internal.core.model.AppDescriptorModelManager;

import org.eclipse.core.resources.IFile;
import org.eclipse.emf.common.util.URI;

/**
 * Shares one descriptor model per file among the clients that ask for it. Each call of
 * {@code getModel} hands out a reference that must be released once; the model is unloaded when
 * its last reference is released.
 */
public interface IAppDescriptorModelManager {

    /** The shared manager. */
    IAppDescriptorModelManager INSTANCE = new AppDescriptorModelManager();

    /**
     * @param uri the location of the descriptor (platform resource, file or relative URI)
     * @return a new reference to the model; its resource exists, but may not be loaded yet
     */
    IAppDescriptorModelReference getModel(URI uri);

    /** Like {@link #getModel(URI)} for the platform resource URI of the file. */
    IAppDescriptorModelReference getModel(IFile file);
}
