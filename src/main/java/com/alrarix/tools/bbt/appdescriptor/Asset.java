/*
 * Describes one packaged file: where it comes from on the build host, where it goes in the
 * package, its type and two flags, plus the Container that owns it.
 */
package com.alrarix.tools.bbt.appdescriptor;

import org.eclipse.emf.ecore.EObject;

/**
 * A file packaged with the application.
 */
public interface Asset extends EObject {

	/** @return the path on the build host, resolved against {@link #getContainer()} */
	String getSourcePath();

	void setSourcePath(String value);

	/** @return the path in the package */
	String getTargetPath();

	void setTargetPath(String value);

	/** @return the MIME type, e.g. {@code Qnx/Elf}, or {@code null} */
	String getType();

	void setType(String value);

	boolean isEntry();

	void setEntry(boolean value);

	boolean isPublic();

	void setPublic(boolean value);

	Container getContainer();
}
